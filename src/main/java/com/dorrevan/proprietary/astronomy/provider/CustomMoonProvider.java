/*
 * Gives MoonProvider a horizon altitude taken from the constructor in place of the parent's fixed
 * value; every other calculation is inherited.
 */
package com.dorrevan.proprietary.astronomy.provider;

public class CustomMoonProvider extends MoonProvider {


    private double altitude;
    public CustomMoonProvider(double altitude){
        this.altitude = altitude;
    }

    private CustomMoonProvider() {}

    @Override
    public double getHorizonAltitude() {
        return altitude;
    }
}
