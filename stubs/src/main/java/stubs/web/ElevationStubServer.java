/*
 * Plain stand-in for the elevation web service (no served package holds elevation data): answers
 * /srtm3?lat=..&lng=.. in the service's plain-text format, the metres it was given for every point,
 * or -32768 (the service's "no data") when it was given none.
 */
package stubs.web;

import java.io.IOException;
import java.util.Map;

public class ElevationStubServer extends StubHttpServer {

    public static final String NO_DATA = "-32768";

    private volatile Integer metres;

    public ElevationStubServer(Integer metres) throws IOException {
        super("/srtm3");
        this.metres = metres;
    }

    public void setMetres(Integer metres) {
        this.metres = metres;
    }

    @Override
    protected String answer(Map<String, String> query) {
        Double.parseDouble(query.get("lat"));
        Double.parseDouble(query.get("lng"));
        return metres == null ? NO_DATA : String.valueOf(metres);
    }
}
