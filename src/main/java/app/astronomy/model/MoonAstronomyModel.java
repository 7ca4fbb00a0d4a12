package app.astronomy.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

public class MoonAstronomyModel implements AstronomyModel {
    @Override
    public double[] computeEvents(double day, double lat, double lon) {
        // Rise and set search is shared; this model supplies positions and the horizon altitude.
        return AstronomyUtil.computeAstroHelper(this, day, lat, lon);
    }

    @Override
    public double[] computePositions(double day, double lat, double lon) {
        // Gives the Moon's position with the azimuth measured from north.
        return MoonUtil.getApparentPositionFromNorth(day, lat, lon);
    }

    /**
     * Return the altitude of the Moon at rise and set, in degrees.
     */
    @Override
    public double getHorizonAltitude() {
        // Positive value, so the Moon counts as risen slightly above the geometric horizon, unlike
        // the Sun's negative threshold.
        return 0.125;
    }

    @Override
    public double[] computeEquatorialCoordinates(double day) {
        return MoonUtil.getMoonEquatorialPosition(day);
    }

    @Override
    public double[] computeAzimuthAltitude(double day, double lat, double lon) {
        return MoonUtil.getHorizontalPositionFromNorth(day, lat, lon);
    }
}
