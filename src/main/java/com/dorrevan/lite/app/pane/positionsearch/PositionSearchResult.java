/*
 * Holds one match from a position search: the time in milliseconds and as a Julian date, azimuth,
 * true azimuth, altitude, bright-limb rotation, illumination, waxing state, index and search type.
 * compareTo sorts results by timeMillis alone, while equals and hashCode compare every field.
 */
package com.dorrevan.lite.app.pane.positionsearch;

import com.dorrevan.lite.app.pane.positionsearch.PositionSearchConfig.SearchType;

public class PositionSearchResult implements Comparable<PositionSearchResult>{
	public long timeMillis;
	public int index;
	public double timeJD;//julian date
	public double azimuth;
	public double trueAzimuth;
	public double altitude;
	public double brightLimbRotation;
	public double illumination;
	public boolean isWaxing;
	/**
	 * Must be set before hashCode is called, because hashCode dereferences it.
	 */
	public SearchType searchType;

	public PositionSearchResult() {
	}

	/**
	 * Orders by timeMillis only. It compares with > instead of subtracting, so times far apart
	 * cannot overflow the int result; e.g. 2000 against 1000 gives 1.
	 */
	@Override
	public int compareTo(PositionSearchResult another) {
		// Two results with the same millisecond compare as 0 even when equals is false, so a
		// sorted set or map keyed on results keeps only one of them.
		if (this.timeMillis == another.getTimeMillis()){
			return 0;
		}
		return this.timeMillis > another.getTimeMillis() ? 1 : -1;
	}

	/**
	 * Checks every field, with doubles compared through Double.compare so NaN equals NaN. This
	 * stays consistent with the doubleToLongBits hashing below.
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

	public SearchType getSearchType() {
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

	/**
	 * Folds each long and each double bit pattern by XOR of its high and low halves. It then
	 * combines them with the 31 multiplier over the same fields that equals uses.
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
		result = 31 * result + searchType.hashCode();
		result = 31 * result + index;
		return result;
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

	public void setSearchType(SearchType searchType) {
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
}
