/*
 * Holds one match found by a position search. It records when the match occurs, as timeMillis and
 * timeJD, along with altitude, azimuth, trueAzimuth, brightLimbRotation, illumination and
 * isWaxing, plus index and searchType. compareTo orders results by timeMillis alone, so sorting a
 * list puts them in time order, while equals and hashCode use all ten fields. All fields are
 * public, and the getters and setters read and write them without checks.
 */
package com.dorrevan.app.pane.positionsearch;

public class PositionSearchResult implements Comparable<PositionSearchResult> {

    public double altitude;

    public double azimuth;

    public double brightLimbRotation;

    public double illumination;

    public int index;

    public boolean isWaxing;

    public PositionSearchConfig.SearchType searchType;

    /**
     * Set alongside timeMillis; equals compares both, but ordering uses only timeMillis.
     */
    public double timeJD;

    public long timeMillis;

    public double trueAzimuth;

    /**
     * Orders ascending by timeMillis; e.g. 1000 against 2000 gives -1. Two results at the same
     * millisecond compare as 0 even when equals finds other fields differ. Because the longs are
     * compared rather than subtracted, no long difference ever has to be cast to an int.
     */
    @Override
    public int compareTo(PositionSearchResult another) {

        if (this.timeMillis == another.timeMillis) {

            return 0;

        } else if (this.timeMillis > another.timeMillis) {

            return 1;

        } else {

            return -1;

        }

    }

    public double getAltitude() {

        return altitude;

    }

    public double getAzimuth() {

        return azimuth;

    }

    public double getBrightLimbRotation() {

        return brightLimbRotation;

    }

    public double getIllumination() {

        return illumination;

    }

    public int getIndex() {

        return index;

    }

    public PositionSearchConfig.SearchType getSearchType() {

        return searchType;

    }

    public double getTimeJD() {

        return timeJD;

    }

    public long getTimeMillis() {

        return timeMillis;

    }

    public double getTrueAzimuth() {

        return trueAzimuth;

    }

    public boolean isWaxing() {

        return isWaxing;

    }

    public void setAltitude(double altitude) {

        this.altitude = altitude;

    }

    public void setAzimuth(double azimuth) {

        this.azimuth = azimuth;

    }

    public void setBrightLimbRotation(double brightLimbRotation) {

        this.brightLimbRotation = brightLimbRotation;

    }

    public void setIllumination(double illumination) {

        this.illumination = illumination;

    }

    public void setIndex(int index) {

        this.index = index;

    }

    public void setSearchType(PositionSearchConfig.SearchType searchType) {

        this.searchType = searchType;

    }

    public void setTimeJD(double timeJD) {

        this.timeJD = timeJD;

    }

    public void setTimeMillis(long timeMillis) {

        this.timeMillis = timeMillis;

    }

    public void setTrueAzimuth(double trueAzimuth) {

        this.trueAzimuth = trueAzimuth;

    }

    public void setWaxing(boolean waxing) {

        isWaxing = waxing;

    }

    /**
     * Doubles go through Double.compare, so NaN equals NaN and 0.0 differs from -0.0. searchType
     * is compared by identity, which also accepts null on both sides.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {

            return true;

        }

        if (o == null || getClass() != o.getClass()) {

            return false;

        }

        PositionSearchResult that = (PositionSearchResult) o;

        if (timeMillis != that.timeMillis) {

            return false;

        }

        if (Double.compare(that.timeJD, timeJD) != 0) {

            return false;

        }

        if (Double.compare(that.azimuth, azimuth) != 0) {

            return false;

        }

        if (Double.compare(that.trueAzimuth, trueAzimuth) != 0) {

            return false;

        }

        if (Double.compare(that.altitude, altitude) != 0) {

            return false;

        }

        if (Double.compare(that.brightLimbRotation, brightLimbRotation) != 0) {

            return false;

        }

        if (Double.compare(that.illumination, illumination) != 0) {

            return false;

        }

        if (isWaxing != that.isWaxing) {

            return false;

        }

        if (index != that.index) {

            return false;

        }
        return searchType == that.searchType;

    }

    /**
     * Mixes the same ten fields as equals with result = 31 * result + part. Longs and double bit
     * patterns fold as (int)(x ^ (x >>> 32)), so timeMillis = 2^32 + 5 contributes 1 ^ 5 = 4.
     */
    @Override
    public int hashCode() {

        int result;
        long temp;
        result = (int) (timeMillis ^ (timeMillis >>> 32));
        temp = Double.doubleToLongBits(timeJD);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(azimuth);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(trueAzimuth);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(altitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(brightLimbRotation);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(illumination);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (isWaxing ? 1 : 0);
        // A null searchType contributes 0, since equals accepts a null
        // type.
        result = 31 * result + (searchType != null ? searchType.hashCode() : 0);
        result = 31 * result + index;

        return result;

    }

}
