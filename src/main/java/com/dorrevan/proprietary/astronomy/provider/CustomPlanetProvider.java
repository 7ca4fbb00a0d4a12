/*
 * Gives PlanetProvider a horizon altitude taken from the constructor, returned by both
 * getHorizonAltitude and getAltitude; all positions and event times are inherited.
 */
package com.dorrevan.proprietary.astronomy.provider;

public class CustomPlanetProvider  extends PlanetProvider {

    double altitude;
    public CustomPlanetProvider(double altitude){
        this.altitude = altitude;
    }

    private CustomPlanetProvider() {}

    @Override
    public double getHorizonAltitude() {
        return altitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
