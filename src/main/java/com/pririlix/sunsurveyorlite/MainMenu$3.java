/*
 * Click handler for the details button on the main menu; it starts the Details activity, with the
 * menu as the launching activity.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Intent;
import android.view.View;

final class MainMenu$3 implements View.OnClickListener {

    final MainMenu menu;

    MainMenu$3(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(View v) {
        Intent i = new Intent(menu.getBaseContext(), Details.class);
        menu.startActivity(i);
    }
}
