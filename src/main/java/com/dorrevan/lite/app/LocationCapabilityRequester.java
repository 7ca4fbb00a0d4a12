/*
 * Makes sure fine-location permission is granted and location is enabled before refreshing
 * home-screen widgets, then finishes. Each `onResume` decides the next step. With permission and
 * location on, it schedules a refresh of the widget named in the launch extras, refreshes all
 * widgets and closes. With location off, it offers device location settings. Without permission,
 * it either requests it or, after a refusal, offers the app settings. The refusal reaches
 * `onResume` through the static `permissionDenied` flag, which `onRequestPermissionsResult` sets
 * before the activity resumes again.
 */
package com.dorrevan.lite.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.format.Time;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.LocationAvailability;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.widget.WidgetUpdateHelper;
import dialog.AlertDialogBuilder;
import logging.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class LocationCapabilityRequester extends AppCompatActivity {
    /**
     * Passed with the permission request and checked in `onRequestPermissionsResult` to pick out
     * this request's answer.
     */
    public static final int REQUEST_FINE_LOCATION = 54;
    /**
     * Static, so it outlives a single activity instance; it is cleared once the refusal dialog has
     * been shown.
     */
    private static boolean permissionDenied = false;
    
    /**
     * Both branches send the same request; only the log line differs.
     */
    private void requestFineLocationPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {

            Logger.log("requestFineLocationPermission(): Displaying ACCESS FINE LOCATION rationale to provide additional context.");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
        }
        else {

            Logger.log("requestFineLocationPermission(): Requesting ACCESS FINE LOCATION permission directly");

            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        Logger.log("LocationCapabilityRequester.onRequestPermissionsResult: called.. requestCode: " + requestCode);

        if (requestCode == REQUEST_FINE_LOCATION) {

            Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): Received response for ACCESS FINE LOCATION permission request.");

            // An empty result array, as given when the request is interrupted, counts as a refusal
            // here.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): ACCESS FINE LOCATION permission has now been granted.");
            } else {

                Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): ACCESS FINE LOCATION permission was NOT granted.");
                permissionDenied = true;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ensure we have permission to access location before requesting a widget update.
        //
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Logger.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION permission has already been granted.");

            if (LocationAvailability.isLocationEnabled(this)) {
                Logger.log("LocationCapabilityRequester.onResume(): location possible, requesting widget update.");
                Intent i = getIntent();

                // A single widget is refreshed only when the activity was launched with an
                // app-widget ID extra.
                if (i.getExtras() != null && i.getExtras().containsKey( AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                    PendingIntent intent = WidgetUpdateHelper.getModeSelectNoRestoreIntent(this, i.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID));
                    scheduleWidgetUpdate(intent, 500);
                }

                WidgetUpdateHelper.scheduleRefreshAll(this, 1);
                finish();
            } else {
                Logger.log("LocationCapabilityRequester.onResume(): location NOT possible, showing error dialog.");
                // TODO: GIVE GENERIC LOCATION ERROR DIALOG HERE
                AlertDialogBuilder builder = new AlertDialogBuilder(this)
                    .setMessage(R.string.dialog_err_no_location_sources_widget)
                    .setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int w) {
                            dialog.cancel();
                            LocationCapabilityRequester.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int w) {
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(gpsOptionsIntent);
                            // Opening settings also schedules a refresh for all widgets, so they
                            // can update once the user returns with location enabled.
                            WidgetUpdateHelper.scheduleRefreshAll(LocationCapabilityRequester.this, 30);
                            finish();
                        }
                    });

                builder.create().show();
            }
        } else {

            if (permissionDenied) {

                Logger.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION permission denied.");

                // Cleared before the dialog so the next resume asks for permission again instead
                // of repeating this dialog.
                permissionDenied = false;

                AlertDialogBuilder builder = new AlertDialogBuilder(this)
                        .setMessage(R.string.error_no_location_permission)
                        .setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int w) {

                                dialog.cancel();
                                LocationCapabilityRequester.this.finish();
                            }
                        })
                        .setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int w) {
                                ActivityLocationSettings.openAppSettings(LocationCapabilityRequester.this);
                                finish();
                            }
                        });

                builder.create().show();

            } else {

                Logger.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION being requested.");

                requestFineLocationPermission();
            }
        }
    }

    /**
     * Sets a one-shot alarm at now plus the delay. For example, with a delay of 500 and a current
     * time of T ms, the intent fires at T+500. The `RTC` type uses wall-clock time and does not
     * wake a sleeping device.
     */
    public void scheduleWidgetUpdate(PendingIntent intent, int delayMilliSeconds) {
        Calendar calendar = Calendar.getInstance( TimeZone.getTimeZone(Time.getCurrentTimezone()) );

        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        // `toMillis` yields an absolute epoch time, so the calendar's zone does not shift the
        // alarm moment.
        calendar.setTimeInMillis( now.toMillis(false) );

        calendar.add(Calendar.MILLISECOND, delayMilliSeconds);

        long timeOfAlarm = calendar.getTimeInMillis();

        Logger.log("LocationCapabilityRequester.requestWidgetUpdate(): Widget update Alarm set for: " + calendar.getTime());

        AlarmManager alarmManager = (AlarmManager) this.getSystemService(this.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, timeOfAlarm, intent);
    }
}
