/*
 * Click handler for the compass button on the main menu; it starts the Compass3D activity, with
 * the menu as the launching activity.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Intent;
import android.view.View;

final class MainMenu$1 implements View.OnClickListener {

    final MainMenu menu;

    MainMenu$1(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        Intent i = new Intent(menu.getBaseContext(), Compass3D.class);
        menu.startActivity(i);
    }
}
