/*
 * Maps an illuminated fraction and a waxing/waning state to one of the phase drawable resource
 * ids, and caches the decoded moon_phases bitmap. getMoonPhasesBitmap shares that bitmap with
 * every caller. getMoonPhaseIcon keeps no state and reads no cache.
 */
package com.dorrevan.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;

public class MoonPhaseIcons {

    /**
     * Shared by every decode in this class, and getDecodeOptions returns this same instance, so a
     * change made by a caller affects later decodes.
     */
    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    /**
     * Stays null until the first successful decode and is never reset, so only the first caller's
     * Context is used for decoding.
     */
    private static Bitmap cachedMoonBitmap = null;

    static {
        // prevent decoded resources from being scaled for screen density
        decodeOptions.inScaled = false;
    }

    /**
     * Synchronized so that concurrent first calls cannot both decode the resource and overwrite
     * each other's result.
     */
    public static synchronized Bitmap getMoonPhasesBitmap(Context context) {

        // If decodeResource returns null, the cache stays empty and the next call tries to decode
        // again.
        if(cachedMoonBitmap == null) {

             cachedMoonBitmap =  BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.moon_phases,
                    decodeOptions);
        }

        return cachedMoonBitmap;
    }

    public static BitmapFactory.Options getDecodeOptions() {
        return decodeOptions;

    }

    public static int getMoonPhaseIcon(final double fraction,
                                       final MoonUtil.WaxWaneState waxWane) {

        // Kept when no band below matches, that is when phaseValue is 94 or more, including any
        // fraction above 1.
        int drawable = R.drawable.phase_full;

        // Rounds to a whole percent, with halves rounded up. For example 0.125 becomes 12.5, which
        // rounds to 13 and lands in the band below 22.
        int phaseValue = (int)Math.round(fraction*100);

        // Below 4 means a fraction under 0.035, and the waxWane state is ignored. Negative
        // fractions also land here, and so does NaN, because Math.round(NaN) is 0.
        if(phaseValue < 4) {
            drawable = R.drawable.phase_new;
        } else if(phaseValue < 13) {
            // Only the Waning constant takes the first drawable. Any other state, including null,
            // takes the else drawable, and every band below follows the same split.
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_1_wax;
            } else {
                drawable = R.drawable.phase_11_wane;
            }
        } else if(phaseValue < 22) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_2_wax;
            } else {
                drawable = R.drawable.phase_10_wane;
            }
        } else if(phaseValue < 30) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_3_wax;
            } else {
                drawable = R.drawable.phase_9_wane;
            }
        } else if(phaseValue < 38) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_4_wax;
            } else {
                drawable = R.drawable.phase_8_wane;
            }
        } else if(phaseValue < 47) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_5_wax;
            } else {
                drawable = R.drawable.phase_7_wane;
            }
        } else if(phaseValue < 55) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_fq_wax;
            } else {
                drawable = R.drawable.phase_lq_wane;
            }
        } else if(phaseValue < 63) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_7_wax;
            } else {
                drawable = R.drawable.phase_5_wane;
            }
        } else if(phaseValue < 71) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_8_wax;
            } else {
                drawable = R.drawable.phase_4_wane;
            }
        } else if(phaseValue < 79) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_9_wax;
            } else {
                drawable = R.drawable.phase_3_wane;
            }
        } else if(phaseValue < 86) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_10_wax;
            } else {
                drawable = R.drawable.phase_2_wane;
            }
        } else if(phaseValue < 94) {
            if(waxWane == MoonUtil.WaxWaneState.Waning) {
                drawable = R.drawable.phase_11_wax;
            } else {
                drawable = R.drawable.phase_1_wane;
            }
        }

        return drawable;
    }
}
