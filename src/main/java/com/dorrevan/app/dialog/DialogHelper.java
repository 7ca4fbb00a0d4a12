/*
 * Builds and shows the app's alert dialogs: error notices, sharing, KML import results, location
 * search, save, info and manual entry, date and time, object height, elevation and map type. Most
 * entry dialogs record the activity's system UI visibility before opening. They then show through
 * showDialog so the dialog inherits those flags, and on dismissal post a one-second delayed
 * restore of the recorded value. Validating dialogs register a null positive listener when built
 * and attach the real one to the button after showing, so bad input keeps the dialog open. Results
 * leave through EventBus events, TimeTickNotifier, a listener callback, shared preferences or
 * LocationPersistenceService, never through return values.
 */
package com.dorrevan.app.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.text.format.Time;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.ekito.simpleKML.Serializer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.services.LocationPersistenceService;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.AppFiles;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.app.services.UpdateNotifier;
import com.dorrevan.app.util.KmlHelper;
import com.dorrevan.app.util.SunMoonReport;
import com.dorrevan.app.view.DateTimePicker;
import com.dorrevan.lite.app.module.InfoPaneFragment;
import com.dorrevan.lite.app.module.mapv2.MapViewFragment;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import dialog.AlertDialogBuilder;
import logging.Logger;
import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;

/**
 * Consolidation point for displaying dialogs.
 *
 * Static helpers navigate common dialog use cases and manipulate display contents based on
 * parameters.
 */
public class DialogHelper {
    /**
     * Offers OK to close, or a second button that opens the app's settings screen through
     * ActivityLocationSettings. The dialog is shown directly rather than through showDialog, so it
     * does not copy the activity's system UI flags.
     */
    public static void showWritePermissionError(final Activity activity) {
        new AlertDialogBuilder(activity)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            dialog.cancel();
                        }
                )
                .setNegativeButton(R.string.activity_settings_name,
                        (dialog, id) -> {
                            ActivityLocationSettings.openAppSettings(activity);
                        }
                )
                .setMessage(R.string.error_no_write_permission)
                .create().show();
    }


    /**
     * Lets the user choose which report sections to include, then shares the text report, the
     * screenshot if one was given and a generated KML file for the model location through the
     * system chooser. The OK handler is attached after showing, which also means this handler must
     * dismiss the dialog itself before starting the share.
     */
    public static void showSendDetails(final Activity activity, final File screenShotFile) {
        // One flag per entry of send_details_choices, all starting checked. The multi-choice
        // listener writes by index and SunMoonReport.buildReport reads the same array, so its
        // length has to cover every entry in that list.
        final boolean[] checked = {true, true, true};

        AlertDialog dlg = new AlertDialogBuilder(activity)
                .setTitle(activity.getResources().getString(R.string.menu_choice_data))
                .setMultiChoiceItems(R.array.send_details_choices, checked,
                        (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> {
                            dialog.dismiss();
                        }
                )
                .setPositiveButton(android.R.string.ok, null).create();

        showDialog(activity, dlg);

        // Must follow showDialog, because getButton returns null until the dialog has been shown.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.details_send_subject));
                // The report is built at click time, so it reflects the boxes as last toggled
                // rather than their starting state.
                sendIntent.putExtra(Intent.EXTRA_TEXT, SunMoonReport.buildReport(activity, checked));

                ArrayList<Uri> bundle = new ArrayList<Uri>();

                // Both attachments use this authority; it has to match a FileProvider declared for
                // the app, or getUriForFile throws.
                String authority = activity.getApplicationContext().getPackageName() + ".fileprovider";


                // Attach image, if found
                if (screenShotFile != null) {
                    bundle.add(FileProvider.getUriForFile(activity, authority, screenShotFile));
                }

                // Attach KML
                try {
                    // Any failure while creating or writing the KML is caught and printed, and the
                    // share goes ahead with only the text and any screenshot.
                    File f = AppFiles.getCacheFile(activity, AppFiles.createTimestampedName(".kml"));
                    Serializer serializer = new Serializer();
                    // The File returned by write replaces f, and that returned file is the one
                    // exposed through the provider.
                    f = serializer.write(KmlHelper.buildKmlForLocation(activity, SunMoonDataModel.getSharedInstance().getLocation()), f);
                    bundle.add(FileProvider.getUriForFile(activity, authority, f));
                }catch (Exception e) {
                    e.printStackTrace();
                }

                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bundle);

                sendIntent.setType("text/plain");
                // The read-grant flag lets the chosen app open the content URIs placed in
                // EXTRA_STREAM.
                sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                activity.startActivity(Intent.createChooser(sendIntent, activity.getResources().getString(R.string.dialog_title_send)));
            }
        });
    }


    /**
     * Same layout as showWritePermissionError, for the screenshot permission. onClose runs only
     * when OK is pressed, not when the settings button is used or the dialog is cancelled with
     * back or an outside touch.
     */
    public static void showScreenshotPermission(final Context ctx, final Runnable onClose) {
        new AlertDialogBuilder(ctx)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            dialog.cancel();
                            if (onClose != null) {
                                onClose.run();
                            }
                        }
                )
                .setNegativeButton(R.string.activity_settings_name,
                        (dialog, id) -> {
                            ActivityLocationSettings.openAppSettings(ctx);
                        }
                )
                .setMessage(R.string.error_screenshot_permission)
                .create().show();
    }


    /**
     * Reports how many items were imported; imported fills the format placeholder of
     * dialog_import_kml_success, so 3 yields the message with 3 in it. Back and outside touches
     * are disabled, so OK is the only button out, and onClose (when non-null) runs after it.
     */
    public static void showImportKmlSuccess(Context ctx, int imported, final Runnable onClose) {
        Dialog dlg = new AlertDialogBuilder(ctx)
                .setTitle(R.string.dialog_import_kml_title)
                .setMessage(String.format(ctx.getResources().getString(R.string.dialog_import_kml_success), imported))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onClose != null) {
                                    onClose.run();
                                }
                            }
                        }).create();
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }


    /**
     * The builder makes this dialog non-cancelable, which also stops outside touches from closing
     * it. OK is therefore the only button that closes it, and onClose runs after that when
     * non-null.
     */
    public static void showImportKmlError(Context ctx, final Runnable onClose) {
        AlertDialog dlg = new AlertDialogBuilder(ctx)
                .setTitle(R.string.dialog_import_kml_title)
                .setMessage(R.string.error_location_open)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (onClose != null) {
                                    onClose.run();
                                }
                            }
                        }).create();
        dlg.show();
    }


    /**
     * Asks for a free-text place query and dispatches it as SEARCH_LOCATION_ACTION. An empty or
     * whitespace-only entry reveals the error view and keeps the dialog open. The activity's
     * system UI visibility is captured before opening and reapplied one second after the dialog
     * closes, whether by search or cancel.
     */
    @SuppressLint("NewApi")
    public static void showLocationSearch(Activity activity) {
        final int curUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View searchView = inflater.inflate(R.layout.dialog_location_search_material, null);


        final AlertDialog dlg = new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_location_search_title)
                .setView(searchView)
                .setPositiveButton(R.string.dialog_gen_search, null)
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                })
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Zero (SYSTEM_UI_FLAG_VISIBLE) means no flags were set, so there is
                        // nothing to restore. Otherwise the recorded value is reapplied after 1000
                        // ms on a Handler bound to the calling thread's looper.
                        if (curUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getWindow().getDecorView().setSystemUiVisibility(curUiVisibility);
                                }
                            }, 1000);
                        }
                    }
                })
                .create();

        // Prevent outside/back dismissal
        dlg.setCanceledOnTouchOutside(false);

        // Must come before the getButton call below, which returns null until the dialog is shown.
        showDialog(activity, dlg);

        // Override search button behavior to prevent close
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView errorView = (TextView) searchView.findViewById(R.id.location_search_error);
                        EditText input = (EditText) searchView.findViewById(R.id.location_search_entry);

                        // The emptiness check trims, but the dispatched query is the untrimmed
                        // text, so surrounding spaces reach the event's receivers.
                        if ("".equals(input.getText().toString().trim())) {
                            errorView.setVisibility(View.VISIBLE);
                        } else {
                            // All valid - go for it
                            dlg.dismiss();
                            EventBus.getInstance().dispatch(EventBus.EventType.SEARCH_LOCATION_ACTION, input.getText().toString());
                        }
                    }
                });
    }


    /**
     * Shows a date and time picker preset from selectedTime. OK publishes a tick only if the user
     * changed something, Now dispatches TIME_NOW with no payload, and Cancel just closes. hourPage
     * true opens the date page and false the time page.
     */
    @SuppressLint("NewApi")
    public static void showDateTimePicker(final Activity activity, final Time selectedTime, boolean hourPage) {
        final int curUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        LayoutInflater inflater = activity.getLayoutInflater();
        View dateTimeView = inflater.inflate(R.layout.dialog_date_time, null);

        final Dialog dlg = new AlertDialogBuilder(activity)
                .setView(dateTimeView)
                .setNeutralButton(R.string.dialog_gen_now, (dialog, id) -> {
                    dialog.dismiss();
                    EventBus.getInstance().dispatch(EventBus.EventType.TIME_NOW, null);
                })
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    DateTimePicker picker = (DateTimePicker) dateTimeView.findViewById(R.id.DateTimePicker);
                    // isModified is false after setup, so pressing OK without touching the picker
                    // republishes nothing.
                    if (picker.isModified()) {
                        // Building the Time in selectedTime's zone makes the picked fields a
                        // wall-clock time in that zone, and toMillis turns it into an absolute
                        // instant. Seconds are forced to 0, so picking 14:30 yields exactly
                        // 14:30:00 in that zone.
                        Time _time = new Time(selectedTime.timezone);
                        picker.commitPickersToCalendar();
                        _time.set(0, picker.getCalendarField(Calendar.MINUTE), picker.getCalendarField(Calendar.HOUR_OF_DAY), picker.getCalendarField(Calendar.DATE), picker.getCalendarField(Calendar.MONTH), picker.getCalendarField(Calendar.YEAR));
                        TimeTickNotifier.getInstance().publishTick(_time.toMillis(false));
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                })
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (curUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getWindow().getDecorView().setSystemUiVisibility(curUiVisibility);
                                }
                            }, 1000);
                        }
                    }
                })
                .create();

        // Prevent outside/back dismissal
        dlg.setCanceledOnTouchOutside(false);

        // The picker is configured only after showDialog. setModified(false) comes last so that
        // any modification flag raised by the setTime and setDate calls is cleared before the user
        // interacts.
        showDialog(activity, dlg);

        DateTimePicker picker = (DateTimePicker) dateTimeView.findViewById(R.id.DateTimePicker);
        if (!hourPage) {
            picker.showTimePage();
        } else {
            picker.showDatePage();
        }
        // Follows the device's 12- or 24-hour setting, not anything in selectedTime.
        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));
        picker.setTime(selectedTime.hour, selectedTime.minute);
        // Time.month is zero-based like Calendar.MONTH, so the month passes through unchanged here
        // and again in the OK handler.
        picker.setDate(selectedTime.year, selectedTime.month, selectedTime.monthDay);
        picker.setModified(false);

    }


    public static String getLocationName(final Activity activity) {
        Location location = SunMoonDataModel.getSharedInstance().getLocation();
        Address address = LocationBroker.getInstance().getAddress();

        String ret = "";
        if (address == null) {
            ret = InfoPaneFragment.formatCoordinates(activity, location);
        } else if (address.getLocality() != null && !"".equals(address.getLocality().trim())) {
            ret = address.getLocality();
        } else if (address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0).trim())) {
            ret = address.getAddressLine(0);
        }
        return ret;
    }


    /**
     * Saves the model's current location under a user-supplied name and notes. The name field is
     * prefilled from getLocationName. On success a snackbar confirms and UpdateNotifier is told;
     * on LocationStorageException a failure snackbar appears instead. Back and outside touches are
     * disabled, so only Save with a name or Cancel closes it.
     */
    @SuppressLint("NewApi")
    public static void showLocationSave(Activity activity) {

        final int curUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View searchView = inflater.inflate(R.layout.dialog_location_save_material, null);

        final AlertDialog dlg = new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_location_save_title)
                .setView(searchView)
                .setOnDismissListener(dialog -> {
                    if (curUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                        // LocationSaveUiRestorer reapplies the captured visibility the same way
                        // the inline runnables in the other dialogs do.
                        new Handler().postDelayed(new LocationSaveUiRestorer(activity, curUiVisibility), 1000);
                    }
                })
                .setPositiveButton(R.string.dialog_gen_save, null)
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.dismiss();
                })
                .create();

        // Prevent outside/back dismissal
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        showDialog(activity, dlg);

        // Set the default names
        SunMoonDataModel.getSharedInstance().getLocation();
        // getLocationName may return the empty string, which leaves the field blank and Save
        // rejected until the user types a name.
        String name = getLocationName(activity);

        ((EditText) searchView.findViewById(R.id.location_save_name_entry)).setText(name);

        // Override save button behavior to prevent close
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView errorView = (TextView) searchView.findViewById(R.id.location_save_error);
                        EditText nameInput = (EditText) searchView.findViewById(R.id.location_save_name_entry);
                        EditText notesInput = (EditText) searchView.findViewById(R.id.location_save_notes_entry);


                        // Unlike the search dialog, this check does not trim, so a name made only
                        // of spaces is accepted and stored.
                        if (nameInput.getText() == null || "".equals(nameInput.getText().toString())) {
                            errorView.setVisibility(View.VISIBLE);
                        } else {
                            // All valid - go for it
                            dlg.dismiss();
                            // With no model location the dialog still closes, but nothing is
                            // stored and no snackbar appears.
                            if (SunMoonDataModel.getSharedInstance().getLocation() != null) {
                                try {
                                    // add2 may throw LocationStorageException; the confirmation
                                    // and the update notice follow only when it returns normally.
                                    LocationPersistenceService.add(activity, new StoredLocation(SunMoonDataModel.getSharedInstance().getLocation(), nameInput.getText().toString(), notesInput.getText().toString()));
                                    Snackbar.make(activity.findViewById(android.R.id.content), R.string.confirmation_location_save, Snackbar.LENGTH_SHORT)
                                            .setAnchorView(R.id.time_machine_slider)
                                            .show();
                                    UpdateNotifier.getInstance().publishUpdate();
                                } catch (LocationStorageException e) {
                                    Snackbar.make(activity.findViewById(android.R.id.content), R.string.error_location_save, Snackbar.LENGTH_SHORT)
                                            .setAnchorView(R.id.time_machine_slider)
                                            .show();
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

    }


    /**
     * Shows coordinates, elevation, accuracy, magnetic declination, time zone and address for the
     * model's location, titled with getLocationName. The dialog is shown before its fields are
     * filled, and the whole body sits inside a NullPointerException catch. A null location, model
     * result or address line therefore stops the filling midway with a log line, leaving later
     * fields at their layout defaults. Save dispatches SAVE_LOCATION; the middle button opens
     * LocationSourceDialog, which needs the activity to be a FragmentActivity.
     */
    public static void showLocationInfo(Activity activity) {

        try {
            Location loc = SunMoonDataModel.getSharedInstance().getLocation();

            Address address = LocationBroker.getInstance().getAddress();

            LayoutInflater inflater = activity.getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.dialog_location_info_material, null);

            showDialog(activity, new AlertDialogBuilder(activity)
                    .setTitle(getLocationName(activity))
                    .setView(dialogView)
                    .setNegativeButton(R.string.dialog_gen_save, (dialog, id) -> {
                        dialog.dismiss();
                        EventBus.getInstance().dispatch(EventBus.EventType.SAVE_LOCATION, null);
                    })
                    .setNeutralButton(R.string.activity_locations_name, (dialog, id) -> {
                        dialog.dismiss();
                        LocationSourceDialog.newInstance()
                                .show(((FragmentActivity) activity).getSupportFragmentManager(), "LocationDialog");
                    })
                    .setPositiveButton(R.string.dialog_gen_close, (dialog, id) -> {
                        dialog.dismiss();
                    })
                    .create());

            TextView latView = (TextView) dialogView.findViewById(R.id.dialog_location_info_latitude);
            TextView lngView = (TextView) dialogView.findViewById(R.id.dialog_location_info_longitude);
            TextView altView = (TextView) dialogView.findViewById(R.id.dialog_location_info_elevation);
            TextView tzView = (TextView) dialogView.findViewById(R.id.dialog_location_info_timezone);
            TextView declinationView = (TextView) dialogView.findViewById(R.id.dialog_location_info_declination);
            TextView addressView = (TextView) dialogView.findViewById(R.id.dialog_location_info_address);
            TextView accuracyView = (TextView) dialogView.findViewById(R.id.dialog_location_info_accuracy);

            // Each coordinate appears twice: as FormatUtil's precise degrees and, in parentheses,
            // in SunMoonReport's format, with true selecting the latitude form.
            latView.setText(FormatUtil.formatDegreesPrecise(loc.getLatitude()) + " (" + SunMoonReport.formatCoordinate(loc.getLatitude(), true, activity.getResources()) + ")");
            lngView.setText(FormatUtil.formatDegreesPrecise(loc.getLongitude()) + " (" + SunMoonReport.formatCoordinate(loc.getLongitude(), false, activity.getResources()) + ")");
            // A missing altitude or accuracy shows "--" instead of the 0 that Location reports for
            // unset values.
            altView.setText(
                    (loc.hasAltitude() ? FormatUtil.formatSignedLength(loc.getAltitude(), SettingsManager.getInstance().getUnitSystem()) : "--")
            );
            accuracyView.setText(
                    (loc.hasAccuracy() ? FormatUtil.formatMeters(loc.getAccuracy()) : "--")
            );
            declinationView.setText(FormatUtil.formatSignedDegreesTwo(SunMoonDataModel.getSharedInstance().getResults().getMagneticDeclination()));

            TimeZone tz = SunMoonDataModel.getSharedInstance().getTimeZone();
            // DST is evaluated at the model's timestamp rather than the current time, so the label
            // matches the instant being viewed. getOffset at that instant already includes any
            // daylight shift, and dividing its milliseconds by 3.6E06 gives hours: 19800000 ms
            // becomes 5.5. The same dst flag picks the daylight or standard long name.
            boolean dst = tz.inDaylightTime(new Date(SunMoonDataModel.getSharedInstance().getTimestamp()));

            // Offset in milliseconds converted to hours
            tzView.setText("("
                    + FormatUtil.formatUtcOffset(tz.getOffset(SunMoonDataModel.getSharedInstance().getTimestamp()) / 3.6E06F)
                    + (dst ? " DST" : "")
                    + ") "
                    + tz.getDisplayName(dst, TimeZone.LONG, Locale.getDefault())
                    + " (" + tz.getID() + ")"
            );

            if (address != null) {
                int startLine = 0;

                if ((address.getLocality() == null || "".equals(address.getLocality().trim())) &&
                        address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0).trim())
                ) {

                    // Skip the first line as its title
                    startLine = 1;
                }

                // getMaxAddressLineIndex is -1 when there are no lines, so an empty address hides
                // the view. With startLine 1, a single-line address is hidden as well, since that
                // line is already the title.
                if (address.getMaxAddressLineIndex() >= startLine) {
                    String addrString = address.getAddressLine(startLine);

                    // The feature name is prepended only when it is not blank and not already
                    // shown. It is skipped when it equals the start line ignoring case, or when it
                    // is contained in that line case-sensitively.
                    if (address.getFeatureName() != null
                            && !"".equals(address.getFeatureName().trim())
                            && !address.getFeatureName().equalsIgnoreCase(address.getAddressLine(startLine))
                            && !addrString.contains(address.getFeatureName())
                    ) {
                        addrString = address.getFeatureName() + "\n" + addrString;
                    }

                    // Later lines are appended one per row and blank ones are skipped. A null line
                    // throws here and ends in the outer catch.
                    for (int i = startLine + 1; i < address.getMaxAddressLineIndex() + 1; ++i) {
                        if (!"".equals(address.getAddressLine(i).trim())) {
                            addrString += "\n";
                            addrString += address.getAddressLine(i);
                        }
                    }

                    addressView.setText(addrString);
                } else {
                    addressView.setVisibility(View.GONE);
                }
            } else {
                addressView.setVisibility(View.GONE);
            }

        } catch (NullPointerException e) {
            // Only NullPointerException is caught; any other exception still propagates to the
            // caller.
            Logger.log("DialogHelper.showLocationInfoDialog(): exception: " + e);
        }
    }

    /**
     * Collects a latitude, a longitude and an optional altitude typed by the user, and hands a
     * Location to listener. Validation runs in a click handler attached after showing, so empty,
     * unparseable or out-of-range input reveals the error view and keeps the dialog open. Parsing
     * uses the default locale's NumberFormat, and the altitude label and conversion follow the
     * app's unit system.
     */
    @SuppressLint({"NewApi", "StringFormatInvalid"})
    public static void showLocationEntry(final Activity activity, final OnLocationPickedListener listener) {
        final int curUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dlgLayout;

        dlgLayout = inflater.inflate(R.layout.dialog_location_entry_material, null);


        final AlertDialog dlg = new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_location_entry_title)
                .setView(dlgLayout)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (curUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getWindow().getDecorView().setSystemUiVisibility(curUiVisibility);
                                }
                            }, 1000);
                        }
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.dismiss();
                })
                .create();

        // Prevent outside/back dismissal
        dlg.setCanceledOnTouchOutside(false);

        showDialog(activity, dlg);

        // Override OK button behavior to prevent close
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText latInput = (EditText) dlgLayout.findViewById(R.id.location_entry_lat);
                        EditText lonInput = (EditText) dlgLayout.findViewById(R.id.location_entry_lon);
                        EditText altInput = (EditText) dlgLayout.findViewById(R.id.location_entry_alt);
                        TextView errorView = (TextView) dlgLayout.findViewById(R.id.location_entry_error);

                        // Check for empty values (alt is optional)
                        if ("".equals(latInput.getText().toString()) || "".equals(lonInput.getText().toString())) {
                            errorView.setVisibility(View.VISIBLE);
                        } else {
                            try {

                                NumberFormat parser = NumberFormat.getInstance();
                                // NumberFormat.parse reads the longest leading number and ignores
                                // the rest, so "12abc" parses as 12; only text with no leading
                                // number raises ParseException. The default locale decides the
                                // decimal separator, so "1,5" means one and a half in a comma
                                // locale.
                                final double lat = parser.parse(latInput.getText().toString()).doubleValue();
                                final double lon = parser.parse(lonInput.getText().toString()).doubleValue();
                                final double alt;

                                // An empty altitude field means 0. In imperial mode the typed feet
                                // are converted to meters, so 100 ft becomes about 30.48 m.
                                if (!"".equals(altInput.getText().toString())) {
                                    alt = parser.parse(altInput.getText().toString()).doubleValue() *
                                            (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.IMPERIAL ? 0.30480000376701355 : 1);
                                } else {
                                    alt = 0;
                                }

                                // The bounds are inclusive: 90 and -180 pass, while 90.5 or 181
                                // are rejected. Altitude is not range-checked.
                                if (lat > 90 || lat < -90 || lon > 180 || lon < -180) {
                                    errorView.setVisibility(View.VISIBLE);
                                    return;
                                } else {
                                    // The Location gets an empty provider name, and setAccuracy(0)
                                    // makes hasAccuracy true with a value of 0.
                                    Location loc = new Location("");
                                    loc.setLatitude(lat);
                                    loc.setLongitude(lon);
                                    loc.setAccuracy(0);
                                    loc.setAltitude(alt);
                                    errorView.setVisibility(View.GONE);

                                    // All valid - go for it
                                    dlg.dismiss();
                                    // listener may be null, in which case a valid entry is dropped
                                    // after the dialog closes.
                                    if (listener != null) {
                                        listener.onLocationPicked(loc);
                                    }
                                }
                            } catch (ParseException e) {
                                errorView.setVisibility(View.VISIBLE);
                                return;
                            }
                            // Reached only after a valid location was handed off, because both
                            // error branches return first; the dialog is already dismissed at that
                            // point.
                            dlg.dismiss();
                        }
                    }
                });


        // Set unit field hint
        TextView altText = (TextView) dlgLayout.findViewById(R.id.location_entry_alt_title);
        // The altitude title takes the unit suffix as its format argument: "m" in metric,
        // otherwise "ft".
        altText.setText(String.format(activity.getResources().getString(R.string.dialog_location_entry_alt),
                SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC ? "m" : "ft"));

        // The numeric keyboard is forced only when the Locale from m_2.e().d(0) uses '.' as its
        // decimal separator, or on API S and later when Build.MANUFACTURER lacks the checked name.
        // Otherwise the fields keep their layout input types. The allowed characters include both
        // '.' and ',' plus '-', so signed values and either separator can be typed.
        if (DecimalFormatSymbols.getInstance(LocaleListCompat.getDefault().get(0)).getDecimalSeparator() == '.' ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.MANUFACTURER.toUpperCase().contains("SAMSUNG"))) {

            EditText latText = (EditText) dlgLayout.findViewById(R.id.location_entry_lat);
            EditText lonText = (EditText) dlgLayout.findViewById(R.id.location_entry_lon);
            EditText altInputText = (EditText) dlgLayout.findViewById(R.id.location_entry_alt);

            latText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            latText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

            lonText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            lonText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

            altInputText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            altInputText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        }

        showDialog(activity, dlg);
    }

    /**
     * Edits the object height, prefilled from lastHeight formatted for the current unit system. OK
     * parses the value and converts feet to meters in imperial mode, so 6 ft becomes about 1.8288.
     * It then dispatches the value as OBJECT_HEIGHT_EDIT in an ObjectHeightValue. A parse failure
     * shows the error view and keeps the dialog open.
     */
    @SuppressLint("NewApi")
    public static void showObjectHeightEntry(final Activity activity, float lastHeight) {
        final int curUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dlgLayout;
        final AlertDialog dlg;

        dlgLayout = inflater.inflate(R.layout.dialog_object_height_entry_material, null);

        final AlertDialogBuilder builder;
        builder = new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_object_height_entry_title)
                .setView(dlgLayout)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (curUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                            new Handler().postDelayed(new ObjectHeightUiRestorer(activity, curUiVisibility), 1000);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.dismiss();
                });

        dlg = builder.create();

        // Prevent outside/back dismissal
        dlg.setCancelable(false);
        // With cancel and outside touch both disabled, OK with a parseable number or Cancel are
        // the only exits.
        dlg.setCanceledOnTouchOutside(false);

        showDialog(activity, dlg);

        // Override OK button behavior to prevent close
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView errorView = (TextView) dlgLayout.findViewById(R.id.object_height_entry_error);
                        EditText heightView = (EditText) dlgLayout.findViewById(R.id.dialog_object_height_entry_value);

                        boolean valid = true;

                        ObjectHeightValue value = new ObjectHeightValue();

                        try {
                            NumberFormat parser = NumberFormat.getInstance();
                            // An empty field raises ParseException and counts as invalid. Zero and
                            // negative numbers are accepted as parsed.
                            float num = parser.parse(heightView.getText().toString()).floatValue();
                            value.setHeight(num * (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.IMPERIAL ? 0.3048f : 1));
                        } catch (ParseException e) {
                            valid = false;
                        }

                        if (!valid) {
                            errorView.setVisibility(View.VISIBLE);
                        } else {
                            // All valid - go for it
                            dlg.dismiss();
                            EventBus.getInstance().dispatch(EventBus.EventType.OBJECT_HEIGHT_EDIT, value);
                        }
                    }
                });

        // Set unit field hint
        TextView ht = (TextView) dlgLayout.findViewById(R.id.dialog_object_height_entry_title);
        EditText et = (EditText) dlgLayout.findViewById(R.id.dialog_object_height_entry_value);

        // The field title reuses the dialog title string with " (m)" or " (ft)" appended,
        // depending on the unit system.
        String title = activity.getResources().getString(R.string.dialog_object_height_entry_title);
        ht.setText(title + (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC ? " (m)" : " (ft)"));


        // Set user unit value field hint
        String sUnit = FormatUtil.formatLength(lastHeight, SettingsManager.getInstance().getUnitSystem());
        // Pressing OK without editing reparses this formatted text, so only its leading number
        // counts, and text with none is rejected.
        et.setText(sUnit + "");

        if (DecimalFormatSymbols.getInstance(LocaleListCompat.getDefault().get(0)).getDecimalSeparator() == '.' ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.MANUFACTURER.toUpperCase().contains("SAMSUNG"))) {

            et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            et.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));
        }
    }


    /**
     * Edits the observer and target elevations, both prefilled with the caller's strings. Each
     * field is parsed only if it is non-empty and its text differs from the prefill, so an
     * untouched field stays unset. If neither changed, the dialog just closes with no event;
     * otherwise ELEVATION_EDIT carries an ElevationValue whose set flags say which elevations are
     * meaningful.
     */
    @SuppressLint("NewApi")
    public static void showElevationEntry(final Activity activity, final String curObsertElev, final String curTargetElev) {
        final int curUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dlgLayout;
        final AlertDialog dlg;

        dlgLayout = inflater.inflate(R.layout.dialog_elevation_entry_material, null);

        final AlertDialogBuilder builder;
        builder = new AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_elevation_entry_title)
                .setView(dlgLayout)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (curUiVisibility != View.SYSTEM_UI_FLAG_VISIBLE) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.getWindow().getDecorView().setSystemUiVisibility(curUiVisibility);
                                }
                            }, 1000);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.cancel();
                })
                .setCancelable(false);

        dlg = builder.create();

        // Prevent outside/back dismissal
        dlg.setCanceledOnTouchOutside(false);
        // Must come before the getButton call further down, which returns null until the dialog
        // has been shown.
        showDialog(activity, dlg);


        // Update hint text with current unit
        TextView observerTitleText = (TextView) dlgLayout.findViewById(R.id.dialog_elevation_entry_observer_title);
        TextView targetTitleText = (TextView) dlgLayout.findViewById(R.id.dialog_elevation_entry_target_title);
        EditText observerValueText = (EditText) dlgLayout.findViewById(R.id.dialog_elevation_entry_observer_value);
        EditText targetValueText = (EditText) dlgLayout.findViewById(R.id.dialog_elevation_entry_target_value);

        observerValueText.setText(curObsertElev);
        targetValueText.setText(curTargetElev);

        // Set unit field hint
        String observerTitleString = activity.getResources().getString(R.string.dialog_elevation_entry_observer);
        observerTitleText.setText(String.format(observerTitleString, SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC ? "m" : "ft"));

        String targetTitleString = activity.getResources().getString(R.string.dialog_elevation_entry_target);
        targetTitleText.setText(String.format(targetTitleString, SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.METRIC ? "m" : "ft"));


        // Same keyboard choice as in showLocationEntry: forced signed decimal input with '.', ','
        // and '-' allowed, or the layout's input types otherwise.
        if (DecimalFormatSymbols.getInstance(LocaleListCompat.getDefault().get(0)).getDecimalSeparator() == '.' ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !Build.MANUFACTURER.toUpperCase().contains("SAMSUNG"))) {

            observerValueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            observerValueText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

            targetValueText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            targetValueText.setKeyListener(DigitsKeyListener.getInstance("0123456789.,-"));

        }

        // Override OK button behavior to prevent close
        dlg.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView errorView = (TextView) dlgLayout.findViewById(R.id.elevation_entry_error);
                        EditText obsView = (EditText) dlgLayout.findViewById(R.id.dialog_elevation_entry_observer_value);
                        EditText trgView = (EditText) dlgLayout.findViewById(R.id.dialog_elevation_entry_target_value);

                        boolean valid = true;

                        ElevationValue value = new ElevationValue();

                        // Parse observer elevation first, if changed
                        if (!"".equals(obsView.getText().toString()) &&
                                !obsView.getText().toString().equals(curObsertElev)) {
                            try {
                                NumberFormat parser = NumberFormat.getInstance();

                                // Imperial input is converted from feet to meters, so 50 ft
                                // becomes about 15.24 m.
                                value.setObserverElevation(parser.parse(obsView.getText().toString()).doubleValue()
                                        * (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.IMPERIAL ? 0.30480000376701355 : 1)
                                );
                                value.setObserverSet(true);
                            } catch (ParseException e) {
                                valid = false;
                            }
                        }

                        // Target
                        if (!"".equals(trgView.getText().toString()) &&
                                !trgView.getText().toString().equals(curTargetElev)) {
                            try {
                                NumberFormat parser = NumberFormat.getInstance();
                                value.setTargetElevation(parser.parse(trgView.getText().toString()).doubleValue()
                                        * (SettingsManager.getInstance().getUnitSystem() == AppPreferenceKeys.UnitSystem.IMPERIAL ? 0.30480000376701355 : 1)
                                );
                                value.setTargetSet(true);
                            } catch (ParseException e) {
                                valid = false;
                            }
                        }


                        // A parse failure in either field blocks the event even if the other field
                        // parsed, and both fields are tried before this check.
                        if (!valid) {
                            errorView.setVisibility(View.VISIBLE);
                            Logger.log("DialogHelper.showElevationEditDialog: invalid input");
                        } else if (value.isTargetSet() || value.isObserverSet()) {
                            dlg.dismiss();
                            // All valid - go for it
                            EventBus.getInstance().dispatch(EventBus.EventType.ELEVATION_EDIT, value);
                        } else {
                            // Nothing to change
                            dlg.dismiss();
                        }
                    }
                });
    }


    /**
     * Payload of OBJECT_HEIGHT_EDIT. height stays NaN until setHeight is called, which
     * showObjectHeightEntry does only after a successful parse, so every dispatched value holds a
     * number.
     */
    public static class ObjectHeightValue {
        private float height = Float.NaN;


        public float getHeight() {
            return height;
        }


        public void setHeight(float height) {
            this.height = height;
        }

    }

    /**
     * Payload of ELEVATION_EDIT. Each elevation starts as NaN with its flag false.
     * showElevationEntry sets the value and its flag together for each field the user changed, so
     * receivers should test isObserverSet and isTargetSet before reading an elevation.
     */
    public static class ElevationValue {
        private double targetElevation = Double.NaN;
        private double observerElevation = Double.NaN;

        private boolean targetSet = false;
        private boolean observerSet = false;


        public double getObserverElevation() {
            return observerElevation;
        }


        public double getTargetElevation() {
            return targetElevation;
        }


        public boolean isObserverSet() {
            return observerSet;
        }


        public boolean isTargetSet() {
            return targetSet;
        }


        public void setObserverElevation(double observerElevation) {
            this.observerElevation = observerElevation;
        }


        public void setObserverSet(boolean observerSet) {
            this.observerSet = observerSet;
        }


        public void setTargetElevation(double targetElevation) {
            this.targetElevation = targetElevation;
        }


        public void setTargetSet(boolean targetSet) {
            this.targetSet = targetSet;
        }

    }


    /**
     * Callback for showLocationEntry. It is invoked from the click that passed validation, with
     * the typed coordinates and the altitude in meters.
     */
    public interface OnLocationPickedListener {
        void onLocationPicked(Location location);
    }


    /**
     * Generic single-button message, shown through showDialog so it keeps the activity's system UI
     * flags.
     */
    public static void showMessage(Activity activity, String title, String message) {
        final AlertDialog dlg = new AlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                })
                .create();

        showDialog(activity, dlg);
    }


    /**
     * Shows dlg so that, when the activity has any system UI visibility flags set, the dialog
     * window carries the same flags. The window is unfocusable during show(), the flags are copied
     * onto its decor view, and only then is focus allowed back; this order keeps focus away from
     * the dialog until its flags match. Callers attach button listeners after this returns, since
     * the buttons exist only once the dialog is shown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void showDialog(Activity activity, Dialog dlg) {
        if (activity.getWindow().getDecorView().getSystemUiVisibility() != View.SYSTEM_UI_FLAG_VISIBLE) {
            // Show unfocusable, copy the activity's system UI flags onto the dialog, then restore focus
            dlg.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

            dlg.show();

            dlg.getWindow().getDecorView().setSystemUiVisibility(
                    activity.getWindow().getDecorView().getSystemUiVisibility());

            dlg.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            return;
        }

        dlg.show();
    }


    /**
     * Tells the user that no location source is available. The settings button closes the dialog
     * and then opens the app settings.
     */
    public static void showNoLocationSources(final Activity activity) {

        AlertDialog dlg = new AlertDialogBuilder(activity)
                .setMessage(R.string.dialog_err_no_location_sources)
                .setNegativeButton(R.string.activity_settings_name,
                        (dialog, id) -> {
                            dialog.dismiss();
                            ActivityLocationSettings.openAppSettings(activity);
                        }
                )
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            dialog.dismiss();
                        }).create();

        showDialog(activity, dlg);
    }

    /**
     * Single-choice list of map types with the current one preselected. Choosing an entry maps its
     * GoogleMap constant to a name in AppPreferenceKeys.MAP_TYPE_NAMES, writes that name under
     * "map_type" in the default shared preferences, and closes; there is no OK button.
     */
    public static void showMapTypePicker(final Activity activity) {
        int curMap = MapViewFragment.mapTypeIndex(SettingsManager.getInstance().getMapType());
        // The list position which is used directly as an index into MAP_TYPES, so map_mode_titles
        // must be in the same order.
        int mapTypes[] = MapViewFragment.MAP_TYPES;

        AlertDialog dlg = new AlertDialogBuilder(activity)
                .setTitle(R.string.map_type)
                .setSingleChoiceItems(R.array.map_mode_titles, curMap, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int mt = mapTypes[which];
                                String sMt = "";
                                // The names are not in GoogleMap constant order: satellite maps to
                                // index 1 and hybrid to index 2. A type not covered here stores
                                // the empty string.
                                switch (mt) {
                                    case GoogleMap.MAP_TYPE_NORMAL:
                                        sMt = AppPreferenceKeys.MAP_TYPE_NAMES[0];
                                        break;

                                    case GoogleMap.MAP_TYPE_HYBRID:
                                        sMt = AppPreferenceKeys.MAP_TYPE_NAMES[2];
                                        break;

                                    case GoogleMap.MAP_TYPE_SATELLITE:
                                        sMt = AppPreferenceKeys.MAP_TYPE_NAMES[1];
                                        break;

                                    case GoogleMap.MAP_TYPE_TERRAIN:
                                        sMt = AppPreferenceKeys.MAP_TYPE_NAMES[3];
                                        break;
                                }
                                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                                editor.putString("map_type", sMt);
                                // commit writes synchronously before the dialog closes, so
                                // anything reading the preference afterwards sees the new value.
                                editor.commit();

                                dialog.dismiss();
                            }
                        }
                )
                .create();

        showDialog(activity, dlg);
    }
}
