/*
 * Gives SunProvider a horizon altitude taken from the constructor in place of the SunUtil
 * constant; every other calculation is inherited.
 */
package com.dorrevan.proprietary.astronomy.provider;

public class CustomSunProvider extends SunProvider{

    private double altitude;
    public CustomSunProvider(double altitude){
        this.altitude = altitude;
    }

    private CustomSunProvider() {}

    @Override
    public double getHorizonAltitude() {
        return altitude;
    }
}
