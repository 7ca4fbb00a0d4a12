/*
 * Lets the user configure one home-screen widget, named by the app widget ID in the launching
 * intent: its title, background colour, location source and time zone. onCreate loads the stored
 * settings from WidgetPreferenceStore into fields and shows them in the views. Each fixed-location
 * path (place search, manual entry, stored location list) fills location, switches
 * locationSourceType to FIXED and starts an asynchronous time zone lookup, whose callbacks write
 * timeZoneId; the automatic path switches to GPS. The Add button checks location permission for
 * GPS and a usable zone for FIXED, then writes every field back, returns RESULT_OK for new widgets
 * and schedules a refresh of all widgets.
 */
package com.dorrevan.app.widget;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.rarepebble.colorpicker.ColorPickerView;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.module.LocationList;
import com.dorrevan.app.util.WindowInsetsHelper;
import com.dorrevan.app.widget.drawing.WidgetTitleFormatter;

import app.placeholders.Placeholders;
import dialog.AlertDialogBuilder;
import logging.Logger;

import java.util.Arrays;
import java.util.List;

/**
 * Receives time zone lookup results through TimezoneService.Callback; the service is created in
 * onCreate, bound with setCallback at the end of onCreate and again in onStart, and detached in
 * onStop.
 */
public class WidgetConfigureActivity extends AppCompatActivity implements TimezoneService.Callback
{
    private TimezoneService timeZoneService;

    /**
     * Fixed coordinates for the widget; they only matter when locationSourceType is FIXED, but
     * saveSettings stores them whatever the type.
     */
    private Location location;

    /**
     * Read-only label shown for the automatic source, while titleEdit is shown for a fixed
     * location; exactly one of the two is visible at a time.
     */
    private TextView titleValue;
    private EditText titleEdit;
    /**
     * Zone ID handed to java.util.TimeZone; the string "INVALID" (set after a failed lookup) and
     * an empty value both mean no zone is chosen, and Add refuses to save a FIXED widget in either
     * state.
     */
    private String timeZoneId;
    private TextView locationTitle;
    private TextView timeZoneText;
    private ImageButton timeZoneEditButton;        // button to manually choose a timezone

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies an ID, in which case
     * onCreate finishes at once.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Colour int; the picker dialog only writes to this field when OK is pressed.
     */
    private int backgroundColor;
    private WidgetPreferenceStore.LocationType locationSourceType;              // source used to set fixed location during widget saving

    /**
     * Decides whether saveSettings returns RESULT_OK with the widget ID; onCreate sets it from
     * WidgetPreferenceStore.hasBackgroundColor.
     */
    private boolean isNewWidget = true;


    /**
     * Built while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread after the current event has been handled.
     */
    private Handler handler = new Handler();

    /**
     * onRequestPermissionsResult only acts on this request code and ignores all others.
     */
    public static final int REQUEST_PERMISSION_LOCATION = 54;
    /**
     * These two codes let onActivityResult tell a Places autocomplete result from a stored
     * location list result.
     */
    public static final int REQUEST_PLACE_SEARCH = 1338;
    public static final int REQUEST_LOCATION_LIST = 256;

    /**
     * Static, so it outlives this activity instance for the life of the process: after one
     * refusal, later Add presses show an explanation instead of asking again, until the user opens
     * app settings from that dialog.
     */
    private static boolean locationPermissionDenied;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Edge-to-edge is enabled before super.onCreate; the insets listener at the end of
        // onCreate then pads the toolbar and scroll view so they are not drawn under the system
        // bars.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Defaults the result to cancelled, so leaving by Back or by the early finish below tells
        // the widget host the setup did not complete; only saveSettings replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_widget_configure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        timeZoneService = new TimezoneService(Placeholders.emptyStringA());

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // Falls back to INVALID_APPWIDGET_ID when the extra is missing, which the check below
            // treats the same as having no extras at all.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
        {
            finish();
            return;
        }

        final View backgroundColorView = findViewById(R.id.background_color_view);
        backgroundColorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final ColorPickerView colorPickerView = new ColorPickerView(WidgetConfigureActivity.this);
                // Starts the picker at the committed colour, so reopening shows the last accepted
                // choice rather than a discarded one.
                colorPickerView.setColor(backgroundColor); // initialize to current color

                colorPickerView.f(true);
                colorPickerView.g(true);
                // Reset and Cancel both discard the picker's change, since backgroundColor only
                // changes in the OK handler; Reset differs by keeping the dialog open.
                final AlertDialog colorDialog = new AlertDialogBuilder(WidgetConfigureActivity.this)
                    .setTitle(null)
                    .setView(colorPickerView)
                    .setNeutralButton(R.string.dialog_gen_reset, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Replaced after show(); this handler only stays in effect if that
                            // replacement throws.
                            colorPickerView.setColor(backgroundColor);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            int selColor = colorPickerView.getColor();
                            backgroundColorView.setBackgroundColor(selColor);
                            backgroundColor = selColor;
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
                // Must come before getButton, because AlertDialog creates its buttons only when
                // the dialog is shown.
                colorDialog.show();
                // If the button lookup or listener swap throws, the dialog keeps the builder's
                // reset handler, which resets the colour but also closes the dialog.
                try
                {
                    // Replace the reset button's handler so that resetting keeps the dialog open
                    Button resetColorButton = colorDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    resetColorButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                        colorPickerView.setColor(backgroundColor);
                        }
                    });
                }
                catch (Exception ignored) {}
            }
        });


        // Is this a new widget?
        isNewWidget = WidgetPreferenceStore.hasBackgroundColor(this, appWidgetId);

        locationTitle = findViewById(R.id.location_title);
        titleValue = findViewById(R.id.widget_title_value);
        titleEdit = findViewById(R.id.widget_title_edit);
        timeZoneText = findViewById(R.id.location_time_zone);
        timeZoneEditButton = findViewById(R.id.location_time_zone_edit_button);

        findViewById(R.id.add_button).setOnClickListener(addButtonListener);

        // Loads every stored setting for this widget ID; these fields are the working copy that
        // the dialogs edit and saveSettings writes back.
        String titleText = WidgetPreferenceStore.getTitle(this, appWidgetId);
        backgroundColor = WidgetPreferenceStore.getBackgroundColor(this, appWidgetId);
        backgroundColorView.setBackgroundColor(backgroundColor);

        locationSourceType = WidgetPreferenceStore.getLocationType(this, appWidgetId);
        location = WidgetPreferenceStore.getLocation(this, appWidgetId);
        timeZoneId = WidgetPreferenceStore.getLocationTimezone(this, appWidgetId);

        // A fixed location shows the editable title and the time zone row; location must be
        // non-null here, since its coordinates are formatted directly.
        if (locationSourceType == WidgetPreferenceStore.LocationType.FIXED)
        {
            titleEdit.setVisibility(View.VISIBLE);
            titleValue.setVisibility(View.GONE);
            timeZoneText.setVisibility(View.VISIBLE);
            timeZoneEditButton.setVisibility(View.VISIBLE);

            // The label gets two lines: a stored title such as "Home" on the first, and the two
            // formatted degree values joined by ", " on the second.
            String locDesc = FormatUtil.formatDegreesPrecise(location.getLatitude()) + ", " +
                FormatUtil.formatDegreesPrecise(location.getLongitude());

            locationTitle.setText(titleText + "\n" + locDesc);
            titleEdit.setText(titleText);

            // A zone counts as set only when it is neither empty nor the "INVALID" marker;
            // otherwise a placeholder is shown in the error colour until the user picks a zone.
            if (!"".equals(timeZoneId) && !"INVALID".equals(timeZoneId))
            {
                timeZoneText.setText(timeZoneId + " (" + java.util.TimeZone.getTimeZone(timeZoneId).getDisplayName() + ")");
            }
            else
            {
                timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
                timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));
            }
        }
        else
        {
            // Automatic mode hides the title editor and the time zone row, and both labels show
            // the same automatic/current-GPS text.
            titleEdit.setVisibility(View.GONE);
            titleValue.setVisibility(View.VISIBLE);
            timeZoneText.setVisibility(View.GONE);
            timeZoneEditButton.setVisibility(View.GONE);
            titleValue.setText(getString(R.string.automatic)  + " / " + getString(R.string.dialog_location_source_current_gps));

            locationTitle.setText(getString(R.string.automatic) + " / " + getString(R.string.dialog_location_source_current_gps));
        }



        // The button and the location label both open the same source chooser; likewise the time
        // zone text and its edit button below both open showTimeZoneDialog.
        findViewById(R.id.select_location_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WidgetConfigureActivity.this.showLocationSourceDialog();
            }
        });
        locationTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WidgetConfigureActivity.this.showLocationSourceDialog();
            }
        });
        timeZoneEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WidgetConfigureActivity.this.showTimeZoneDialog();
            }
        });
        timeZoneText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                WidgetConfigureActivity.this.showTimeZoneDialog();
            }
        });

        Logger.log("WidgetConfigureActivity WidgetConfigureActivity: appWidgetId: " + appWidgetId + " isNew? " + isNewWidget + " titleText: " + titleText + " bgColor: " + backgroundColor + " locationSourceType: " + locationSourceType + " timeZone: " + timeZoneId + " location: " + location);

        // Attached last, after the views it updates have been looked up; lookup answers arrive
        // through onResult or onTimeZoneError.
        timeZoneService.setCallback(this);

        WindowInsetsHelper.applyDefaultBarColors(this);
        // Pads the toolbar by the top inset and the scroll view by the bottom inset; returning the
        // insets unconsumed leaves them for child views too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            WindowInsetsHelper.applyTopInsetToToolbar(findViewById(R.id.toolbar), insets);
            WindowInsetsHelper.applyBottomInsetToView(findViewById(R.id.widget_configure_scroll_view), insets);
            return insets;
        });
    }


    /*
     * Asks the user to enter a location and sets it on the widget
     */
    private void fetchCurrentLocation()
    {
        // DialogHelper collects coordinates from the user; the listener then does what every
        // fixed-location path does: store the location, switch to FIXED, show title and
        // coordinates, mark the zone unset and start a lookup.
        DialogHelper.showLocationEntry(this, new DialogHelper.OnLocationPickedListener()
        {
            @Override
            public void onLocationPicked(Location newLocation)
            {
                String locDesc = FormatUtil.formatDegreesPrecise(newLocation.getLatitude()) + ", " +
                    FormatUtil.formatDegreesPrecise(newLocation.getLongitude());
                // The default title comes from WidgetTitleFormatter for these coordinates; the
                // user can still edit it in titleEdit before saving.
                String locTitle = WidgetTitleFormatter.getLocationTitle(WidgetConfigureActivity.this, newLocation);

                location = newLocation;
                locationSourceType = WidgetPreferenceStore.LocationType.FIXED;

                locationTitle.setText(locTitle + "\n" + locDesc);
                titleEdit.setText(locTitle);
                titleEdit.setVisibility(View.VISIBLE);
                titleValue.setVisibility(View.GONE);

                timeZoneEditButton.setVisibility(View.VISIBLE);
                // The zone is unset until onResult or onTimeZoneError replaces it.
                timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
                timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));
                timeZoneId = "INVALID";

                // Asynchronous; the answer arrives via onResult or onTimeZoneError, each of which
                // overwrites timeZoneId.
                timeZoneService.getTimezone(newLocation.getLatitude(), newLocation.getLongitude());
            }
        });
    }

    /*
     * Enables "automatic" location type
     */
    private void useAutomaticLocation()
    {
        // Only the type changes; location and timeZoneId keep their previous values, and
        // saveSettings still stores them.
        locationSourceType = WidgetPreferenceStore.LocationType.GPS;

        titleEdit.setVisibility(View.GONE);
        timeZoneEditButton.setVisibility(View.GONE);
        timeZoneText.setVisibility(View.GONE);

        titleValue.setVisibility(View.VISIBLE);
        titleValue.setText(getString(R.string.automatic)  + " / " + getString(R.string.dialog_location_source_current_gps));

        locationTitle.setText(getString(R.string.automatic)  + " / " + getString(R.string.dialog_location_source_current_gps));
    }

    /*
     * Launches the list for picking one of the stored locations.
     */
    private void openSavedLocations()
    {
        Logger.log("WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");

        // Make an intent to launch the location list
        Intent i = new Intent(this, LocationList.class);
        // The chosen stored location comes back in onActivityResult under REQUEST_LOCATION_LIST.
        startActivityForResult(i, REQUEST_LOCATION_LIST);
    }

    /*
     * Launches the Places search interface to find and select a location.
     * Results are received in the onActivityResult method.
     */
    private void launchPlaceSearch()
    {
        try
        {
            // Initialize the SDK
            if (!Places.isInitialized())
            {
                // Initialises the Places SDK once per process; later searches reuse the
                // initialised client.
                Places.initializeWithNewPlacesApiEnabled(this, Placeholders.emptyStringB());
            }

            // LOCATION is needed because onActivityResult reads the place's latitude and
            // longitude, and DISPLAY_NAME supplies the default title.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.DISPLAY_NAME, Place.Field.LOCATION, Place.Field.FORMATTED_ADDRESS);

            Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields)
                .build(this);

            startActivityForResult(intent, REQUEST_PLACE_SEARCH);
        }
        catch (Exception e)
        {
            // Any failure while building or launching the intent is only logged, so the search
            // does nothing and the current settings stay as they were.
            Logger.log("Error creating intent for PlacesAutocomplete: " + e);
        }
    }

    /**
     * Listener for the bottom "Add" button.
     */
    private View.OnClickListener addButtonListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            final Context context = WidgetConfigureActivity.this;
            // Permission only matters for the automatic GPS source; a fixed location goes straight
            // to the time zone check below.
            boolean locationEnabled = locationSourceType == WidgetPreferenceStore.LocationType.GPS;
            // Either the coarse or the fine foreground permission is enough at this point.
            boolean canEnableLocation =
                ContextCompat.checkSelfPermission(WidgetConfigureActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(WidgetConfigureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // From API 30 the value is replaced by the background location check alone, so there a
            // foreground grant without background access does not count.
            if (Build.VERSION.SDK_INT >= 30)
            {
                canEnableLocation = ContextCompat.checkSelfPermission(WidgetConfigureActivity.this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
            }


            // In both branches this press ends without saving; Add has to be pressed again once
            // permission is granted.
            if (locationEnabled && !canEnableLocation)
            {
                // Set by a refused request in onRequestPermissionsResult, so the first refusal
                // turns later presses from asking into explaining.
                if (locationPermissionDenied)
                {
                    // ACCESS_FINE_LOCATION permission not granted, show explanation
                    Logger.log("WidgetConfigureActivity.onClick(): ACCESS_FINE_LOCATION permission denied.");
                    AlertDialog locationPermissionDeniedDialog = new AlertDialogBuilder(WidgetConfigureActivity.this)
                        .setMessage(R.string.error_no_location_permission)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int i)
                            {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                ActivityLocationSettings.openAppSettings(context); //Open settings for user to enable permission
                                // Clearing the flag makes the next Add press ask for permission
                                // again instead of showing this dialog.
                                locationPermissionDenied = false;
                            }
                        })
                        .create();
                    // Neither Back nor an outside touch closes it, so the user must choose OK or
                    // settings.
                    locationPermissionDeniedDialog.setCanceledOnTouchOutside(false);
                    locationPermissionDeniedDialog.show();
                }
                else
                {
                    Logger.log("WidgetConfigureActivity.onClick(): ACCESS_FINE_LOCATION being requested.");
                    LocationCapabilityRequester.requestLocationPermissions(WidgetConfigureActivity.this);

                }
                return;
            }

            // A fixed widget needs a zone: after a failed lookup timeZoneId is "INVALID", so this
            // dialog appears and nothing is saved until a zone is picked.
            if (locationSourceType == WidgetPreferenceStore.LocationType.FIXED && ("INVALID".equals(timeZoneId) || "".equals(timeZoneId)))
            {
                new AlertDialogBuilder(WidgetConfigureActivity.this)
                    .setMessage(R.string.err_select_timezone)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.dismiss();
                        }
                    }).create().show();
                return;
            }
            // Saving comes first, then finish() closes the activity and delivers whatever result
            // saveSettings set.
            saveSettings(context);
            finish();
        }
    };

    private void saveSettings(Context context)
    {
        Logger.log("WidgetConfigureActivity.onClick(): Preferences being saved, existing.");

        // Save the widget preferences
        String titleText = titleEdit.getText().toString();
        // The title is always read from titleEdit, even in GPS mode where the field is hidden and
        // may hold an older fixed-location title.
        WidgetPreferenceStore.setTitle(context, appWidgetId, titleText);
        WidgetPreferenceStore.setBackgroundColor(context, appWidgetId, backgroundColor);
        // The location is written for every type, so a widget switched to GPS still carries its
        // last fixed coordinates in the store.
        WidgetPreferenceStore.setLocation(context, appWidgetId, location);
        WidgetPreferenceStore.setLocationType(context, appWidgetId, locationSourceType);
        WidgetPreferenceStore.setLocationTimezone(context, appWidgetId, timeZoneId);

        Logger.log("WidgetConfigureActivity saved: appWidgetId: " + appWidgetId + " isNew? " + isNewWidget + " titleText: " + titleText + " bgColor: " + backgroundColor + " locationSourceType: " + locationSourceType + " timeZone: " + timeZoneId + " location: " + location);

        // Only a new widget returns RESULT_OK with its ID; an existing one keeps RESULT_CANCELED
        // from onCreate, and the refresh below applies the new settings.
        if (isNewWidget)
        {
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
        }

        // Refreshes every widget, not only this one, after all its settings are written.
        WidgetUpdateHelper.scheduleRefreshAll(this, 1);
    }

    // Shows the dialog for location source selection.
    private void showLocationSourceDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog provides the container.
        View dialoglayout = inflater.inflate(R.layout.dialog_location_source_widget, null);
        final AlertDialog dialog = (new AlertDialogBuilder(this))
            .setView(dialoglayout)
            .create();
        dialoglayout.setBackgroundColor(getResources().getColor(R.color.dialog_background));

        final View currentLocationButton = dialoglayout.findViewById(R.id.location_source_current_button);
        currentLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each choice dismisses the chooser before acting, so the next dialog or screen
                // does not stack on top of it.
                dialog.dismiss();
                useAutomaticLocation();
            }
        });

        final View searchLocationButton = dialoglayout.findViewById(R.id.location_source_search_button);
        searchLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();

                // Launch the search after the current event has been handled
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the next pass of the main loop, after the chooser's dismissal
                        // has been processed.
                        launchPlaceSearch();
                    }
                });
            }
        });

        final View enterLocationButton = dialoglayout.findViewById(R.id.location_source_enter_button);
        enterLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                fetchCurrentLocation();
            }
        });

        final View selectLocationButton = dialoglayout.findViewById(R.id.location_source_load_button);
        selectLocationButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                openSavedLocations();
            }
        });

        dialog.show();
    }

    // Shows the dialog for time zone selection.
    private void showTimeZoneDialog()
    {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);
        builder.setTitle(R.string.time_zone);
        builder.setItems(R.array.timezone_titles_manual_only, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // Titles and values are parallel resource arrays: tapping the third title selects
                // zones[2], which is stored directly with no lookup.
                String[] zones = getResources().getStringArray(R.array.timezone_values_manual_only);
                String overrideTimezone = zones[i];
                WidgetConfigureActivity.this.timeZoneId = overrideTimezone;

                // Restores the normal text colour, which the unset placeholder had switched to the
                // error colour.
                timeZoneText.setTextColor(getResources().getColor(R.color.theme_text_secondary));
                timeZoneText.setText(overrideTimezone + " (" + java.util.TimeZone.getTimeZone(overrideTimezone).getDisplayName() + ")");

                dialogInterface.dismiss();
            }
        })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    dialogInterface.dismiss();
                }
            })
            .create()
            .show();
    }

    ////// Timezone Service Callback Interface ///////

    @Override
    public void onResult(final String timeZone)
    {
        Logger.log("WidgetConfigureActivity.onTimezoneLookupSuccess: " + timeZone);
        // Replaces timeZoneId even if the user picked a zone by hand while the lookup was still
        // pending.
        this.timeZoneId = timeZone;

        timeZoneEditButton.setVisibility(View.VISIBLE);
        timeZoneText.setVisibility(View.VISIBLE);
        timeZoneText.setTextColor(getResources().getColor(R.color.theme_text_secondary));
        timeZoneText.setText(timeZoneId + " (" + java.util.TimeZone.getTimeZone(timeZoneId).getDisplayName() + ")");
    }

    @Override
    public void onError(TimezoneService.LookupError error)
    {
        Logger.log("WidgetConfigureActivity.onTimezoneLookupFailure: " + error);

        timeZoneText.setVisibility(View.VISIBLE);
        timeZoneEditButton.setVisibility(View.VISIBLE);
        timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
        timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));
        // Marks the zone unset so Add demands a manual pick for a fixed location; the edit button
        // is shown so the user can make one.
        timeZoneId = "INVALID";
    }


    // Handles the results of the place search and the stored location list

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log("WidgetConfigureActivity.onActivityResult(): onActivityResult: " + requestCode + " " + resultCode + " " + getIntent().getAction());

        if (requestCode == REQUEST_PLACE_SEARCH)
        {
            // Any other result code, such as a cancelled search, leaves all settings unchanged.
            if (resultCode == RESULT_OK)
            {
                // The place carries the fields requested in launchPlaceSearch; its location and
                // display name become the widget's coordinates and default title.
                Place place = Autocomplete.getPlaceFromIntent(data);

                Logger.log("WidgetConfigureActivity.onActivityResult(): Place: " + place.getDisplayName() + " " + place.getLocation().latitude + " " + place.getLocation().longitude);
                Location newLocation = new Location("Search");
                newLocation.setLatitude(place.getLocation().latitude);
                newLocation.setLongitude(place.getLocation().longitude);

                String locDesc = FormatUtil.formatDegreesPrecise(newLocation.getLatitude()) + ", " +
                    FormatUtil.formatDegreesPrecise(newLocation.getLongitude());

                location = newLocation;
                locationSourceType = WidgetPreferenceStore.LocationType.FIXED;

                locationTitle.setText(place.getDisplayName() + "\n" + locDesc);
                titleEdit.setText(place.getDisplayName());
                titleEdit.setVisibility(View.VISIBLE);
                titleValue.setVisibility(View.GONE);
                timeZoneEditButton.setVisibility(View.VISIBLE);
                timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
                timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));

                timeZoneService.getTimezone(newLocation.getLatitude(), newLocation.getLongitude());
            }
        }
        else if (requestCode == REQUEST_LOCATION_LIST)
        {
            Logger.log("WidgetConfigureActivity.onActivityResult(): onActivityResult: location open");

            if (resultCode == RESULT_OK)
            {
                try
                {
                    // The list returns the chosen location as a JSON string under the
                    // "LocationTime" extra, which StoredLocation parses.
                    String locVal = data.getExtras().getString("LocationTime");
                    StoredLocation userLocation = StoredLocation.fromJsonString(locVal);

                    String locTitle = userLocation.name;
                    Location newLocation = new Location("");
                    newLocation.setLatitude(userLocation.latitude);
                    newLocation.setLongitude(userLocation.longitude);
                    // Altitude is copied here too, while the search and manual entry paths set
                    // only latitude and longitude.
                    newLocation.setAltitude(userLocation.altitude);

                    String locDesc = FormatUtil.formatDegreesPrecise(newLocation.getLatitude()) + ", " +
                        FormatUtil.formatDegreesPrecise(newLocation.getLongitude());

                    location = newLocation;
                    locationSourceType = WidgetPreferenceStore.LocationType.FIXED;

                    locationTitle.setText(locTitle + "\n" + locDesc);
                    titleEdit.setText(locTitle);
                    titleEdit.setVisibility(View.VISIBLE);
                    titleValue.setVisibility(View.GONE);
                    timeZoneEditButton.setVisibility(View.VISIBLE);
                    timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
                    timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));

                    timeZoneService.getTimezone(newLocation.getLatitude(), newLocation.getLongitude());
                }
                catch (LocationStorageException e)
                {
                    // A stored location that cannot be parsed is only logged, and the previous
                    // settings stay in place.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        Logger.log("WidgetConfigureActivity.onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        Logger.log("WidgetConfigureActivity.onPause()");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.log("WidgetConfigureActivity.onRequestPermissionsResult: called.. requestCode: " + requestCode);

        if (requestCode == REQUEST_PERMISSION_LOCATION)
        {
            Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): Received response for ACCESS FINE LOCATION permission request.");

            boolean hasNewPermission = false;

            // One granted entry is enough: grantResults {DENIED, GRANTED} sets hasNewPermission,
            // while an empty array, as returned for an interrupted request, counts as a refusal.
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    Logger.log("LocationCapabilityRequester.onRequestPermissionResult(): granted: " + permissions[i]);
                    hasNewPermission = true;
                }
            }

            if (hasNewPermission)
            {
                Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): ACCESS FINE LOCATION permission has now been granted.");
            }
            else
            {
                Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): ACCESS FINE LOCATION permission was NOT granted.");
                // Makes the next Add press for a GPS widget show the explanation dialog instead of
                // asking again.
                locationPermissionDenied = true;
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Bound again when the screen comes back from the location list or the place search,
        // before their result starts a lookup in onActivityResult.
        timeZoneService.setCallback(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Logger.log("WidgetConfigureActivity.onResume()");
    }

    @Override
    protected void onStop()
    {
        Logger.log("WidgetConfigureActivity.onStop()");

        //teardown interfaces
        timeZoneService.stop3();
        // Dropping the callback after the stop means a lookup answer that arrives later cannot
        // update this activity's views.
        timeZoneService.setCallback(null);

        super.onStop();
    }
}
