/*
 * Click handler for the optional calibration button on the main menu; it starts the
 * CompassCalibration activity, with the menu launching it.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Intent;
import android.view.View;

final class MainMenu$6 implements View.OnClickListener {

    final MainMenu menu;

    MainMenu$6(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        Intent i = new Intent(menu.getBaseContext(), CompassCalibration.class);
        menu.startActivity(i);
    }
}
