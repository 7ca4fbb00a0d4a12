/*
 * Understood button of the calibration note: it dismisses the note and stores calibration_seen, so
 * later launches move on to the what's-new check instead.
 */
package com.pririlix.sunsurveyorlite;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.preferences.PreferenceStore;

final class MainMenu$8 implements android.content.DialogInterface.OnClickListener {

    final MainMenu menu;

    MainMenu$8(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PreferenceManager.getDefaultSharedPreferences(menu.getBaseContext()).edit().putBoolean("calibration_seen", true).commit();
        PreferenceStore.refresh(menu.getBaseContext());
    }
}
