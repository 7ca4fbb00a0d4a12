/*
 * Plain holder for one day's sun results. SunEventCalculator.fillRiseSetTimes writes its
 * package-private fields directly, storing each crossing time as a Julian day and each altitude
 * pass's state. computeAll then reads them back to fill the schedule.
 */
package com.pririlix.sunsurveyorcore.model;

import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;

public class SolarTimes {
    double sunriseTime;
    double sunsetTime;
    double solarTransitAltitude;
    double moonRiseTime;
    double moonSetTime;
    double civilRiseTime;

    double civilSetTime;
    double nauticalRiseTime;

    double nauticalSetTime;
    double astroRiseTime;
    double astroSetTime;

    AstronomyUtil.RiseSetState sunState;
    AstronomyUtil.RiseSetState moonRiseSetState;

    MoonUtil.MoonPhase moonPhase;
    MoonUtil.WaxWaneState waxWaneState;
    int moonPhaseDay;

    double goldenMorningTime;
    double goldenEveningTime;
    double blueMorningBeginTime;
    double blueEveningBeginTime;
    double blueMorningEndTime;
    double blueEveningEndTime;

    AstronomyUtil.RiseSetState civilState;
    AstronomyUtil.RiseSetState nauticalState;

    AstronomyUtil.RiseSetState astroState;
    /**
     * Set from the pass with the provider built with -3, while blueEveningState comes from the -10
     * pass; computeAll shows blue hour only when both are normal.
     */
    AstronomyUtil.RiseSetState blueMorningState;
    AstronomyUtil.RiseSetState blueEveningState;

    AstronomyUtil.RiseSetState goldenState;
}
