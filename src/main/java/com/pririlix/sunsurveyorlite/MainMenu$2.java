/*
 * Accept button of the licence dialog; it stores the acceptance, marks the current version's
 * what's-new as seen, then chains to the calibration note when that is still unseen.
 */
package com.pririlix.sunsurveyorlite;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.preferences.PreferenceStore;

final class MainMenu$2 implements android.content.DialogInterface.OnClickListener {

    final MainMenu menu;

    MainMenu$2(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // accept
        PreferenceManager.getDefaultSharedPreferences(menu.getBaseContext()).edit().putBoolean("eula_accepted", true).commit();
        // Setting this version's what's-new flag here keeps a fresh install from also showing that
        // dialog on its next launch.
        PreferenceManager.getDefaultSharedPreferences(menu.getBaseContext()).edit().putBoolean("whats_new_seen_" + menu.getResources().getString(R.string.version_name), true).commit();
        PreferenceStore.refresh(menu.getBaseContext());
        dialog.dismiss();
        // Checked after the refresh and the dismiss; dialog 2 is the calibration note, so the two
        // first-run dialogs appear one after the other.
        if (!PreferenceStore.getBoolean(menu.getBaseContext(), "calibration_seen", false)) {
            menu.showDialog(2);
        }
    }
}
