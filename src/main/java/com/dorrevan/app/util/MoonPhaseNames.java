package com.dorrevan.app.util;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;

public class MoonPhaseNames {

    /**
     * Returns 0 for a null phase or for any constant without a case. Callers must check for 0
     * before using the result as a string resource id.
     */
    public static int getMoonPhaseName(final MoonUtil.MoonPhase phase) {

        int res = 0;

        if(phase != null) {
            switch(phase) {
                case PhaseNew:
                    res = R.string.moon_phase_new_moon;
                    break;
                case PhaseFull:
                    res = R.string.moon_phase_full_moon;
                    break;
                case PhaseWaxingCrescent:
                    res = R.string.moon_phase_waxing_crescent;
                    break;
                case PhaseWaningCrescent:
                    res = R.string.moon_phase_waning_crescent;
                    break;
                case PhaseWaxingGibbous:
                    res = R.string.moon_phase_waxing_gibbous;
                    break;
                case PhaseWaningGibbous:
                    res = R.string.moon_phase_waning_gibbous;
                    break;
                case PhaseFirstQuarter:
                    res = R.string.moon_phase_first_quarter;
                    break;
                case PhaseLastQuarter:
                    res = R.string.moon_phase_last_quarter;
                    break;
                // Leaves res at 0 for enum constants not listed above.
                default:
                    break;
            }
        }

        return res;
    }
}
