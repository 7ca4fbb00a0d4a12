package app.astronomy.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.SunUtil;

public class SunAstronomyModel implements AstronomyModel {
    @Override
    public double[] computeEvents(double day, double lat, double lon) {
        return AstronomyUtil.computeAstroHelper(this, day, lat, lon);
    }

    @Override
    public double[] computePositions(double day, double lat, double lon) {
        // Gives the Sun's position with the azimuth measured from north.
        return SunUtil.getSunPositionFromNorth(day, lat, lon);
    }

    /**
     * Return the altitude of the Sun at rise and set, in degrees: 50 arc minutes below the
     * horizon (34' refraction plus 16' semi-diameter).
     * @return the horizon altitude
     */
    @Override
    public double getHorizonAltitude() {
        // Exactly -50/60 degrees.
        return SunUtil.SUNRISE_ALTITUDE_DEGREES;
    }

    @Override
    public double[] computeEquatorialCoordinates(double day) {
        // Equatorial coordinates expressed in hours.
        return SunUtil.getEquatorialCoordinatesHours(day);
    }

    @Override
    public double[] computeAzimuthAltitude(double day, double lat, double lon) {
        return SunUtil.getSunHorizontalCoordinates(day, lat, lon);
    }
}
