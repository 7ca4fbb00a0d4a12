/*
 * Runnable that reapplies a captured system UI visibility value to an activity's decor view;
 * showObjectHeightEntry posts it one second after its dialog is dismissed.
 */
package com.dorrevan.app.dialog;

import android.app.Activity;

class ObjectHeightUiRestorer implements Runnable {
    final Activity activity;
    final int systemUiVisibility;

    ObjectHeightUiRestorer(Activity activity, int systemUiVisibility) {
        this.activity = activity;
        this.systemUiVisibility = systemUiVisibility;
    }

    @Override
    public void run() {
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }
}
