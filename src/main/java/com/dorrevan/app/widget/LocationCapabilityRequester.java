/*
 * An activity that makes sure a widget can get a location: each time it resumes, it checks the
 * location permission and whether location is switched on. Depending on the result, it requests
 * the permission, explains a refusal, or schedules widget refreshes and closes. The static
 * requestLocationPermissions picks the permission to ask for and either asks the system or shows a
 * dialog pointing to the app settings. The system's answer arrives in onRequestPermissionsResult,
 * which only records a refusal in the static permissionDenied flag. The next onResume reads and
 * clears that flag, so the refusal dialog appears once per recorded refusal.
 */
package com.dorrevan.app.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Time;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.LocationAvailability;
import com.pririlix.sunsurveyorlite.R;

import java.util.Calendar;
import java.util.TimeZone;

import dialog.AlertDialogBuilder;
import logging.Logger;

public class LocationCapabilityRequester extends AppCompatActivity {
    /**
     * Static so that a refusal recorded by the permission callback is still visible to the
     * following onResume. It lives as long as the process, not as long as one instance.
     */
    private static boolean permissionDenied = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; results
     * carrying any other code are ignored there.
     */
    public static final int LOCATION_PERMISSION_REQUEST = 54;

    @SuppressLint("NewApi")
    public static void requestLocationPermissions(final AppCompatActivity activity) {
        // From Android 11 (API R) the request asks only for background location; on older versions
        // it asks only for fine location. The getBackgroundPermissionOptionLabel call below is
        // reached only on the API R branch.
        boolean requiresBackgroundPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        String requiredLocationPermission = requiresBackgroundPermission ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
        String[] locationPermissions = new String[]{requiredLocationPermission};

        // True when the user has refused this permission before without blocking further prompts;
        // this decides between an explanation and a direct request.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, requiredLocationPermission);

        if (showRationale) {
            if (requiresBackgroundPermission) {
                Logger.log("LocationCapabilityRequester.requestLocationPermissions(): Needs background permission, showing dialog");

                // The mode label and the settings-option label fill the message's format
                // arguments, in order, together with the no-permission text and the settings
                // title.
                String modeStr = activity.getString(R.string.automatic) + " / " + activity.getString(R.string.dialog_location_source_current_gps);

                String backgroundPermissionOptionLabel = activity.getPackageManager().getBackgroundPermissionOptionLabel().toString();
                String errorMessage = activity.getString(R.string.notice_widget_no_background_permission, activity.getString(R.string.error_no_location_permission), backgroundPermissionOptionLabel, modeStr, activity.getString(R.string.activity_settings_name));

                // Neither button requests the permission again: OK only closes the dialog, while
                // the settings button opens this app's settings page and clears the refusal flag.
                // Back and outside touches cannot dismiss the dialog.
                Dialog errorDialog = new AlertDialogBuilder(activity)
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                        })
                        .setNegativeButton(R.string.activity_settings_name, (dialogInterface, i) -> {
                            ActivityLocationSettings.openAppSettings(activity);

                            LocationCapabilityRequester.permissionDenied = false;
                        }).create();
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();
            }else {
                Logger.log("LocationCapabilityRequester.requestLocationPermissions(): " +
                        "Displaying ACCESS FINE LOCATION rationale to provide additional context.");
                // Before Android 11, the rationale case asks the system directly, the same as the
                // branch without a rationale.
                ActivityCompat.requestPermissions(activity, locationPermissions, LOCATION_PERMISSION_REQUEST);
            }
        }

        else {
            Logger.log("LocationCapabilityRequester.requestLocationPermissions(): " +
                    "Requesting ACCESS FINE LOCATION permission directly");
            ActivityCompat.requestPermissions(activity,
                    locationPermissions,
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    public void scheduleWidgetUpdate(PendingIntent pendingIntent, int delayMilliseconds){
        // The current time is taken through Time in the current zone and moved into a Calendar.
        // Adding the delay gives an absolute wall-clock time, so millisUntilUpdate holds a
        // timestamp, not a duration. For example, a delay of 500 yields now plus half a second.
        final Calendar updateTime = Calendar.getInstance(TimeZone.getTimeZone(Time.getCurrentTimezone()));
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        updateTime.setTimeInMillis(now.toMillis(false));

        updateTime.add(Calendar.MILLISECOND, delayMilliseconds);

        long millisUntilUpdate = updateTime.getTimeInMillis();

        Logger.log("LocationCapabilityRequester.requestWidgetUpdate(): Widget update Alarm set for: " + updateTime.getTime());

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // An RTC alarm does not wake a sleeping device, and set is inexact on current platforms,
        // so the update can arrive later than the requested time.
        alarmManager.set(AlarmManager.RTC, millisUntilUpdate, pendingIntent);
    }



    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Logger.log("LocationCapabilityRequester.onRequestPermissionsResult: called.. requestCode: " + requestCode);

        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): " +
                    "Received response for ACCESS FINE LOCATION permission request.");

            // A single granted entry is enough to count as granted. An empty grantResults leaves
            // the loop idle, and the request is then treated as refused.
            boolean permissionGranted = false;
            for (int i=0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): granted: "
                                + permissions[i]);
                    permissionGranted = true;
                }
            }

            if (permissionGranted) {
                Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): " +
                        "ACCESS FINE LOCATION permission has now been granted.");
            } else {
                Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): " +
                        "ACCESS FINE LOCATION permission was NOT granted.");

                // Only records the refusal; onResume shows the dialog when the activity comes back
                // to the foreground.
                permissionDenied = true;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Before Android 11, either coarse or fine location is accepted as enough.
        boolean coarsePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean finePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        boolean permissionGranted = coarsePermissionCheck || finePermissionCheck;

        // On Android 11+ only the background permission counts
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }

        if (!permissionGranted) {
            // The flag is cleared before the dialog is built, so the dialog appears once per
            // recorded refusal. Both buttons finish the activity.
            if(permissionDenied) {
                Logger.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION permission denied.");
                permissionDenied = false;

                Dialog errorDialog = new AlertDialogBuilder(this)
                        .setMessage(R.string.error_no_location_permission)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            dialogInterface.cancel();
                            finish();
                        })
                        .setNegativeButton(R.string.activity_settings_name, (dialogInterface, i) -> {
                            ActivityLocationSettings.openAppSettings(LocationCapabilityRequester.this);
                            finish();
                        }).create();
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();
            } else {
                Logger.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION being requested.");
                // Passing this activity routes the system's answer back to its own
                // onRequestPermissionsResult.
                requestLocationPermissions(this);
            }
        } else {
            Logger.log("LocationCapabilityRequester.onResume(): ACCESS_FINE_LOCATION permission has already been granted.");

            // Permission alone is not enough: location must also be switched on before any widget
            // update is scheduled.
            boolean locationPossible = LocationAvailability.isLocationEnabled(this);

            if (locationPossible) {
                Logger.log("LocationCapabilityRequester.onResume(): location possible, requesting widget update.");

                Intent intent = getIntent();
                // Only a launch that carries a widget id gets the targeted mode-select update, set
                // half a second ahead through scheduleWidgetUpdate. The refresh of all widgets
                // runs in either case before the activity closes.
                if (intent.getExtras() != null && intent.getExtras().containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                    int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                    PendingIntent modeSelectPendingIntent = WidgetUpdateHelper.getModeSelectNoRestoreIntent(this, appWidgetId);
                    scheduleWidgetUpdate(modeSelectPendingIntent, 500);
                }
                WidgetUpdateHelper.scheduleRefreshAll(this, 1);
                finish();
            } else {
                Logger.log("LocationCapabilityRequester.onResume(): location NOT possible, showing error dialog.");

                Dialog errorDialog = new AlertDialogBuilder(this)
                        .setMessage(R.string.dialog_err_no_location_sources_widget)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            dialogInterface.cancel();

                            finish();
                        })
                        .setNegativeButton(R.string.activity_settings_name, (dialogInterface, i) -> {
                            // Opens the system location-source settings, calls scheduleRefreshAll
                            // with 30 rather than the 1 used on the enabled path, and then closes.
                            // Nothing here waits for the user to return from settings.
                            Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(locationSettingsIntent);
                            WidgetUpdateHelper.scheduleRefreshAll(LocationCapabilityRequester.this, 30);
                            finish();
                        }).create();
                errorDialog.setCanceledOnTouchOutside(false);
                errorDialog.show();
            }
        }
    }
}
