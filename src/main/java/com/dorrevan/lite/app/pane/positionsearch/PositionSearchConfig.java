/*
 * Holds the criteria for one position search: target body, period, start date, observer location,
 * and optional ranges for illumination, altitude, azimuth and minutes around sunrise and sunset,
 * each range paired with a boolean flag. The two nested enums give each search type and period a
 * fixed int code, and getTypeForValue turns a code back into its constant. getDefaultConfigJson
 * supplies a starting config per type as JSON whose keys match the field names. saveSearchConfig
 * writes an instance as Gson JSON into default shared preferences, one entry per search type.
 * equals and hashCode cover every field, so configs compare by value.
 */
package com.dorrevan.lite.app.pane.positionsearch;

import android.content.Context;

import com.google.gson.Gson;
import com.dorrevan.lite.app.experience.PreferenceManagerProxy;

import logging.Logger;

public class PositionSearchConfig {

	/**
	 * Joined with SearchType.name() to form the preference key, e.g. "position_search_config_SUN",
	 * so each search type keeps its own saved config.
	 */
	public static final String SEARCH_PREF_PREFIX_KEY = "position_search_config_";

	public enum SearchPeriod {
		/**
		 * Codes run 0 to 3 in declaration order; getNumDaysForSearchPeriod turns each constant
		 * into a day count.
		 */
		NINETY_DAYS(0), SIX_MONTHS(1), ONE_YEAR(2), THREE_YEARS(3);

		private int value;

		SearchPeriod(int value) {
			this.value = value;
		}

		/**
		 * Linear scan over values(); an unknown code such as 4 or -1 throws
		 * IllegalArgumentException instead of returning null.
		 */
		public static SearchPeriod getTypeForValue(int type) {
			for (SearchPeriod t : values()) {
				if (t.getValue() == type)
					return t;
			}
			throw new IllegalArgumentException("No type matching value: "
					+ type);
		}

		public int getValue() {
			return value;
		}
	}

	public enum SearchType {
		/**
		 * Codes 0, 1 and 2 follow the same order as the rows PositionSearchList shows: sun, moon,
		 * Milky Way center.
		 */
		SUN(0), MOON(1), MILKY_WAY_CENTER(2);
		private int value;

		SearchType(int value) {
			this.value = value;
		}

		/**
		 * Same lookup as SearchPeriod.getTypeForValue: any code other than 0, 1 or 2 throws
		 * IllegalArgumentException.
		 */
		public static SearchType getTypeForValue(int value) {
			for (SearchType v : values()) {
				if (v.getValue() == value)
					return v;
			}
			throw new IllegalArgumentException(
					"No type matching value: " + value);
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Fields not passed here keep Java defaults: zero bounds and coordinates, and false flags.
	 */
	public PositionSearchConfig(SearchType searchType, SearchPeriod searchPeriod) {
		this.searchType = searchType;
		this.searchPeriod = searchPeriod;
	}

	/**
	 * The no-argument constructor is private, but Gson can still create instances through it by
	 * reflection when reading JSON.
	 */
	private PositionSearchConfig() {
	}

	/**
	 * Returns a JSON literal whose keys are this class's field names, matching Gson's default
	 * field-name mapping. In all three literals startDate and the observer coordinates are 0, and
	 * startDateMillis is absent.
	 */
	public static String getDefaultConfigJson(SearchType type) {
		String jsonString = "";
		switch (type) {
		case MILKY_WAY_CENTER:
			// Milky Way center: altitude 5 to 90 is the only range searched, with the astronomical
			// dusk/dawn and no-moon flags set.
			jsonString = "{\"altitudeMax\":90,\"altitudeMin\":5,\"azimuthMax\":255,\"azimuthMin\":235,\"illuminationMax\":100,\"illuminationMin\":96,\"isAltitudeSearched\":true,\"isAzimuthSearched\":false,\"isDuringAstronomicalDuskDawn\":true,\"isIlluminationSearched\":false,\"isNoMoonVisible\":true,\"isSunriseSearched\":false,\"isSunsetSearched\":false,\"isUsingTrueNorth\":false,\"magneticDeclination\":0,\"observerLatitude\":0,\"observerLongitudE\":0,\"searchPeriod\":\"SIX_MONTHS\",\"searchType\":\"MILKY_WAY_CENTER\",\"startDate\":0.0,\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":0,\"sunsetAfterMinutes\":0,\"sunsetBeforeMinutes\":60}";
			break;
		case MOON:
			// Moon: altitude 5 to 10, illumination 96 to 100 and both sunrise and sunset windows
			// are searched. The windows use 20 where the other two defaults use 0.
			jsonString = "{\"altitudeMax\":10,\"altitudeMin\":5,\"azimuthMax\":255,\"azimuthMin\":235,\"illuminationMax\":100,\"illuminationMin\":96,\"isAltitudeSearched\":true,\"isAzimuthSearched\":false,\"isDuringAstronomicalDuskDawn\":true,\"isIlluminationSearched\":true,\"isNoMoonVisible\":true,\"isSunriseSearched\":true,\"isSunsetSearched\":true,\"isUsingTrueNorth\":false,\"magneticDeclination\":0,\"observerLatitude\":0,\"observerLongitudE\":0,\"searchPeriod\":\"SIX_MONTHS\",\"searchType\":\"MOON\",\"startDate\":0.0,\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":20,\"sunsetAfterMinutes\":20,\"sunsetBeforeMinutes\":60}";
			break;
		// default falls through into SUN, so any unmatched type gets the sun JSON. With the three
		// current constants, this case is reached only by SUN itself.
		default:
		case SUN:
			// Sun: altitude 0 to 5 is the only range searched. Azimuth 85 to 95 is stored, but its
			// flag is false.
			jsonString = "{\"altitudeMax\":5,\"altitudeMin\":0,\"azimuthMax\":95,\"azimuthMin\":85,\"illuminationMax\":100,\"illuminationMin\":96,\"isAltitudeSearched\":true,\"isAzimuthSearched\":false,\"isDuringAstronomicalDuskDawn\":true,\"isIlluminationSearched\":false,\"isNoMoonVisible\":true,\"isSunriseSearched\":false,\"isSunsetSearched\":false,\"isUsingTrueNorth\":false,\"magneticDeclination\":0,\"observerLatitude\":0,\"observerLongitudE\":0,\"searchPeriod\":\"SIX_MONTHS\",\"searchType\":\"SUN\",\"startDate\":0.0,\"sunriseAfterMinutes\":60,\"sunriseBeforeMinutes\":0,\"sunsetAfterMinutes\":0,\"sunsetBeforeMinutes\":60}";
			break;
		}
		return jsonString;
	}

	/**
	 * Counts are whole days. ONE_YEAR gives 366, and THREE_YEARS gives 1096, which is 3 × 365 plus
	 * one leap day. The initial 90 is the same as NINETY_DAYS.
	 */
	public static int getNumDaysForSearchPeriod(SearchPeriod period) {
		int numDays = 90;
		switch (period) {
		case NINETY_DAYS:
			numDays = 90;
			break;
		case SIX_MONTHS:
			numDays = 180;
			break;
		case ONE_YEAR:
			numDays = 366;
			break;
		case THREE_YEARS:
			numDays = 1096; // includes leap year
			break;
		}
		return numDays;
	}

	/**
	 * Serializes every field with Gson, including startDateMillis, which the default JSON lacks.
	 * The result is stored under the key for the config's search type, so a later save of the same
	 * type replaces the earlier one.
	 */
	public static boolean saveSearchConfig(Context context,
			PositionSearchConfig searchConfig) {
		String jsonString = new Gson().toJson(searchConfig);
		Logger.log("PhotoOpportunityConfig.saveOpportunityConfig(): "
				+ jsonString);
		// The boolean from commit() is returned unchanged. getSearchType() must not be null, or
		// building the key throws before anything is written.
		return PreferenceManagerProxy.getDefaultSharedPreferences(context).edit()
				.putString(SEARCH_PREF_PREFIX_KEY + searchConfig.getSearchType().name(), jsonString)
				.commit();
	}

	public SearchType searchType;

	public SearchPeriod searchPeriod;
	/**
	 * startDateMillis and startDate are separate values. This class neither derives one from the
	 * other nor keeps them in step, and equals checks each one.
	 */
	public long startDateMillis;
	public double startDate;

	/**
	 * Each min/max pair has a matching is...Searched flag further down. In the default JSON, a
	 * pair keeps its values even when its flag is false.
	 */
	public int illuminationMin, illuminationMax;

	public int altitudeMin, altitudeMax;

	public int azimuthMin, azimuthMax;

	/**
	 * Minute offsets before and after sunrise and sunset, paired with isSunriseSearched and
	 * isSunsetSearched.
	 */
	public int sunriseBeforeMinutes, sunriseAfterMinutes;
	public int sunsetBeforeMinutes, sunsetAfterMinutes;

	public boolean isDuringAstronomicalDuskDawn;

	public boolean isNoMoonVisible;

	/**
	 * observerLongitudE is also the key spelled in the default JSON, so renaming the field would
	 * stop those keys from mapping onto it.
	 */
	public double observerLatitude, observerLongitudE, magneticDeclination;

	public boolean isUsingTrueNorth;

	public boolean isIlluminationSearched;
	public boolean isAltitudeSearched;
	public boolean isAzimuthSearched;
	public boolean isSunriseSearched;
	public boolean isSunsetSearched;

	/**
	 * Compares every field. Doubles go through Double.compare, so NaN equals NaN while 0.0 and
	 * -0.0 differ, which matches the bit-based hashing in hashCode.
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
		// Enums compare by identity, so a null type or period equals only another null.
		if (searchType != that.searchType) {
			return false;
		}
		return searchPeriod == that.searchPeriod;

	}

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
	 * Uses the 31-multiplier scheme over the same fields that equals checks. Longs and double bit
	 * patterns are folded by XOR of their high and low 32 bits; e.g. 1L << 32 folds to 1.
	 */
	@Override
	public int hashCode() {
		int result;
		long temp;
		result = (int) (startDateMillis ^ (startDateMillis >>> 32));
		// searchType and searchPeriod are dereferenced, so hashCode throws NullPointerException if
		// either is null, unlike equals.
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
	 * Writes isDuringAstronomicalDuskDawn, the flag read back by isDuringAstronomicalDuskDawn().
	 */
	public void setDuringAstronomicalTwilight(
			boolean duringAstronomicalTwilight) {
		this.isDuringAstronomicalDuskDawn = duringAstronomicalTwilight;
	}

	public void setIlluminationMax(int max) {
		this.illuminationMax = max;
	}

	public void setIlluminationMin(int min) {
		this.illuminationMin = min;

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
		this.isUsingTrueNorth = usingTrueNorth;
	}
}
