/*
 * Calibrate button of the calibration note: it dismisses the note, stores calibration_seen so
 * later launches skip the note, refreshes PreferenceStore, then starts the CompassCalibration
 * activity.
 */
package com.pririlix.sunsurveyorlite;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.preferences.PreferenceStore;

final class MainMenu$7 implements android.content.DialogInterface.OnClickListener {

    final MainMenu menu;

    MainMenu$7(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PreferenceManager.getDefaultSharedPreferences(menu.getBaseContext()).edit().putBoolean("calibration_seen", true).commit();
        PreferenceStore.refresh(menu.getBaseContext());
        Intent i = new Intent(menu.getBaseContext(), CompassCalibration.class);
        menu.startActivity(i);
    }
}
