/*
 * Launcher screen that wires five image buttons to other screens and to the market, and on launch
 * runs a first-run chain gated by stored flags: the licence dialog first, then the calibration
 * note, then the what's-new dialog. The listener classes nested at the end each hold a
 * reference to this activity and do the navigation or the flag writes. Dialogs 2 and 3 are built
 * on demand in onCreateDialog and kept in a list so onDestroy can dismiss any still showing. The
 * ad view and the analytics session follow the lifecycle: the ad is loaded, paused, resumed and
 * destroyed, and the session is opened in onStart and closed in onStop.
 */
package com.pririlix.sunsurveyorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pririlix.sunsurveyorcore.preferences.PreferenceStore;
import com.pririlix.sunsurveyorcore.util.ResourceReader;

import java.util.ArrayList;

public class MainMenu extends Activity {

    /**
     * Each dialog built by onCreateDialog is added here and never removed, so onDestroy can
     * dismiss any that are still on screen rather than leave them attached to a finishing
     * activity.
     */
    private ArrayList<Dialog> dialogs = new ArrayList<>();

    /**
     * Null when the layout has no view with this id, so every use checks for null first.
     */
    private AdView adView;


    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Called before the layout and dialogs are set up, so the setting is in place before the
        // rest of onCreate runs.
        FlurryAgent.setCaptureUncaughtExceptions(true);

        setContentView(R.layout.act_main_menu);

        // compass button
        ImageButton cb = (ImageButton) findViewById(R.id.intro_compass_button);
        cb.setOnClickListener(new CompassButtonListener(this));

        // details button
        ImageButton ib = (ImageButton) findViewById(R.id.intro_info_button);
        ib.setOnClickListener(new DetailsButtonListener(this));

        // about button
        ImageButton ab = (ImageButton) findViewById(R.id.intro_about_button);
        ab.setOnClickListener(new AboutButtonListener(this));

        // upgrade button
        ImageButton ub = (ImageButton) findViewById(R.id.intro_upgrade_button);
        ub.setOnClickListener(new UpgradeButtonListener(this));

        // calibration button
        ImageButton cabub = (ImageButton) findViewById(R.id.intro_calibration_button);
        // The calibration button may be absent from this layout, so its listener is attached only
        // when the view is found.
        if (cabub != null) {
            cabub.setOnClickListener(new CalibrationButtonListener(this));
        }

        // The three branches are exclusive, so one launch shows at most one of licence,
        // calibration note or what's-new. On a fresh install dialog 3 appears, and its accept
        // handler (LicenceAcceptListener) then opens dialog 2 itself if calibration_seen is still
        // false.
        if (!PreferenceStore.getBoolean(this, "eula_accepted", false)) {
            // licence not accepted yet: turn on the sun renderers, then show the licence
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("display_sun", true).commit();
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("display_sunrise", true).commit();
            PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putBoolean("display_sun_path_projection", true).commit();
            // Run after the direct writes, as the accept and calibration handlers also do after
            // theirs.
            PreferenceStore.refresh(getBaseContext());

            // Id 3 is the licence dialog; showDialog has onCreateDialog build it on first request.
            showDialog(3);
        } else if (!PreferenceStore.getBoolean(this, "calibration_seen", false)) {
            // licence accepted but the calibration note has not been seen yet
            showDialog(2);
        } else {
            final String key = "whats_new_seen";
            final String version = getResources().getString(R.string.version_name);
            // The key joins the prefix, an underscore and the version name; version "1.2" gives
            // "whats_new_seen_1.2", so each new version name makes the dialog due again.
            if (!PreferenceStore.getBoolean(this, key + "_" + version, false)) {
                Help.showWhatsNewDialog(this);
            }
        }

        adView = (AdView)this.findViewById(R.id.adViewHolder);
        // Ads are requested only when the view exists and the device runs Gingerbread or later.
        if (adView != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            // The emulator is registered as a test device, so runs on it receive test ads.
            AdRequest request = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            adView.loadAd(request);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than 2 or 3, and that null is returned.
        AlertDialog dialog = null;
        switch (id) {
            case 2:
                // Not cancelable, so the note closes only through Calibrate
                // (CalibrationNoteCalibrateListener) or Understood
                // (CalibrationNoteUnderstoodListener), and both store calibration_seen; the message
                // is a raw text resource parsed as HTML.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_calibration).setMessage(Html.fromHtml(ResourceReader.readText(this, R.raw.compass_cal_note)))
                        .setCancelable(false).setPositiveButton(R.string.dialog_button_calibrate, new CalibrationNoteCalibrateListener(this))
                        .setNegativeButton(R.string.dialog_button_understood, new CalibrationNoteUnderstoodListener(this)).create();

                dialogs.add(dialog);
                break;
            case 3:

                // Accepting goes to LicenceAcceptListener; refusing (LicenceRefuseListener) and
                // cancelling with back (LicenceCancelListener) both finish the activity, so the
                // menu stays unusable until the licence is accepted.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_license)
                                .setMessage(ResourceReader.readText(this, "eula"))
                        .setCancelable(true)
                        .setOnCancelListener(new LicenceCancelListener(this))
                        .setNegativeButton(R.string.dialog_button_refuse, new LicenceRefuseListener(this))
                        .setPositiveButton(R.string.dialog_button_accept, new LicenceAcceptListener(this)).create();
                dialogs.add(dialog);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    protected void onDestroy() {
        // The ad is released before dialogs are dismissed and before super.onDestroy.
        if (adView != null) adView.destroy();

        // dismiss dialogs that are still showing
        for (Dialog d : dialogs) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched ids do nothing, yet the method still returns true, reporting every item as
        // handled.
        switch (item.getItemId()) {
            case R.id.menu_about:
                Intent hi = new Intent(this, Help.class);
                startActivity(hi);
                break;
            case R.id.menu_more_apps:
                FlurryAgent.onEvent("Action_More_Apps");
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The market address comes from a string resource; the view intent leaves the
                // choice of handling app to the system.
                i.setData(Uri.parse(getResources().getString(R.string.link_market_more)));
                startActivity(i);
                break;
            case R.id.menu_preferences:
                Intent pi = new Intent(this, Preferences.class);
                startActivity(pi);
                break;
            case R.id.menu_compass_calibration:
                Intent coi = new Intent(this, CompassCalibration.class);
                startActivity(coi);
                break;
            case R.id.menu_whats_new:
                Help.showWhatsNewDialog(this);
                break;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, bracketing the
        // foreground period.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) adView.resume();

        // A page view is counted on every resume, including a return from a screen launched here.
        FlurryAgent.onPageView();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session opens in onStart and closes in onStop, so the event below is always logged
        // inside an open session.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
        FlurryAgent.onEvent("Activity_Main_Menu");
    }

    @Override
	protected void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(this);
	}

    /*
     * Click handler for the compass button on the main menu; it starts the Compass3D activity, with
     * the menu as the launching activity.
     */
    static final class CompassButtonListener implements View.OnClickListener {

        final MainMenu menu;

        CompassButtonListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(View v) {
            Intent i = new Intent(menu.getBaseContext(), Compass3D.class);
            menu.startActivity(i);
        }
    }

    /*
     * Accept button of the licence dialog; it stores the acceptance, marks the current version's
     * what's-new as seen, then chains to the calibration note when that is still unseen.
     */
    static final class LicenceAcceptListener implements android.content.DialogInterface.OnClickListener {

        final MainMenu menu;

        LicenceAcceptListener(MainMenu menu) {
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

    /*
     * Click handler for the details button on the main menu; it starts the Details activity, with the
     * menu as the launching activity.
     */
    static final class DetailsButtonListener implements View.OnClickListener {

        final MainMenu menu;

        DetailsButtonListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(View v) {
            Intent i = new Intent(menu.getBaseContext(), Details.class);
            menu.startActivity(i);
        }
    }

    /*
     * Click handler for the about button on the main menu; it starts the Help activity, with the menu
     * as the launching activity.
     */
    static final class AboutButtonListener implements View.OnClickListener {

        final MainMenu menu;

        AboutButtonListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(View v) {
            Intent i = new Intent(menu.getBaseContext(), Help.class);
            menu.startActivity(i);
        }
    }

    /*
     * Upgrade button handler on the main menu: it logs an analytics event, then starts a view intent
     * on the full-version market link read from resources.
     */
    static final class UpgradeButtonListener implements View.OnClickListener {

        final MainMenu menu;

        UpgradeButtonListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(View v) {
            FlurryAgent.onEvent("Action_Upgrade_Main");
            Intent market_intent = new Intent(Intent.ACTION_VIEW);
            market_intent.setData(Uri.parse(menu.getResources().getString(R.string.link_market_full)));
            menu.startActivity(market_intent);
        }
    }

    /*
     * Click handler for the optional calibration button on the main menu; it starts the
     * CompassCalibration activity, with the menu launching it.
     */
    static final class CalibrationButtonListener implements View.OnClickListener {

        final MainMenu menu;

        CalibrationButtonListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(View v) {
            Intent i = new Intent(menu.getBaseContext(), CompassCalibration.class);
            menu.startActivity(i);
        }
    }

    /*
     * Calibrate button of the calibration note: it dismisses the note, stores calibration_seen so
     * later launches skip the note, refreshes PreferenceStore, then starts the CompassCalibration
     * activity.
     */
    static final class CalibrationNoteCalibrateListener implements android.content.DialogInterface.OnClickListener {

        final MainMenu menu;

        CalibrationNoteCalibrateListener(MainMenu menu) {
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

    /*
     * Understood button of the calibration note: it dismisses the note and stores calibration_seen, so
     * later launches move on to the what's-new check instead.
     */
    static final class CalibrationNoteUnderstoodListener implements android.content.DialogInterface.OnClickListener {

        final MainMenu menu;

        CalibrationNoteUnderstoodListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            PreferenceManager.getDefaultSharedPreferences(menu.getBaseContext()).edit().putBoolean("calibration_seen", true).commit();
            PreferenceStore.refresh(menu.getBaseContext());
        }
    }

    /*
     * Cancel handler of the licence dialog, reached with back; it finishes the main menu exactly as
     * refusing does.
     */
    static final class LicenceCancelListener implements android.content.DialogInterface.OnCancelListener {

        final MainMenu menu;

        LicenceCancelListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onCancel(DialogInterface dialog) {
            // refuse
            menu.finish();
        }
    }

    /*
     * Refuse button of the licence dialog; it finishes the main menu without storing any acceptance,
     * so the licence appears again next launch.
     */
    static final class LicenceRefuseListener implements android.content.DialogInterface.OnClickListener {

        final MainMenu menu;

        LicenceRefuseListener(MainMenu menu) {
            this.menu = menu;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // refuse
            menu.finish();
        }
    }

}
