/*
 * Cancel handler of the licence dialog, reached with back; it finishes the main menu exactly as
 * refusing does.
 */
package com.pririlix.sunsurveyorlite;

import android.content.DialogInterface;

final class MainMenu$9 implements android.content.DialogInterface.OnCancelListener {

    final MainMenu menu;

    MainMenu$9(MainMenu menu) {
        this.menu = menu;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // refuse
        menu.finish();
    }
}
