/*
 * Imports locations from a KML or KMZ file that the activity is opened with. Each onResume passes
 * the current intent to KmlHelper, which calls back to finish the activity once the import is
 * done. A new intent that arrives while the activity is running replaces the current one and is
 * imported on the next resume. After handling, the intent is swapped for an empty one.
 */
package com.dorrevan.app.module;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrevan.app.util.KmlHelper;

import logging.Logger;

public class LocationImporter extends AppCompatActivity {
    /**
     * Forwards straight to importLocations; the log lines are its only other effect.
     */
    private void launchWithPermissionCheck(Intent intent) {
        Logger.log("LocationImporter.launchLocationListWithPermissionCheck(): ");
        Logger.log("WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");
        importLocations(intent);
    }


    private void handleImportKML(Intent intent) {
        // The KMZ MIME type goes to the KMZ importer, and any other VIEW intent goes to the
        // general importer. An intent without the VIEW action, such as the empty one
        // importLocations leaves behind, matches neither branch and does nothing.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && "application/vnd.google-earth.kmz".equals(intent.getType())) {
            // handed a KMZ file
            Logger.log("LocationImporter.handleImportKML(): kmz: " + intent.getData() + " type: " + intent.getType());

            KmlHelper.importKmzFromIntent(LocationImporter.this, intent, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
        else if(Intent.ACTION_VIEW.equals(intent.getAction())){
            Logger.log("LocationImporter.handleImportKML(): kml / others" + intent.getData() + " type: " + intent.getType());
            KmlHelper.importFromIntent(this, intent, new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        }
    }

    private void importLocations(Intent intent) {
        Logger.log("LocationImporter.importLocations():" + getIntent().getAction()  + " type: " + getIntent().getType());
        handleImportKML(intent);
        // the intent is handled: a later resume must not import the same file again
        setIntent(new Intent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.log("LocationImporter.onNewIntent(): ");
        // onResume, which follows, imports the new intent
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("LocationImporter.onResume(): ");
        launchWithPermissionCheck(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("LocationImporter.onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("LocationImporter.onStop()");
    }
}
