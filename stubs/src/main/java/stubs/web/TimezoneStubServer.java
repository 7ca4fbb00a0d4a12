/*
 * Stand-in for the time zone web service: answers /timezoneJSON?lat=..&lng=.. with the JSON the
 * app parses ({"timezoneId": .., "rawOffset": hours}). The zone is the one whose principal place in
 * the tz database's zone.tab lies nearest the point; the offset comes from Java's time zone data.
 */
package stubs.web;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads zone.tab into parallel lists of coordinates and zone names, then answers each request by
 * scanning every entry for the smallest great-circle angle. A missing or unparsable lat or lng
 * throws, and the base server turns that into HTTP 500. Unlike the real service, the reply has no
 * gmtOffset, dstOffset or country fields.
 */
public class TimezoneStubServer extends StubHttpServer {

    public static final String ZONE_TAB = "/usr/share/zoneinfo/zone.tab";

    private final List<double[]> places = new ArrayList<>();
    private final List<String> zones = new ArrayList<>();

    public TimezoneStubServer() throws IOException {
        this(Path.of(ZONE_TAB));
    }

    public TimezoneStubServer(Path zoneTab) throws IOException {
        super("/timezoneJSON");
        for (String line : Files.readAllLines(zoneTab)) {
            String[] fields = line.split("\t");
            if (line.startsWith("#") || fields.length < 3) {
                continue;
            }
            places.add(parseCoordinates(fields[1]));
            zones.add(fields[2]);
        }
    }

    @Override
    protected String answer(Map<String, String> query) {
        double lat = Double.parseDouble(query.get("lat"));
        double lng = Double.parseDouble(query.get("lng"));
        String zone = nearestZone(lat, lng);
        double rawOffset = TimeZone.getTimeZone(zone).getRawOffset() / 3600000.0;
        return String.format(Locale.US, "{\"timezoneId\":\"%s\",\"rawOffset\":%s,\"lat\":%s,\"lng\":%s}", zone, rawOffset, lat, lng);
    }

    String nearestZone(double lat, double lng) {
        String best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < places.size(); i++) {
            double distance = angularDistance(lat, lng, places.get(i)[0], places.get(i)[1]);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = zones.get(i);
            }
        }
        return best;
    }

    private static double angularDistance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /** ISO 6709 as zone.tab writes it: +DDMM+DDDMM or +DDMMSS+DDDMMSS. */
    static double[] parseCoordinates(String iso) {
        int split = Math.max(iso.lastIndexOf('+'), iso.lastIndexOf('-'));
        return new double[]{parseAngle(iso.substring(0, split), 2), parseAngle(iso.substring(split), 3)};
    }

    private static double parseAngle(String value, int degreeDigits) {
        double sign = value.charAt(0) == '-' ? -1 : 1;
        String digits = value.substring(1);
        double degrees = Integer.parseInt(digits.substring(0, degreeDigits));
        double minutes = Integer.parseInt(digits.substring(degreeDigits, degreeDigits + 2));
        double seconds = digits.length() > degreeDigits + 2 ? Integer.parseInt(digits.substring(degreeDigits + 2)) : 0;
        return sign * (degrees + minutes / 60.0 + seconds / 3600.0);
    }
}
