/*
 * Tests of PhotoOpportunityConfigActivity, opened with a title and a type value as extras. Three
 * cases are covered: entries that would go out of range are refused as typed, saving writes limits
 * that read back the same for the full-moon sunrise and sunset types, and a minimum above its
 * maximum leaves the activity open behind a dialog without saving. Limits are read back through
 * PhotoOpportunityConfig.getConfigMap.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity.OpportunityType;
import com.pririlix.sunsurveyorlite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoOpportunityConfigActivityTest {

    /**
     * The "opportunityTypeOrdinal" extra carries type.getValue(), not the enum's ordinal().
     */
    private static PhotoOpportunityConfigActivity open(OpportunityType type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoOpportunityConfigActivity.class)
                .putExtra("title", "Full moon")
                .putExtra("opportunityTypeOrdinal", type.getValue());
        return Robolectric.buildActivity(PhotoOpportunityConfigActivity.class, intent).setup().get();
    }

    @Test
    public void savesItsLimitsAndRefusesAValueOutOfRange() {
        PhotoOpportunityConfigActivity activity = open(OpportunityType.FULL_MOON_AT_SUNSET);
        EditText altitudeMin = activity.findViewById(R.id.configure_opportunity_altitude_value_1);

        altitudeMin.setText("95");
        // The out-of-range entry is refused as it is set, leaving the field empty.
        assertEquals("", altitudeMin.getText().toString());
        altitudeMin.setText("7");
        ((EditText) activity.findViewById(R.id.configure_opportunity_illumination_value_1)).setText("90");
        activity.findViewById(R.id.configure_opportunity_save_button).performClick();

        // A valid save finishes the activity.
        assertTrue(activity.isFinishing());
        Map<OpportunityType, PhotoOpportunityConfig> configs = PhotoOpportunityConfig.getConfigMap(activity);
        // Saved through the sunset type, yet both full-moon types read back the same limits; the
        // illumination maximum stays at 100.
        for (OpportunityType type : new OpportunityType[] {OpportunityType.FULL_MOON_AT_SUNRISE, OpportunityType.FULL_MOON_AT_SUNSET}) {
            assertEquals(7, configs.get(type).getAltitudeMin());
            assertEquals(90, configs.get(type).getIlluminationMin());
            assertEquals(100, configs.get(type).getIlluminationMax());
        }
    }

    @Test
    public void checksTheValueAnEditAtTheCursorWouldGive() {
        PhotoOpportunityConfigActivity activity = open(OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
        EditText altitudeMax = activity.findViewById(R.id.configure_opportunity_altitude_value_2);

        altitudeMax.setText("1");
        // Inserting "9" before "1" would make "91"; it is refused and the text stays "1".
        altitudeMax.getText().insert(0, "9");
        assertEquals("1", altitudeMax.getText().toString());
        altitudeMax.setText("50");
        // Replacing all of "50" with "7" yields "7", which is accepted.
        altitudeMax.getText().replace(0, 2, "7");
        assertEquals("7", altitudeMax.getText().toString());
    }

    @Test
    public void refusesAMinimumAboveTheMaximum() {
        PhotoOpportunityConfigActivity activity = open(OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
        ((EditText) activity.findViewById(R.id.configure_opportunity_altitude_value_1)).setText("60");
        ((EditText) activity.findViewById(R.id.configure_opportunity_altitude_value_2)).setText("30");
        activity.findViewById(R.id.configure_opportunity_save_button).performClick();

        // The save is refused: the activity stays open and a dialog is shown.
        assertFalse(activity.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());
        // The stored minimum keeps its earlier value of 5, so the refused save wrote nothing.
        assertEquals(5, PhotoOpportunityConfig.getConfigMap(activity).get(OpportunityType.MILKY_WAY_CENTER_VISIBILITY).getAltitudeMin());
    }
}
