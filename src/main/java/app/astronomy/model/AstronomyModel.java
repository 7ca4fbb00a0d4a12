package app.astronomy.model;

/**
 * Per-body operations used by a shared computation of rise and set events of a solar system
 * body such as the Sun or the Moon.
 */
public interface AstronomyModel {
    /**
     * Computes the rise, culmination and set events for the given day and observer position.
     *
     * @param day the day to be computed
     * @param lat Observer latitude
     * @param lon Observer longitude
     *
     * @return double array containing the event times
     */
    double[] computeEvents(double day, double lat, double lon);

    /**
     * Implementations here return the body's position with the azimuth measured from north.
     */
    double[] computePositions(double day, double latitude, double longitude);

    /**
     * Returns the altitude of the body at rise and set, in degrees.
     * @return the horizon altitude
     */
    double getHorizonAltitude();

    /**
     * Implementations here return the body's equatorial coordinates for the day.
     */
    double[] computeEquatorialCoordinates(double day);

    /**
     * Each model picks its own horizontal-coordinate routine, used for the per-body altitude
     * checks.
     */
    double[] computeAzimuthAltitude(double day, double latitude, double longitude);
}
