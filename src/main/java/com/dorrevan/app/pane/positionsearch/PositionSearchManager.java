/*
 * Searches a window of days for the times when the Sun, the Moon or the Milky Way centre meets
 * user-set limits on altitude, azimuth and, depending on the target, darkness, Moon illumination
 * or closeness to sunrise and sunset. Each static search method first builds lists of time ranges
 * from altitude and illumination periods and intersects them into the allowed ranges. It then
 * turns each range into at most one result, taken at the range start or at the first scanned
 * moment whose azimuth falls in the requested bounds. The singleton runs these searches on an
 * AsyncTask, keeps the last config and results, and reports through a per-call callback and
 * registered listeners.
 */
package com.dorrevan.app.pane.positionsearch;

import android.os.AsyncTask;

import app.altitude.AltitudePeriod;
import app.altitude.DoubleRange;

import com.pririlix.sunsurveyorcore.model.MoonPhaseTable;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListManager;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.AstroProvider;
import com.dorrevan.proprietary.astronomy.provider.CustomMoonProvider;
import com.dorrevan.proprietary.astronomy.provider.CustomPlanetProvider;
import com.dorrevan.proprietary.astronomy.provider.CustomSunProvider;
import com.dorrevan.proprietary.astronomy.provider.MoonProvider;
import com.dorrevan.proprietary.astronomy.provider.PlanetProvider;
import com.dorrevan.proprietary.astronomy.provider.SunProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger;

public class PositionSearchManager {
    /**
     * Eagerly created single instance; the private constructor means getInstance is the only way
     * to reach the shared search state.
     */
    private static final PositionSearchManager INSTANCE = new PositionSearchManager();
    /**
     * 0.0002291666666666667 days × 86400 = 19.8 seconds, so a reported azimuth-match time can lie
     * up to one step after the moment the body first entered the azimuth bounds.
     */
    private static double stepDays = 0.0002291666666666667; // time step in days when scanning a range for the azimuth
    /**
     * Stays null until a search task completes, which is what hasResults tests; it is then
     * replaced by each completed task's list.
     */
    private List<PositionSearchResult> results = null;
    /**
     * The most recently launched task, which searchAsync checks to decide whether a search is
     * still running.
     */
    private SearchTask searchTask = null;
    /**
     * The config of the latest search requested through searchAsync, used to recognise a repeated
     * request and answer it from results.
     */
    private PositionSearchConfig config = null;
    /**
     * Empty until the first task completes, then set from the observer latitude and longitude of
     * that task's config.
     */
    private String location = "";
    /**
     * Notified on every completed search and every cached answer; addListener keeps entries
     * unique.
     */
    private List<ResultsListener> listeners = new ArrayList<>();

    private PositionSearchManager() {

    }

    /**
     * Builds allowed time ranges from optional darkness filters and the altitude bounds, then
     * produces one result per range. The position is computed at the range start, or at the first
     * 19.8-second step whose azimuth is inside the bounds. Results are returned sorted and
     * indexed.
     */
    private static List<PositionSearchResult> searchMilkyWayCenter(PositionSearchConfig config) {
        List<PositionSearchResult> results = new ArrayList<>();

        long startTime = System.currentTimeMillis();
        double searchLatitude = config.getObserverLatitude();
        double searchLongitudeE = config.getObserverLongitudE();
        double startDateJulianUT = config.getStartDate();
        // Length of the search window in days, shared by every period lookup below so that all
        // range lists cover the same span starting at startDateJulianUT.
        int numDays = PositionSearchConfig.getNumDaysForSearchPeriod(config.getSearchPeriod());

        // Stays null when neither darkness option is set, and the altitude step below then applies
        // no darkness filter at all.
        List<DoubleRange> visibilityRanges = null;
        MoonProvider moonAstroProvider = new MoonProvider();
        // The combined case must come before the two single-option branches, otherwise one of them
        // would catch it and drop the other condition.
        if (config.isDuringAstronomicalDuskDawn() && config.isNoMoonVisible()) {
            // A sun provider built with -18, queried with Side.BELOW, matching the astronomical
            // dusk/dawn option.
            CustomSunProvider customSunProvider = new CustomSunProvider(-18);
            List<AltitudePeriod> sunAltitudePeriods = AltitudePeriod.getAltitudePeriods2(customSunProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, false, AltitudePeriod.Side.BELOW);
            List<AltitudePeriod> moonAltitudePeriods = AltitudePeriod.getAltitudePeriods2(moonAstroProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, false, AltitudePeriod.Side.BELOW);

            // moon below the horizon, combined with periods of illumination below 1%
            List<AltitudePeriod> moonIlluminationPeriods = AltitudePeriod.findPeriodsInRange(startDateJulianUT, numDays, 0.01, AltitudePeriod.Side.BELOW);
            // A union, so a time counts as moon-dark if the Moon is below the horizon or if it is
            // under the illumination limit, even while it is up.
            List<DoubleRange> moonDarkRanges = AltitudePeriod.unionRanges(moonAltitudePeriods, moonIlluminationPeriods);

            // Keeps only times that are both sun-dark and moon-dark.
            visibilityRanges = AltitudePeriod.intersectWithRanges(sunAltitudePeriods, moonDarkRanges);
        } else if (config.isDuringAstronomicalDuskDawn()) {
            CustomSunProvider customSunProvider = new CustomSunProvider(-18);
            List<AltitudePeriod> sunAltitudePeriods = AltitudePeriod.getAltitudePeriods2(customSunProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, false, AltitudePeriod.Side.BELOW);
            visibilityRanges = AltitudePeriod.toRanges(sunAltitudePeriods);
        } else if (config.isNoMoonVisible()) {
            List<AltitudePeriod> moonAltitudePeriods = AltitudePeriod.getAltitudePeriods2(moonAstroProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, false, AltitudePeriod.Side.BELOW);

            // moon below the horizon, combined with periods of illumination below 1%
            List<AltitudePeriod> moonIlluminationPeriods = AltitudePeriod.findPeriodsInRange(startDateJulianUT, numDays, 0.01, AltitudePeriod.Side.BELOW);

            visibilityRanges = AltitudePeriod.unionRanges(moonAltitudePeriods, moonIlluminationPeriods);
        }

        List<DoubleRange> altitudeRanges;
        // With a maximum of 90 there is no upper bound to apply, so only the minimum-altitude
        // periods are needed. Otherwise the ABOVE-min and BELOW-max periods are intersected: for
        // min 10 and max 30, a time at altitude 20 passes both and one at 40 fails the max.
        if (config.getAltitudeMax() != 90) {
            CustomPlanetProvider minProvider = new CustomPlanetProvider(config.getAltitudeMin());
            List<AltitudePeriod> minPeriods = AltitudePeriod.getAltitudePeriods2(minProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.ABOVE);

            CustomPlanetProvider maxProvider = new CustomPlanetProvider(config.getAltitudeMax());
            List<AltitudePeriod> maxPeriods = AltitudePeriod.getAltitudePeriods2(maxProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.BELOW);

            altitudeRanges = AltitudePeriod.intersectPeriods(minPeriods, maxPeriods);

            if (visibilityRanges != null) {
                // Applied after the altitude intersection, so a darkness filter can only shorten
                // or remove altitude ranges.
                altitudeRanges = DoubleRange.intersectAll(altitudeRanges, visibilityRanges);
            }
        } else {
            // Same minimum-only lookup as the max-90 case of the other searches, but the darkness
            // ranges are intersected here directly against the periods.
            List<AltitudePeriod> altitudePeriods = AltitudePeriod.getAltitudePeriods2(new CustomPlanetProvider(config.getAltitudeMin()), startDateJulianUT, numDays, searchLatitude, searchLongitudeE, false, AltitudePeriod.Side.ABOVE);
            if (visibilityRanges != null) {
                altitudeRanges = AltitudePeriod.intersectWithRanges(altitudePeriods, visibilityRanges);
            } else {
                altitudeRanges = AltitudePeriod.toRanges(altitudePeriods);
            }
        }

        // Positions for this search come from PlanetProvider, while the altitude periods above
        // came from CustomPlanetProvider built with the altitude limits.
        AstroProvider planetProvider = new PlanetProvider();
        if (config.isAzimuthSearched()) {
            double azimuthMin = config.getAzimuthMin();
            double azimuthMax = config.getAzimuthMax();
            DoubleRange azimuthRange = DoubleRange.create(azimuthMin, azimuthMax);

            // Yields at most one result per range, because the scan stops at the first matching
            // step. A range where no step matches yields nothing.
            for (DoubleRange altitudeRange : altitudeRanges) {
                double julianDate = altitudeRange.getStart();
                double altitudeEndDate = altitudeRange.getEnd();
                while(julianDate < altitudeEndDate) {
                    // computePosition receives the longitude negated, unlike getAltitudePeriods2,
                    // which receives searchLongitudeE as is; position[0] is used as true azimuth
                    // and position[1] as altitude.
                    double[] position = planetProvider.computePosition(julianDate, searchLatitude, -searchLongitudeE);

                    // The bounds are compared against true azimuth when isUsingTrueNorth is set
                    // and against declination-corrected azimuth otherwise. For example, true
                    // azimuth 100 with declination 10 is tested as 90 in the magnetic case.
                    double rawAzimuth = AstronomyUtil.normalizeDegrees(position[0] - (config.isUsingTrueNorth() ? 0 : config.getMagneticDeclination()));
                    if (azimuthRange.containsWrapped(rawAzimuth)) {
                        // The stored azimuth always has the declination removed, whatever the
                        // north setting, while trueAzimuth keeps the raw value, so a result
                        // carries both.
                        double azimuth = AstronomyUtil.normalizeDegrees(position[0] - config.getMagneticDeclination());
                        double trueAzimuth = position[0];

                        PositionSearchResult result = new PositionSearchResult();
                        result.setAzimuth(azimuth);
                        result.setTrueAzimuth(trueAzimuth);
                        result.setAltitude(position[1]);
                        result.setTimeJD(julianDate);
                        result.setTimeMillis(AstronomyUtil.julianDayToMillis(julianDate));
                        result.setSearchType(config.getSearchType());

                        results.add(result);

                        // Stops at the first matching step so each range contributes its earliest
                        // in-bounds moment only.
                        break;
                    }

                    // The loop ends once julianDate reaches the range end, so a range shorter than
                    // one step is tested only at its start.
                    julianDate += stepDays;
                }
            }
        } else {
            // Without azimuth bounds, each range yields exactly one result at its start time.
            for (DoubleRange altitudeRange : altitudeRanges) {
                double julianDate = altitudeRange.getStart();
                double[] position = planetProvider.computePosition(julianDate, searchLatitude, -searchLongitudeE);

                double azimuth = AstronomyUtil.normalizeDegrees(position[0] - config.getMagneticDeclination());
                double trueAzimuth = position[0];

                PositionSearchResult result = new PositionSearchResult();
                result.setAzimuth(azimuth);
                result.setTrueAzimuth(trueAzimuth);
                result.setAltitude(position[1]);
                result.setTimeJD(julianDate);
                result.setTimeMillis(AstronomyUtil.julianDayToMillis(julianDate));
                result.setSearchType(config.getSearchType());

                results.add(result);
            }
        }

        Logger.log("doSunSearch(): time: " + (System.currentTimeMillis() - startTime) + " ms" + " results: " + results.size());

        // Sorting uses PositionSearchResult's own ordering. Indices are assigned after sorting, so
        // index 0 is the first result in that order, not the first range found.
        Collections.sort(results);
        int i = 0;
        for (PositionSearchResult result : results) {
            result.setIndex(i++);
        }

        return results;
    }

    /**
     * Intersects Moon altitude ranges with optional illumination bounds, then optional windows
     * around sunrise and/or sunset. Each remaining range becomes one result that also carries
     * illumination, waxing state and bright-limb rotation.
     */
    private static List<PositionSearchResult> searchMoon(PositionSearchConfig config) {
        List<PositionSearchResult> results = new ArrayList<>();

        long startTime = System.currentTimeMillis();
        double searchLatitude = config.getObserverLatitude();
        double searchLongitudeE = config.getObserverLongitudE();
        double startDateJulianUT = config.getStartDate();
        int numDays = PositionSearchConfig.getNumDaysForSearchPeriod(config.getSearchPeriod());

        // get altitude ranges, using min and max altitude bounds
        List<DoubleRange> altitudeRanges;
        // The 90 check works as in the other searches: with max 90 only ABOVE-min periods from a
        // CustomMoonProvider are used, otherwise ABOVE-min and BELOW-max periods are intersected.
        if (config.getAltitudeMax() != 90) {
            CustomMoonProvider minProvider = new CustomMoonProvider(config.getAltitudeMin());
            List<AltitudePeriod> minPeriods = AltitudePeriod.getAltitudePeriods2(minProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.ABOVE);

            CustomMoonProvider maxProvider = new CustomMoonProvider(config.getAltitudeMax());
            List<AltitudePeriod> maxPeriods = AltitudePeriod.getAltitudePeriods2(maxProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.BELOW);

            altitudeRanges = AltitudePeriod.intersectPeriods(minPeriods, maxPeriods);
        } else {
            altitudeRanges = AltitudePeriod.toRanges(AltitudePeriod.getAltitudePeriods2(new CustomMoonProvider(config.getAltitudeMin()), startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.ABOVE));
        }

        // use illumination
        if (config.isIlluminationSearched()) {
            List<DoubleRange> illuminationRanges = null;
            // Illumination bounds are percentages turned into fractions, so min 40 and max 80
            // search for 0.4 to 0.8. A max of 100 leaves only the minimum bound, mirroring the
            // altitude branch.
            if (config.getIlluminationMax() != 100) {
                List<AltitudePeriod> maxIlluminationPeriods = AltitudePeriod.findPeriodsInRange(startDateJulianUT, numDays, config.getIlluminationMax() / 100.0, AltitudePeriod.Side.BELOW);
                List<AltitudePeriod> minIlluminationPeriods = AltitudePeriod.findPeriodsInRange(startDateJulianUT, numDays, config.getIlluminationMin() / 100.0, AltitudePeriod.Side.ABOVE);
                illuminationRanges = AltitudePeriod.intersectPeriods(maxIlluminationPeriods, minIlluminationPeriods);
            } else {
                List<AltitudePeriod> illuminationPeriods = AltitudePeriod.findPeriodsInRange(startDateJulianUT, numDays, config.getIlluminationMin() / 100.0, AltitudePeriod.Side.ABOVE);
                illuminationRanges = AltitudePeriod.toRanges(illuminationPeriods);
            }

            // Narrows the altitude ranges to times that also satisfy the illumination bounds.
            altitudeRanges = DoubleRange.intersectAll(illuminationRanges, altitudeRanges);
        }

        // use Sunrise or Sunset
        List<AltitudePeriod> sunPeriods = null;
        List<DoubleRange> sunriseRanges = null;
        List<DoubleRange> sunsetRanges = null;
        // Sun periods above the horizon are fetched once and reused for both the sunrise and the
        // sunset windows, and are skipped when neither is requested.
        if (config.isSunsetSearched() || config.isSunriseSearched()) {
            sunPeriods = AltitudePeriod.getAltitudePeriods2(new SunProvider(), startDateJulianUT, numDays, searchLatitude, searchLongitudeE, false, AltitudePeriod.Side.ABOVE);
        }

        if (config.isSunriseSearched()) {
            // Minutes are turned into days to match Julian dates; 30 minutes gives 30 / 60 / 24 ≈
            // 0.0208 days. The trailing true selects the sunrise side of each sun period, false
            // below selects the sunset side.
            sunriseRanges = AltitudePeriod.expandRanges(sunPeriods,
                    config.getSunriseAfterMinutes() / 60.0 / 24.0,
                    config.getSunriseBeforeMinutes() / 60.0 / 24.0,
                    true);
        }

        if (config.isSunsetSearched()) {
            sunsetRanges = AltitudePeriod.expandRanges(sunPeriods,
                    config.getSunsetAfterMinutes() / 60.0 / 24.0,
                    config.getSunsetBeforeMinutes() / 60.0 / 24.0, false);
        }

        // When both windows are set, the two intersections are appended rather than merged, so the
        // list holds sunrise ranges followed by sunset ranges; the final sort restores time order.
        if (sunriseRanges != null && sunsetRanges != null) {
            List<DoubleRange> intersectedRanges = DoubleRange.intersectAll(altitudeRanges, sunriseRanges);
            intersectedRanges.addAll(DoubleRange.intersectAll(altitudeRanges, sunsetRanges));
            altitudeRanges = intersectedRanges;
        } else if (sunriseRanges != null) {
            altitudeRanges = DoubleRange.intersectAll(altitudeRanges, sunriseRanges);
        } else if (sunsetRanges != null) {
            altitudeRanges = DoubleRange.intersectAll(altitudeRanges, sunsetRanges);
        }

        // Moon positions use MoonProvider with the negated longitude, as in the other searches.
        AstroProvider moonAstroProvider = new MoonProvider();
        if (config.isAzimuthSearched()) {
            double azimuthMin = config.getAzimuthMin();
            double azimuthMax = config.getAzimuthMax();
            DoubleRange azimuthRange = DoubleRange.create(azimuthMin, azimuthMax);

            for (DoubleRange altitudeRange : altitudeRanges) {
                double julianDate = altitudeRange.getStart();
                double altitudeEndDate = altitudeRange.getEnd();
                while(julianDate < altitudeEndDate) {
                    double[] position = moonAstroProvider.computePosition(julianDate, searchLatitude, -searchLongitudeE);

                    double rawAzimuth = AstronomyUtil.normalizeDegrees(position[0] - (config.isUsingTrueNorth() ? 0 : config.getMagneticDeclination()));
                    if (azimuthRange.containsWrapped(rawAzimuth)) {
                        double azimuth = AstronomyUtil.normalizeDegrees(position[0] - config.getMagneticDeclination());
                        double trueAzimuth = position[0];

                        PositionSearchResult result = new PositionSearchResult();
                        result.setAzimuth(azimuth);
                        result.setTrueAzimuth(trueAzimuth);
                        result.setAltitude(position[1]);
                        result.setTimeJD(julianDate);
                        result.setTimeMillis(AstronomyUtil.julianDayToMillis(julianDate));
                        // Illumination, waxing state and bright-limb tilt are all evaluated at the
                        // matched time. The tilt and waxing flag are then combined by
                        // MoonPhaseTable into the stored rotation angle.
                        result.setIllumination(MoonUtil.getIlluminatedFraction(julianDate));
                        boolean waxing = MoonUtil.isWaxing(julianDate);
                        double tilt = MoonUtil.getBrightLimbTilt(julianDate, searchLatitude, -searchLongitudeE);
                        double angle = MoonPhaseTable.toPhaseAngle(tilt, waxing);
                        result.setBrightLimbRotation(angle);
                        result.setWaxing(waxing);
                        result.setSearchType(config.getSearchType());

                        results.add(result);

                        break;
                    }

                    julianDate += stepDays;
                }
            }
        } else {
            // As in the other searches, no azimuth bounds means one result per range at its start
            // time, with the same Moon extras attached.
            for (DoubleRange altitudeRange : altitudeRanges) {
                double julianDate = altitudeRange.getStart();
                double[] position = moonAstroProvider.computePosition(julianDate, searchLatitude, -searchLongitudeE);

                double azimuth = AstronomyUtil.normalizeDegrees(position[0] - config.getMagneticDeclination());
                double trueAzimuth = position[0];

                PositionSearchResult result = new PositionSearchResult();
                result.setAzimuth(azimuth);
                result.setTrueAzimuth(trueAzimuth);
                result.setAltitude(position[1]);
                result.setTimeJD(julianDate);
                result.setTimeMillis(AstronomyUtil.julianDayToMillis(julianDate));
                result.setIllumination(MoonUtil.getIlluminatedFraction(julianDate));
                boolean waxing = MoonUtil.isWaxing(julianDate);
                double tilt = MoonUtil.getBrightLimbTilt(julianDate, searchLatitude, -searchLongitudeE);
                double angle = MoonPhaseTable.toPhaseAngle(tilt, waxing);
                result.setBrightLimbRotation(angle);
                result.setWaxing(waxing);
                result.setSearchType(config.getSearchType());

                results.add(result);
            }
        }

        Logger.log("doMoonSearch(): time: " + (System.currentTimeMillis() - startTime) + " ms" + " results: " + results.size());

        Collections.sort(results);
        int i = 0;
        for (PositionSearchResult result : results) {
            result.setIndex(i++);
        }

        return results;
    }

    /**
     * The simplest search: allowed ranges come from Sun altitude bounds alone, built with
     * CustomSunProvider, and each range yields one result through the same azimuth scan or
     * start-time rule as the other searches.
     */
    private static List<PositionSearchResult> searchSun(PositionSearchConfig config) {
        List<PositionSearchResult> results = new ArrayList<>();

        long startTime = System.currentTimeMillis();
        double searchLatitude = config.getObserverLatitude();
        double searchLongitudeE = config.getObserverLongitudE();
        double startDateJulianUT = config.getStartDate();
        int numDays = PositionSearchConfig.getNumDaysForSearchPeriod(config.getSearchPeriod());

        List<DoubleRange> altitudeRanges;
        // A maximum of 90 means no upper bound, so only ABOVE-min periods are used. Otherwise
        // ABOVE-min and BELOW-max periods are intersected into ranges.
        if (config.getAltitudeMax() != 90) {
            CustomSunProvider minProvider = new CustomSunProvider(config.getAltitudeMin());
            List<AltitudePeriod> minPeriods = AltitudePeriod.getAltitudePeriods2(minProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.ABOVE);

            CustomSunProvider maxProvider = new CustomSunProvider(config.getAltitudeMax());
            List<AltitudePeriod> maxPeriods = AltitudePeriod.getAltitudePeriods2(maxProvider, startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.BELOW);

            altitudeRanges = AltitudePeriod.intersectPeriods(minPeriods, maxPeriods);
        } else {
            altitudeRanges = AltitudePeriod.toRanges(AltitudePeriod.getAltitudePeriods2(new CustomSunProvider(config.getAltitudeMin()), startDateJulianUT, numDays, searchLatitude, searchLongitudeE, true, AltitudePeriod.Side.ABOVE));
        }

        // SunProvider gives the reported positions, while the CustomSunProvider instances above
        // only define the altitude periods.
        AstroProvider sunAstroProvider = new SunProvider();
        if (config.isAzimuthSearched()) {
            double azimuthMin = config.getAzimuthMin();
            double azimuthMax = config.getAzimuthMax();
            DoubleRange azimuthRange = DoubleRange.create(azimuthMin, azimuthMax);

            for (DoubleRange altitudeRange : altitudeRanges) {
                double julianDate = altitudeRange.getStart();
                double altitudeEndDate = altitudeRange.getEnd();
                while(julianDate < altitudeEndDate) {
                    double[] position = sunAstroProvider.computePosition(julianDate, searchLatitude, -searchLongitudeE);

                    double rawAzimuth = AstronomyUtil.normalizeDegrees(position[0] - (config.isUsingTrueNorth() ? 0 : config.getMagneticDeclination()));
                    if (azimuthRange.containsWrapped(rawAzimuth)) {
                        double azimuth = AstronomyUtil.normalizeDegrees(position[0] - config.getMagneticDeclination());
                        double trueAzimuth = position[0];

                        PositionSearchResult result = new PositionSearchResult();
                        result.setAzimuth(azimuth);
                        result.setTrueAzimuth(trueAzimuth);
                        result.setAltitude(position[1]);
                        result.setTimeJD(julianDate);
                        result.setTimeMillis(AstronomyUtil.julianDayToMillis(julianDate));
                        result.setSearchType(config.getSearchType());

                        results.add(result);

                        break;
                    }

                    julianDate += stepDays;
                }
            }
        } else {
            for (DoubleRange altitudeRange : altitudeRanges) {
                double julianDate = altitudeRange.getStart();
                double[] position = sunAstroProvider.computePosition(julianDate, searchLatitude, -searchLongitudeE);

                double azimuth = AstronomyUtil.normalizeDegrees(position[0] - config.getMagneticDeclination());
                double trueAzimuth = position[0];

                PositionSearchResult result = new PositionSearchResult();
                result.setAzimuth(azimuth);
                result.setTrueAzimuth(trueAzimuth);
                result.setAltitude(position[1]);
                result.setTimeJD(julianDate);
                result.setTimeMillis(AstronomyUtil.julianDayToMillis(julianDate));
                result.setSearchType(config.getSearchType());

                results.add(result);
            }
        }

        Logger.log("doSunSearch(): time: " + (System.currentTimeMillis() - startTime) + " ms" + " results: " + results.size());

        Collections.sort(results);
        int i = 0;
        for (PositionSearchResult result : results) {
            result.setIndex(i++);
        }

        return results;
    }

    /**
     * Returns the one shared manager; its state persists across all callers.
     */
    public static PositionSearchManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores a listener already registered (by equals), so it is never notified twice per search.
     */
    public void addListener(ResultsListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Returns the latest config passed to searchAsync, which may belong to a search still running.
     */
    public PositionSearchConfig getConfig() {
        return config;
    }

    /**
     * Returns a new list holding the stored results, so callers can change it without touching the
     * cached list. Results must be set first (see hasResults), since addAll on a null list throws
     * NullPointerException.
     */
    public List<PositionSearchResult> getResults() {
        List<PositionSearchResult> results = new ArrayList<>();
        results.addAll(this.results);
        return results;
    }

    public String getLocation() {
        return location;
    }

    /**
     * True once any task has completed, even if it found no results.
     */
    public boolean hasResults() {
        return results != null;
    }

    /**
     * Removal uses equals, like addListener.
     */
    public void removeListener(ResultsListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Chooses one of three paths: answer from the cached results, join or replace a running task,
     * or start a new task. config and searchTask are updated only when a task is started.
     */
    public void searchAsync(PositionSearchConfig config, SearchCallback callback) {
        // Only a non-empty cached result list counts as a cache hit, so a search that found
        // nothing is run again. A hit calls both callback methods at once and notifies every
        // listener without starting a task.
        if (config.equals(this.config) && this.results != null && !this.results.isEmpty()) {
            Logger.log("PositionSearchManager.searchAsync(): cached config/results!");
            callback.onSearchStarted();
            callback.onSearchComplete(results);

            for (ResultsListener listener : listeners) {
                listener.onResultsChanged(results);
            }
        } else if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A running task with a different config is cancelled and replaced. An AsyncTask
            // cancelled this way does not run onPostExecute, so its results never reach the
            // fields, the callback or the listeners.
            if (!config.equals(searchTask.getConfig())) {
                Logger.log("PositionSearchManager.searchAsync(): got new config, cancelling existing task!");
                // cancel existing task
                searchTask.cancel(true);
                // The thread pool executor lets the new task start without waiting behind the
                // cancelled one on the serial executor.
                searchTask = (SearchTask) new SearchTask(config, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                this.config = config;
            } else {
                // The running task keeps its own callback, so this caller gets only
                // onSearchStarted; the finished results reach it only if it is also a registered
                // listener.
                Logger.log("PositionSearchManager.searchAsync(): existing search running; running callback.onPreExecute()");
                callback.onSearchStarted();
            }
        } else {
            Logger.log("PositionSearchManager.searchAsync(): new search!");
            // Reached when no task exists yet or the last one has finished and the cache did not
            // match, for example because the config changed or the results were empty.
            searchTask = (SearchTask) new SearchTask(config, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            this.config = config;
        }
    }

    /**
     * Per-request hooks: onSearchStarted runs in onPreExecute or on a cache hit, onSearchComplete
     * when a task finishes or cached results are returned.
     */
    public interface SearchCallback {
        public void onSearchStarted();

        public void onSearchComplete(List<PositionSearchResult> results);
    }

    /**
     * Long-lived subscribers told of every completed or cached result list, whoever started the
     * search.
     */
    public interface ResultsListener {
        public void onResultsChanged(List<PositionSearchResult> results);
    }

    /**
     * Inner class, so onPostExecute can write the manager's results and location fields and walk
     * its listeners directly.
     */
    private class SearchTask extends AsyncTask<Void, Void, List<PositionSearchResult>> {
        private PositionSearchConfig config;
        private SearchCallback callback;

        /**
         * Leaves config and callback null; doInBackground would then fail on the null config.
         */
        private SearchTask() {

        }

        /**
         * Holds the config and callback for the whole run; getConfig lets searchAsync compare a
         * new request against a task still in flight.
         */
        public SearchTask(PositionSearchConfig config, SearchCallback callback) {
            this.config = config;
            this.callback = callback;
        }

        /**
         * Runs on a background thread and only calls the static search methods, which touch no
         * manager fields, so nothing here is shared with the UI thread.
         */
        @Override
        protected List<PositionSearchResult> doInBackground(Void... voids) {
            Logger.log("PositionSearchAsyncTask: task: doInBackground...");

            switch (config.getSearchType()) {
                case MOON:
                    return searchMoon(config);
                case MILKY_WAY_CENTER:
                    return searchMilkyWayCenter(config);
                // Any search type other than MOON and MILKY_WAY_CENTER runs the Sun search.
                default:
                    return searchSun(config);
            }
        }

        public PositionSearchConfig getConfig() {
            return config;
        }

        /**
         * Runs on the main thread after a task that was not cancelled. It stores the results
         * before notifying, so getResults and hasResults already reflect them inside the
         * callbacks.
         */
        @Override
        protected void onPostExecute(List<PositionSearchResult> results) {
            super.onPostExecute(results);
            Logger.log("PositionSearchAsyncTask: task: onPostExecute...size: " + results.size());

            // The callback and listeners receive this same list object as the cached field, unlike
            // getResults, which returns a copy.
            PositionSearchManager.this.results = results;

            callback.onSearchComplete(results);

            for (ResultsListener listener : listeners) {
                listener.onResultsChanged(results);
            }

            // The location key is set after the listeners have run, so during onResultsChanged
            // getLocation still returns the previous search's key, or the empty string the first
            // time.
            PositionSearchManager.this.location = PhotoOpportunityListManager.buildLocationKey(config.getObserverLatitude(), config.getObserverLongitudE());
        }

        /**
         * Runs on the main thread before doInBackground, so the callback hears of the start before
         * any work begins.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.log("PositionSearchAsyncTask: task: onPreExecute...");

            callback.onSearchStarted();
        }
    }
}
