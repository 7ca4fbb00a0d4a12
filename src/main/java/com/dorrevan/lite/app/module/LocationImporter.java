package com.dorrevan.lite.app.module;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import logging.Logger;

import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.AnalyticsTracker;
import com.dorrevan.lite.app.util.IntentImportHelper;

/**
 * Handle import of locations from KML and KMZ files. This class checks for, and if necessary
 * requests, the WRITE_EXTERNAL_STORAGE permission before importing the file referenced by a launch
 * intent of type {@link Intent#ACTION_VIEW}.
 *
 * If the permission has already been granted, the file is imported immediately. Otherwise, the permission is
 * requested. If the permission was granted, the file is imported. If it was denied, a dialog is shown with
 * options to close the activity or to open the app settings, see {@link #showPermissionDeniedDialog()}.
 * Once denied, later checks show that dialog instead of requesting the permission again.
 */

public class LocationImporter extends AppCompatActivity
{
    /**
     * Request code matched in onRequestPermissionsResult; any other code is ignored there.
     */
    public static final int REQUEST_WRITE_STORAGE = 78;
    /**
     * Static, so a denial persists across instances of this activity for the life of the process.
     * It is never reset, so after one denial the permission is not requested again until the
     * process restarts.
     */
    public static boolean permissionDenied = false;

    /**
     * Import the KML / KMZ file referenced in {@link Intent#getData()} from {@code intent}. If the MIME
     * type of the intent is {@code "application/vnd.google-earth.kmz"}, the import is initiated using
     * {@link IntentImportHelper#importKmz}. For any other MIME types, the
     * call is delegated to {@link IntentImportHelper#importKml}.
     * In both cases, a {@link Runnable} is provided, which executes {@link #finish()}.
     * <p>
     *     In case the {@code intent} is not a launch action for {@link Intent#ACTION_VIEW} no operation
     *     will be performed.
     * </p>
     */

    private void importFromIntent(Intent intent)
    {
        // KMZ is recognised only by this exact MIME type; every other type with ACTION_VIEW,
        // including a null type, goes to the KML path.
        if(Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.google-earth.kmz".equals(intent.getType()))
        {
            AnalyticsTracker.logEvent("Action_Location_Import");
            // log
            Logger.log("LocationImporter.handleImportKML(): kmz: " + intent.getData() + " type: " + intent.getType());
            IntentImportHelper.importKmz(this, intent, new Runnable()
            {
                @Override
                public void run()
                {
                    // The activity closes once the import reports completion through this
                    // callback.
                    finish();
                }
            });
        }
        else
        {
            // Intents with any other action are ignored, and the activity stays open.
            if(Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                Logger.log("LocationImporter.handleImportKML(): kml / others" + intent.getData() + " type: " + intent.getType());
                AnalyticsTracker.logEvent("Action_Location_Import");
                IntentImportHelper.importKml(this, intent, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Call {@link #importFromIntent(Intent)} to import KML / KMZ location from {@code intent}.
     */

    private void importLocations(Intent intent)
    {
        // log
        Logger.log("LocationImporter.importLocations():" + this.getIntent().getAction() + " type: " + this.getIntent().getType());
        importFromIntent(intent);
        // the intent is handled: a later resume or permission result must not import it again
        setIntent(new Intent());
    }

    /**
     * Check whether the app already has the WRITE_EXTERNAL_STORAGE permission, and import the KML /
     * KMZ file immediately, if the permission has already been granted.
     *
     * Otherwise, this method calls {@link #requestWriteExternalStoragePermission()} to initiate a permission
     * request, unless the permission has been denied before. In that case, a dialog with the reference to
     * the app's setting activity is displayed using {@link #showPermissionDeniedDialog()}, which allows the
     * user to re-enable the permission as deemed necessary.
     * @param intent {@link Intent} to import from, passed by {@link #onResume()} or {@link #onNewIntent(Intent)}.
     */

    private void checkPermissionAndImport(Intent intent)
    {
        // log
        Logger.log("LocationImporter.launchLocationListWithPermissionCheck(): ");

        // Permission has already been granted
        boolean writeExternalStoragePermissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(writeExternalStoragePermissionGranted)
        {
            Logger.log("WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");
            importLocations(intent);
        }
        else if(permissionDenied)
        {
            // Shown instead of a new request, since a denied request is not repeated.
            showPermissionDeniedDialog();
        }
        else
        {
            // Permission has not been granted yet. Request it directly.
            requestWriteExternalStoragePermission();
        }
    }

    /**
     * Request the WRITE_EXTERNAL_STORAGE permission.
     * <p>The request will prompt the user for a dialog and the result is delivered to
     * {@link #onRequestPermissionsResult(int, String[], int[])}.</p>
     */

    private void requestWriteExternalStoragePermission()
    {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // A rationale would apply here; the permission is requested the same way.
            Logger.log("requestWriteExternalStoragePermission(): Displaying write external storage rationale to provide additional context.");
            // Both branches make the same request; the rationale check only changes the log
            // message.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
        }
        else
        {
        // Request the permission
        Logger.log("requestWriteExternalStoragePermission(): Requesting write external storage permission directly");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);

        }
    }

    /**
     * Display alert notifying the user about the previous denial of the WRITE_EXTERNAL_STORAGE
     * permission, displaying options to permanently re-enable the permission.
     */

    private void showPermissionDeniedDialog()
    {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // OK dismisses the dialog and closes the activity without importing.
                        dialog.cancel();
                        finish();
                    }
                })
                // negative button to open settings
                .setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // open settings
                        ActivityLocationSettings.openAppSettings(LocationImporter.this);
                        // The activity finishes after opening settings, so returning from settings
                        // does not resume it and import must be started again.
                        finish();
                    }
                })
                .setMessage(R.string.error_no_write_permission)
                .create();
        dialog.show();
    }

    /**
     * Handle incoming intent, passed in if this activity was already running at the time a KML file
     * was selected from e.g. an external file explorer.
     */

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Logger.log("LocationImporter.onNewIntent(): ");
        // onResume, which follows, checks the permission and imports the new intent
        setIntent(intent);
    }

    /**
     * Callback for the result from requesting permissions. This method is invoked for every call on
     * {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     *
     * @param requestCode The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *     which is either {@link PackageManager#PERMISSION_GRANTED}
     *     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     *
     * @see ActivityCompat#requestPermissions(android.app.Activity, String[], int)
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        Logger.log("LocationImporter.onRequestPermissionsResult: called.. requestCode: " + requestCode);
        // Make sure it's our original WRITE_EXTERNAL_STORAGE request
        if (requestCode == REQUEST_WRITE_STORAGE)
        {
            Logger.log("LocationImporter.onRequestPermissionResult(): Received response for WRITE EXTERNAL STORAGE permission request.");
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                importLocations(getIntent());
                Logger.log("LocationImporter.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission has now been granted. Showing preview.");
            }
            else
            {
                Logger.log("LocationImporter.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission was NOT granted.");
                // set permission denied to true, to show alert on later checks with option to open settings
                permissionDenied = true;
                showPermissionDeniedDialog();
                // the dialog is shown for this intent: the resume that follows shows no second one
                setIntent(new Intent());
            }

        }
    }

    /**
     * Check the permission and import from the intent the activity was launched with.
     */

    @Override
    protected void onResume()
    {
        super.onResume();
        // log
        Logger.log("LocationImporter.onResume(): ");
        // Only an intent not yet handled is checked: the resume after the system permission
        // dialog follows the result, which has already imported or shown the denial.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()))
        {
            checkPermissionAndImport(getIntent());
        }
    }

    // lifecycle
    @Override
    protected void onStart()
    {
        super.onStart();
        Logger.log("LocationImporter.onStart()");
        // do analytics for this activity
        AnalyticsTracker.startSession(this);
    }
    @Override
    protected void onStop()
    {
        super.onStop();
        Logger.log("LocationImporter.onStop()");
        // do analytics for this activity
        AnalyticsTracker.endSession(this);
    }


}
