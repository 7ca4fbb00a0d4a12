/*
 * Click handler for the about button on the main menu; it starts the Help activity, with the menu
 * as the launching activity.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Intent;
import android.view.View;

final class MainMenu$4 implements View.OnClickListener {

    final MainMenu menu;

    MainMenu$4(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        Intent i = new Intent(menu.getBaseContext(), Help.class);
        menu.startActivity(i);
    }
}
