/*
 * Refuse button of the licence dialog; it finishes the main menu without storing any acceptance,
 * so the licence appears again next launch.
 */
package com.pririlix.sunsurveyorlite;

import android.content.DialogInterface;

final class MainMenu$10 implements android.content.DialogInterface.OnClickListener {

    final MainMenu menu;

    MainMenu$10(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // refuse
        menu.finish();
    }
}
