/*
 * Holds the settings for one position search, saves them per search type and supplies starting
 * values for each type. getDefaultConfigJson returns a JSON string whose keys match the public
 * field names. saveSearchConfig writes a config as JSON under a key built from
 * SEARCH_PREF_PREFIX_KEY and the type's enum name. getNumDaysForSearchPeriod turns a SearchPeriod
 * into a day count. The instance fields are public plain data with matching getters and setters,
 * and equals and hashCode cover the same full set of fields.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Context;

import com.dorrevan.experience.PreferenceManagerProxy;

import com.google.gson.Gson;

import logging.Logger;

public class PositionSearchConfig {

    /**
     * Joined with SearchType.name() to give one preference key per type, e.g.
     * position_search_config_SUN, so each type's saved settings are stored apart from the others.
     */
    public static final String SEARCH_PREF_PREFIX_KEY = "position_search_config_";

    /**
     * Returns a fixed JSON template for the given type, with enum values written by name, such as
     * "SIX_MONTHS", as Gson writes enums. A null searchType throws NullPointerException at the
     * switch, because default only catches non-null values that have no case.
     */
    public static String getDefaultConfigJson(SearchType searchType) {

        String json;

        switch (searchType) {

            // SUN shares its block with default, so a SearchType constant with no case of its own
            // would get the SUN template.
            case SUN:
            default: {

                json = "{\"altitudeMax\":5,\"altitudeMin\":0,\"azimuthMax\":95,\"azimuthMin\":85,\"illuminationMax\":100,"
                    + "\"illuminationMin\":96,\"isAltitudeSearched\":true,\"isAzimuthSearched\":false,\"isDuringAstronomicalDuskDawn\":true,"
                    + "\"isIlluminationSearched\":false,\"isNoMoonVisible\":true,\"isSunriseSearched\":false,\"isSunsetSearched\":false,"
                    + "\"isUsingTrueNorth\":false,\"magneticDeclination\":0,\"observerLatitude\":0,\"observerLongitudE\":0,"
                    + "\"searchPeriod\":\"SIX_MONTHS\",\"searchType\":\"SUN\",\"startDate\":0.0,\"sunriseAfterMinutes\":60,"
                    + "\"sunriseBeforeMinutes\":0,\"sunsetAfterMinutes\":0,\"sunsetBeforeMinutes\":60}";

                break;

            }

            // Unlike SUN, the MOON template turns on illumination, sunrise and sunset searching,
            // uses altitude 5 to 10 and azimuth 235 to 255, and sets 20-minute sunriseBefore and
            // sunsetAfter values.
            case MOON: {

                json = "{\"altitudeMax\":10,\"altitudeMin\":5,\"azimuthMax\":255,\"azimuthMin\":235,\"illuminationMax\":100,"
                    + "\"illuminationMin\":96,\"isAltitudeSearched\":true,\"isAzimuthSearched\":false,\"isDuringAstronomicalDuskDawn\":true,"
                    + "\"isIlluminationSearched\":true,\"isNoMoonVisible\":true,\"isSunriseSearched\":true,\"isSunsetSearched\":true,"
                    + "\"isUsingTrueNorth\":false,\"magneticDeclination\":0,\"observerLatitude\":0,\"observerLongitudE\":0,"
                    + "\"searchPeriod\":\"SIX_MONTHS\",\"searchType\":\"MOON\",\"startDate\":0.0,\"sunriseAfterMinutes\":60,"
                    + "\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";

                break;

            }

            // Matches the SUN template except for altitude 5 to 90, azimuth 235 to 255 and the
            // searchType name.
            case MILKY_WAY_CENTER: {

                json = "{\"altitudeMax\":90,\"altitudeMin\":5,\"azimuthMax\":255,\"azimuthMin\":235,\"illuminationMax\":100,"
                    + "\"illuminationMin\":96,\"isAltitudeSearched\":true,\"isAzimuthSearched\":false,\"isDuringAstronomicalDuskDawn\":true,"
                    + "\"isIlluminationSearched\":false,\"isNoMoonVisible\":true,\"isSunriseSearched\":false,\"isSunsetSearched\":false,"
                    + "\"isUsingTrueNorth\":false,\"magneticDeclination\":0,\"observerLatitude\":0,\"observerLongitudE\":0,"
                    + "\"searchPeriod\":\"SIX_MONTHS\",\"searchType\":\"MILKY_WAY_CENTER\",\"startDate\":0.0,\"sunriseAfterMinutes\":60,"
                    + "\"sunriseBeforeMinutes\":0,\"sunsetAfterMinutes\":0,\"sunsetBeforeMinutes\":60}";

                break;

            }

        }

        return json;

    }

    /**
     * Maps a period to a day count: NINETY_DAYS 90, SIX_MONTHS 180, ONE_YEAR 366, THREE_YEARS
     * 1096, which is 3 × 365 + 1. A null period throws NullPointerException at the switch.
     */
    public static int getNumDaysForSearchPeriod(SearchPeriod searchPeriod) {

        int numDays;

        switch (searchPeriod) {

            // NINETY_DAYS shares its block with default, so a constant without its own case falls
            // back to 90 days.
            case NINETY_DAYS:
            default: {

                numDays = 90;
                break;

            }

            case SIX_MONTHS: {

                numDays = 180;
                break;

            }

            case ONE_YEAR: {

                numDays = 366;
                break;

            }

            case THREE_YEARS: {

                numDays = 1096;
                break;

            }

        }

        return numDays;

    }

    /**
     * Serializes every instance field with Gson, logs the JSON and stores it under the prefix plus
     * the type name, replacing any earlier config saved for the same type. The boolean returned is
     * whatever commit() reports for the write. A null config or a null searchType throws
     * NullPointerException when the key is built.
     */
    public static boolean saveSearchConfig(Context context, PositionSearchConfig config) {

        Gson gson = new Gson();

        String json = gson.toJson(config);
        Logger.log("PhotoOpportunityConfig.saveOpportunityConfig(): " + json);

        return PreferenceManagerProxy.getDefaultSharedPreferences(context).edit()
                .putString(SEARCH_PREF_PREFIX_KEY + config.getSearchType().name(), json).commit();

    }

    /**
     * searchType picks the preference key and searchPeriod the day count; Gson reads and writes
     * these public fields by their names.
     */
    public SearchType searchType;

    public SearchPeriod searchPeriod;

    /**
     * A long millisecond start kept alongside the double startDate; both take part in equals and
     * hashCode, and the default templates set only startDate.
     */
    public long startDateMillis;

    /**
     * Min and max values are stored exactly as set; nothing in this class checks their order or
     * range.
     */
    public int illuminationMin;

    public int illuminationMax;

    public int altitudeMin;

    public int altitudeMax;

    public int azimuthMin;

    public int azimuthMax;

    /**
     * Minute counts held as ints; the default templates set them between 0 and 60.
     */
    public int sunriseBeforeMinutes;

    public int sunriseAfterMinutes;

    public int sunsetBeforeMinutes;

    public int sunsetAfterMinutes;

    public double startDate;

    public double observerLatitude;

    public double observerLongitudE;

    public double magneticDeclination;

    public boolean isDuringAstronomicalDuskDawn;

    public boolean isNoMoonVisible;

    public boolean isUsingTrueNorth;

    public boolean isIlluminationSearched;

    public boolean isAltitudeSearched;

    public boolean isAzimuthSearched;

    public boolean isSunriseSearched;

    public boolean isSunsetSearched;

    private PositionSearchConfig() {

        // NOP - for GSON

    }

    /**
     * Sets only the type and period. Every other field keeps its Java default (0, 0.0 or false)
     * until set, unlike the values in the getDefaultConfigJson templates.
     */
    public PositionSearchConfig(SearchType searchType, SearchPeriod searchPeriod) {

        this.searchType = searchType;
        this.searchPeriod = searchPeriod;

    }

    /**
     * Compares every field: ints, the long and the booleans with !=, the doubles with
     * Double.compare (so NaN matches NaN while 0.0 and -0.0 differ), and the enums by identity.
     * Keep the field set in step with hashCode, which mixes the same fields.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {

            return true;

        }

        if (o == null || getClass() != o.getClass()) {

            return false;

        }

        PositionSearchConfig that = (PositionSearchConfig) o;

        if (startDateMillis != that.startDateMillis) {

            return false;

        }

        if (illuminationMin != that.illuminationMin) {

            return false;

        }

        if (illuminationMax != that.illuminationMax) {

            return false;

        }

        if (altitudeMin != that.altitudeMin) {

            return false;

        }

        if (altitudeMax != that.altitudeMax) {

            return false;

        }

        if (azimuthMin != that.azimuthMin) {

            return false;

        }

        if (azimuthMax != that.azimuthMax) {

            return false;

        }

        if (sunriseBeforeMinutes != that.sunriseBeforeMinutes) {

            return false;

        }

        if (sunriseAfterMinutes != that.sunriseAfterMinutes) {

            return false;

        }

        if (sunsetBeforeMinutes != that.sunsetBeforeMinutes) {

            return false;

        }

        if (sunsetAfterMinutes != that.sunsetAfterMinutes) {

            return false;

        }

        if (isDuringAstronomicalDuskDawn != that.isDuringAstronomicalDuskDawn) {

            return false;

        }

        if (isNoMoonVisible != that.isNoMoonVisible) {

            return false;

        }

        if (isUsingTrueNorth != that.isUsingTrueNorth) {

            return false;

        }

        if (isIlluminationSearched != that.isIlluminationSearched) {

            return false;

        }

        if (isAltitudeSearched != that.isAltitudeSearched) {

            return false;

        }

        if (isAzimuthSearched != that.isAzimuthSearched) {

            return false;

        }

        if (isSunriseSearched != that.isSunriseSearched) {

            return false;

        }

        if (isSunsetSearched != that.isSunsetSearched) {

            return false;

        }

        if (Double.compare(that.startDate, startDate) != 0) {

            return false;

        }

        if (Double.compare(that.observerLatitude, observerLatitude) != 0) {

            return false;

        }

        if (Double.compare(that.observerLongitudE, observerLongitudE) != 0) {

            return false;

        }

        if (Double.compare(that.magneticDeclination, magneticDeclination) != 0) {

            return false;

        }

        // Enum constants are singletons, so == is enough here and also handles null on either side
        // without throwing.
        if (searchType != that.searchType) {

            return false;

        }
        return searchPeriod == that.searchPeriod;

    }

    /**
     * The getters and setters below read and write the public fields directly, with no checks.
     */
    public int getAltitudeMax() {

        return altitudeMax;

    }

    public int getAltitudeMin() {

        return altitudeMin;

    }

    public int getAzimuthMax() {

        return azimuthMax;

    }

    public int getAzimuthMin() {

        return azimuthMin;

    }

    public int getIlluminationMax() {

        return illuminationMax;

    }

    public int getIlluminationMin() {

        return illuminationMin;

    }

    public double getMagneticDeclination() {

        return magneticDeclination;

    }

    public double getObserverLatitude() {

        return observerLatitude;

    }

    public double getObserverLongitudE() {

        return observerLongitudE;

    }

    public SearchPeriod getSearchPeriod() {

        return searchPeriod;

    }

    public SearchType getSearchType() {

        return searchType;

    }

    public double getStartDate() {

        return startDate;

    }

    public long getStartDateMillis() {

        return startDateMillis;

    }

    public int getSunriseAfterMinutes() {

        return sunriseAfterMinutes;

    }

    public int getSunriseBeforeMinutes() {

        return sunriseBeforeMinutes;

    }

    public int getSunsetAfterMinutes() {

        return sunsetAfterMinutes;

    }

    public int getSunsetBeforeMinutes() {

        return sunsetBeforeMinutes;

    }

    /**
     * Folds the fields into one int with result = 31 * result + part; the order differs from
     * equals, but only the set of fields has to match. Longs and double bit patterns fold as
     * (int)(x ^ (x >>> 32)), so startDateMillis = 2^32 gives (int)(2^32 + 1) = 1. Booleans count
     * as 1 or 0. searchType and searchPeriod are used without a null check, so a null enum throws
     * NullPointerException here.
     */
    @Override
    public int hashCode() {

        int result;
        long temp;
        result = (int) (startDateMillis ^ (startDateMillis >>> 32));
        result = 31 * result + searchType.hashCode();
        result = 31 * result + illuminationMin;
        result = 31 * result + illuminationMax;
        result = 31 * result + altitudeMin;
        result = 31 * result + altitudeMax;
        result = 31 * result + azimuthMin;
        result = 31 * result + azimuthMax;
        result = 31 * result + sunriseBeforeMinutes;
        result = 31 * result + sunriseAfterMinutes;
        result = 31 * result + sunsetBeforeMinutes;
        result = 31 * result + sunsetAfterMinutes;
        result = 31 * result + (isDuringAstronomicalDuskDawn ? 1 : 0);
        result = 31 * result + (isNoMoonVisible ? 1 : 0);
        result = 31 * result + (isUsingTrueNorth ? 1 : 0);
        result = 31 * result + (isIlluminationSearched ? 1 : 0);
        result = 31 * result + (isAltitudeSearched ? 1 : 0);
        result = 31 * result + (isAzimuthSearched ? 1 : 0);
        result = 31 * result + (isSunriseSearched ? 1 : 0);
        result = 31 * result + (isSunsetSearched ? 1 : 0);
        // doubleToLongBits maps every NaN to one bit pattern, which agrees with equals, where
        // Double.compare treats NaN as equal to NaN.
        temp = Double.doubleToLongBits(startDate);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(observerLatitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(observerLongitudE);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(magneticDeclination);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + searchPeriod.hashCode();

        return result;

    }

    public boolean isAltitudeSearched() {

        return isAltitudeSearched;

    }

    public boolean isAzimuthSearched() {

        return isAzimuthSearched;

    }

    public boolean isDuringAstronomicalDuskDawn() {

        return isDuringAstronomicalDuskDawn;

    }

    public boolean isIlluminationSearched() {

        return isIlluminationSearched;

    }

    public boolean isNoMoonVisible() {

        return isNoMoonVisible;

    }

    public boolean isSunriseSearched() {

        return isSunriseSearched;

    }

    public boolean isSunsetSearched() {

        return isSunsetSearched;

    }

    public boolean isUsingTrueNorth() {

        return isUsingTrueNorth;

    }

    public void setAltitudeMax(int altitudeMax) {

        this.altitudeMax = altitudeMax;

    }

    public void setAltitudeMin(int altitudeMin) {

        this.altitudeMin = altitudeMin;

    }

    public void setAltitudeSearched(boolean altitudeSearched) {

        isAltitudeSearched = altitudeSearched;

    }

    public void setAzimuthMax(int azimuthMax) {

        this.azimuthMax = azimuthMax;

    }

    public void setAzimuthMin(int azimuthMin) {

        this.azimuthMin = azimuthMin;

    }

    public void setAzimuthSearched(boolean azimuthSearched) {

        isAzimuthSearched = azimuthSearched;

    }

    /**
     * The setter's name differs from its field: it writes isDuringAstronomicalDuskDawn, the key
     * used in the JSON templates.
     */
    public void setDuringAstronomicalTwilight(boolean duringAstronomicalTwilight) {

        isDuringAstronomicalDuskDawn = duringAstronomicalTwilight;

    }

    public void setIlluminationMax(int illuminationMax) {

        this.illuminationMax = illuminationMax;

    }

    public void setIlluminationMin(int illuminationMin) {

        this.illuminationMin = illuminationMin;

    }

    public void setIlluminationSearched(boolean illuminationSearched) {

        isIlluminationSearched = illuminationSearched;

    }

    public void setMagneticDeclination(double magneticDeclination) {

        this.magneticDeclination = magneticDeclination;

    }

    public void setNoMoonVisible(boolean noMoonVisible) {

        isNoMoonVisible = noMoonVisible;

    }

    public void setObserverLatitude(double observerLatitude) {

        this.observerLatitude = observerLatitude;

    }

    public void setObserverLongitudE(double observerLongitudE) {

        this.observerLongitudE = observerLongitudE;

    }

    public void setSearchPeriod(SearchPeriod searchPeriod) {

        this.searchPeriod = searchPeriod;

    }

    public void setSearchType(SearchType searchType) {

        this.searchType = searchType;

    }

    public void setStartDate(double startDate) {

        this.startDate = startDate;

    }

    public void setStartDateMillis(long startDateMillis) {

        this.startDateMillis = startDateMillis;

    }

    public void setSunriseAfterMinutes(int sunriseAfterMinutes) {

        this.sunriseAfterMinutes = sunriseAfterMinutes;

    }

    public void setSunriseBeforeMinutes(int sunriseBeforeMinutes) {

        this.sunriseBeforeMinutes = sunriseBeforeMinutes;

    }

    public void setSunriseSearched(boolean sunriseSearched) {

        isSunriseSearched = sunriseSearched;

    }

    public void setSunsetAfterMinutes(int sunsetAfterMinutes) {

        this.sunsetAfterMinutes = sunsetAfterMinutes;

    }

    public void setSunsetBeforeMinutes(int sunsetBeforeMinutes) {

        this.sunsetBeforeMinutes = sunsetBeforeMinutes;

    }

    public void setSunsetSearched(boolean sunsetSearched) {

        isSunsetSearched = sunsetSearched;

    }

    public void setUsingTrueNorth(boolean usingTrueNorth) {

        isUsingTrueNorth = usingTrueNorth;

    }

    /**
     * Explicit values 0 to 3 follow declaration order; getTypeForValue looks constants up by these
     * numbers rather than by ordinal().
     */
    public enum SearchPeriod {

        NINETY_DAYS(0),
        SIX_MONTHS(1),
        ONE_YEAR(2),
        THREE_YEARS(3);

        private int value;

        SearchPeriod(int value) {
            this.value = value;
        }

        /**
         * Scans values() in order, so 2 gives ONE_YEAR; a value with no match, such as 4 or -1,
         * throws IllegalArgumentException instead of returning null.
         */
        public static SearchPeriod getTypeForValue(int value) {
            for (SearchPeriod type : SearchPeriod.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            throw new IllegalArgumentException("No type matching value: " + value);
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * SUN 0, MOON 1, MILKY_WAY_CENTER 2, which is the same order as the rows PositionSearchList
     * shows and sends as SEARCH_TYPE.
     */
    public enum SearchType {

        SUN(0),
        MOON(1),
        MILKY_WAY_CENTER(2);

        private int value;

        SearchType(int value) {
            this.value = value;
        }

        /**
         * Same lookup as SearchPeriod.getTypeForValue: 1 gives MOON, and an unknown value such as
         * 3 throws IllegalArgumentException.
         */
        public static SearchType getTypeForValue(int value) {
            for (SearchType type : SearchType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }

            throw new IllegalArgumentException("No type matching value: " + value);
        }

        public int getValue() {
            return value;
        }

    }

}
