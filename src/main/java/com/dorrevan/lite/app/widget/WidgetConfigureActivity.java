/*
 * Lets the user configure a home-screen widget: its title, background color, location source
 * (device GPS or a fixed coordinate) and, for a fixed location, a time zone. onCreate reads the
 * widget id from the launching intent, loads the stored settings through WidgetPrefs into fields
 * and views, and attaches click handlers that open dialogs for color, location source and time
 * zone. The fields backgroundColor, locationSourceType, location and timeZone are the shared
 * working state: dialogs and the asynchronous TimezoneLookup callbacks change them, and the add
 * button writes them back through savePreferences before finishing. Choosing GPS needs the
 * fine-location permission before saving, and loading a saved location needs write-storage
 * permission; both answers come back through onRequestPermissionsResult.
 */
package com.dorrevan.lite.app.widget;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import annotation.NonNull;

import logging.Logger;

import dialog.AlertDialogBuilder;

import com.rarepebble.colorpicker.ColorPickerView;
import com.pririlix.sunsurveyorcore.services.TimezoneLookup;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.dialog.DialogUtil;
import com.dorrevan.lite.app.module.LocationList;

import java.util.TimeZone;

/**
 * Activity started by the widget host to configure one widget, and also the listener that receives
 * asynchronous time zone lookup results.
 */
public class WidgetConfigureActivity extends AppCompatActivity implements TimezoneLookup.Listener {

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the intent extra; if it is still invalid
     * there, the activity finishes before any view is set up.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Set from WidgetPrefs.isNewWidget in onCreate; when true, savePreferences returns RESULT_OK
     * with the id so the host keeps the new widget.
     */
    private boolean isNew = true;
    private EditText titleEdit;
    private TextView locationTitle;
    private TextView timeZoneText;
    private TextView titleValue;
    private ImageButton timeZoneEditButton;

    /**
     * ARGB value as chosen in the picker; it is saved unchanged, and the alpha is forced opaque
     * only for the on-screen swatch before KitKat.
     */
    private int backgroundColor;
    private WidgetPrefs.LocationSourceType locationSourceType;
    private Location location;
    /**
     * Both "INVALID" and "" mean no zone is chosen; the add button refuses to save a FIXED
     * location while timeZone holds either.
     */
    private String timeZone;

    /**
     * Created while the activity is constructed, so it posts to that thread's message loop; used
     * to run the search step after its dialog is dismissed.
     */
    private Handler handler = new Handler();
    public static final int REQUEST_CODE_OTHER = 1338;

    public static final int REQUEST_FINE_LOCATION = 55;
    /**
     * Static, so it outlives this activity instance within the process; once true, the add button
     * shows a settings dialog instead of asking for the permission again.
     */
    private static boolean fineLocationDenied = false;

    public static final int REQUEST_WRITE_STORAGE = 89;
    /**
     * Static like fineLocationDenied; once true, loadSavedLocation shows the denied dialog instead
     * of sending a new permission request.
     */
    private static boolean writeStorageDenied = false;

	/**
	 * Request code passed when starting the saved-location list activity.
	 */
	public static final int REQUEST_LOAD_LOCATION = 256;

	/**
	 * Created in onCreate from a string resource; its listener is attached at the end of onCreate
	 * and in onResume and cleared in onStop.
	 */
	private TimezoneLookup timezoneLookup;

    /**
     * Chooses one of three outcomes: GPS without permission asks for it or explains the denial,
     * FIXED without a time zone shows an error, and every other case saves and closes. For
     * example, GPS with the permission already granted goes straight to saving.
     */
    private View.OnClickListener onAddClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = WidgetConfigureActivity.this;

            boolean isCurrentLocation = (locationSourceType == WidgetPrefs.LocationSourceType.GPS);
            boolean permissionGranted = (ContextCompat.checkSelfPermission(WidgetConfigureActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

            // The GPS test comes first, so a FIXED source is never blocked by the location
            // permission.
            if (isCurrentLocation && !permissionGranted) {
                // After one denial the system prompt is not shown again; the dialog offers the app
                // settings screen instead.
                if (fineLocationDenied) {
                    Logger.log("WidgetConfigureActivity.onClick(): ACCESS_FINE_LOCATION permission denied.");

                    new AlertDialogBuilder(context)
	                    .setMessage(R.string.error_no_location_permission)
	                    .setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
			                    dialog.cancel();
		                    }
	                    })
	                    .setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener() {
		                    @Override
		                    public void onClick(DialogInterface dialog, int which) {
			                    ActivityLocationSettings.openAppSettings(context);
			                    // Clearing the flag makes the next add click request the
			                    // permission again, in case the user granted it in settings.
			                    fineLocationDenied = false;
		                    }
	                    })
	                    .create()
	                    .show();
                } else {
                    Logger.log("WidgetConfigureActivity.onClick(): ACCESS_FINE_LOCATION being requested.");
	                // Nothing is saved here; a grant arrives in onRequestPermissionsResult, which
	                // saves and finishes.
	                requestFineLocationPermission();
                }
            } else if (locationSourceType == WidgetPrefs.LocationSourceType.FIXED && ("INVALID".equals(timeZone) || "".equals(timeZone))) {
				new AlertDialogBuilder(WidgetConfigureActivity.this)
					.setMessage(R.string.err_select_timezone)
					.setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.create()
					.show();

            } else {
                // savePreferences must come before finish so that the result intent is set while
                // the activity is still running.
                savePreferences(context);
                finish();
            }
        }
    };

	/**
	 * On a chosen coordinate, switches to FIXED, shows the resolved name with the coordinates,
	 * prefills the editable title with that name and starts a time zone lookup whose answer
	 * arrives in onTimezoneLookupSuccess or onTimezoneLookupFailure.
	 */
	private void showEnterLocationDialog() {
		DialogUtil.showLocationEntryDialog(this, new DialogUtil.LocationCallback() {
			@Override
			public void onLocationSelected(Location location) {
				String coords = FormatUtil.formatDegreesPrecise(location.getLatitude()) + ", " + FormatUtil.formatDegreesPrecise(location.getLongitude());
				String locationName = LocationFormatter.getLocationName(WidgetConfigureActivity.this, location);

				WidgetConfigureActivity.this.location = location;
				locationSourceType = WidgetPrefs.LocationSourceType.FIXED;

				locationTitle.setText(locationName + "\n" + coords);

				titleEdit.setText(locationName);
				titleEdit.setVisibility(View.VISIBLE);
				titleValue.setVisibility(View.GONE);
				timeZoneEditButton.setVisibility(View.VISIBLE);

				// Marking the zone INVALID before the lookup blocks saving until the lookup
				// succeeds or the user picks a zone, so a zone left over from an earlier location
				// is never saved with the new coordinate.
				timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
				timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));
				timeZone = "INVALID";

				// Start the timezone lookup
				timezoneLookup.lookup(location.getLatitude(), location.getLongitude());
			}
		});
	}

	/**
	 * If write-storage permission is held, opens the location list at once; otherwise it either
	 * shows the denied dialog (after an earlier denial) or asks, and a grant then opens the list
	 * from onRequestPermissionsResult.
	 */
	private void loadSavedLocation() {
        int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean havePermission = (writeStoragePermissionCheck == PackageManager.PERMISSION_GRANTED);
        if (havePermission) {
            Logger.log("WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");
            Intent intent = new Intent(this, LocationList.class);
            startActivityForResult(intent, REQUEST_LOAD_LOCATION);
        } else {
            if (writeStorageDenied) {
                showWriteStorageDeniedDialog();
            } else {
                requestWriteStoragePermission();
            }
        }
	}

	private void showLocationSearch() {

	}

	/**
	 * Switches to GPS and hides the title editor and time zone controls; location and timeZone
	 * keep their previous values and are still written by savePreferences.
	 */
	private void useCurrentLocation() {
	    locationSourceType = WidgetPrefs.LocationSourceType.GPS;

		titleEdit.setVisibility(View.GONE);
		timeZoneEditButton.setVisibility(View.GONE);
		timeZoneText.setVisibility(View.GONE);

		titleValue.setVisibility(View.VISIBLE);
		titleValue.setText(getString(R.string.automatic) + " / " + getString(R.string.dialog_location_source_current_gps));

		locationTitle.setText(getString(R.string.automatic) + " / " + getString(R.string.dialog_location_source_current_gps));
	}

	/**
	 * Both branches send the same request under REQUEST_FINE_LOCATION and differ only in the log
	 * line; the answer arrives in onRequestPermissionsResult.
	 */
	private void requestFineLocationPermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
			Logger.log("requestFineLocationPermission(): Displaying ACCESS FINE LOCATION rationale to provide additional context.");

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},	REQUEST_FINE_LOCATION);
		} else {
			// Request the permission. the result will be handled
			// in onRequestPermissionResult(..)callback method.
			Logger.log("requestFineLocationPermission(): Requesting ACCESS FINE LOCATION permission directly");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION);
		}
	}

	/**
	 * Calls the framework Activity.requestPermissions directly, which the lint suppression covers;
	 * the answer arrives under REQUEST_WRITE_STORAGE.
	 */
	@SuppressLint("NewApi")
	private void requestWriteStoragePermission() {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Logger.log("requestWriteExternalStoragePermission(): Displaying write external storage rationale to provide additional context.");

			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);

		} else {
			// Request the permission. the result will be handled
			// in onRequestPermissionResult(..)callback method.
			Logger.log("requestWriteExternalStoragePermission(): Requesting write external storage permission directly");
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
		}
	}

    /**
     * Writes all five settings under widgetId. The title comes from titleEdit even in GPS mode,
     * where that field is hidden, so it keeps whatever text it last held. For a new widget, the
     * RESULT_OK intent replaces the RESULT_CANCELED set in onCreate.
     */
    private void savePreferences(Context context) {
        Logger.log("WidgetConfigureActivity.onClick(): Preferences being saved, existing.");
        String titleText = titleEdit.getText().toString();
        WidgetPrefs.saveTitle(context, widgetId, titleText);
        WidgetPrefs.saveBackgroundColor(context, widgetId, backgroundColor);
	    WidgetPrefs.saveLocation(context, widgetId, location);

	    WidgetPrefs.saveLocationSourceType(context, widgetId, locationSourceType);
	    WidgetPrefs.saveTimeZone(context, widgetId, timeZone);

	    Logger.log("WidgetConfigureActivity saved: appWidgetId: " + widgetId + " isNew? " + isNew + " titleText: " + titleText + " bgColor: " + backgroundColor + " locationSourceType: " + locationSourceType + " timeZone: " + timeZone + " location: " + location);

        // If creation of a new widget, set the RESULT_OK flag to make the Android OS aware
        // of the creation of a new widget.
        if (isNew) {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
        }

	    WidgetPendingIntents.updateWidget(this, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

	/**
	 * Builds the source chooser from a custom layout; each of the four buttons dismisses the
	 * dialog first and then runs its own action.
	 */
	private void showLocationSourceDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_location_source_widget, null);

		AlertDialogBuilder builder = new AlertDialogBuilder(this)
				.setView(dialogView);

		final AlertDialog dialog = builder.create();

		dialogView.setBackgroundColor(getResources().getColor(R.color.dialog_background));

		dialogView.findViewById(R.id.location_source_current_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				useCurrentLocation();
			}
		});

		dialogView.findViewById(R.id.location_source_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

				// Posting defers the search step to a later pass of the message loop, after the
				// current click and the dismissal have been handled.
				handler.post(new Runnable() {
					@Override
					public void run() {
						showLocationSearch();
					}
				});
			}
		});

		dialogView.findViewById(R.id.location_source_enter_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				showEnterLocationDialog();
			}
		});

		dialogView.findViewById(R.id.location_source_load_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				loadSavedLocation();
			}
		});

		dialog.show();
	}

	/**
	 * Shown after a write-storage denial; the negative button opens the app settings, where the
	 * permission can be granted by hand.
	 */
	private void showWriteStorageDeniedDialog() {
		new AlertDialogBuilder(this).setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityLocationSettings.openAppSettings(WidgetConfigureActivity.this);
            }
        }).setMessage(R.string.error_no_write_permission).create().show();
    }

	/**
	 * The titles array and the values array are read in parallel, so the tapped position selects
	 * the zone ID at the same index; tapping the third title stores timeZoneValues[2].
	 */
	private void showTimeZoneDialog() {
		new AlertDialogBuilder(this)
				.setTitle(R.string.time_zone)
				.setItems(R.array.timezone_titles_manual_only, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] timeZoneValues = getResources().getStringArray(R.array.timezone_values_manual_only);

						timeZone = timeZoneValues[which];
						// Any pick clears the error color left by an INVALID zone.
						timeZoneText.setTextColor(getResources().getColor(R.color.theme_text_secondary));
						// TimeZone.getTimeZone falls back to GMT for an unknown ID, so the display
						// name never fails; a pick of "America/Denver" would read "America/Denver
						// (Mountain Standard Time)".
						timeZoneText.setText(timeZone + " (" + TimeZone.getTimeZone(timeZone).getDisplayName() + ")");

						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.dialog_gen_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create()
				.show();
	}

	@Override
	public void onTimezoneLookupSuccess(String timeZone) {
		Logger.log("WidgetConfigureActivity.onTimezoneLookupSuccess: " + timeZone);

		this.timeZone = timeZone;

		timeZoneEditButton.setVisibility(View.VISIBLE);

		timeZoneText.setVisibility(View.VISIBLE);
		timeZoneText.setTextColor(getResources().getColor(R.color.theme_text_secondary));
		timeZoneText.setText(this.timeZone + " (" + TimeZone.getTimeZone(this.timeZone).getDisplayName() + ")");
	}

	@Override
	public void onTimezoneLookupFailure(TimezoneLookup.LookupError error) {
		Logger.log("WidgetConfigureActivity.onTimezoneLookupFailure: " + error);

		timeZoneText.setVisibility(View.VISIBLE);
		timeZoneEditButton.setVisibility(View.VISIBLE);

		timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
		timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));

		timeZone = "INVALID";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.log("WidgetConfigureActivity.onActivityResult(): onActivityResult: " + requestCode + " " + resultCode + " " + getIntent().getAction());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the result to CANCELED.
        // This will cause the widget host to cancel out of the widget placement if the user presses the back button.

        // This sends info back to widget host
        setResult(RESULT_CANCELED);

        setContentView(R.layout.activity_widget_configure);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);

	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
		    actionBar.Y(false);
	    }

	    // The lookup is created before the id check, but its listener is attached only at the end
	    // of onCreate.
	    timezoneLookup = new TimezoneLookup(getResources().getString(R.string.geonames_key));

        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        final View backgroundColorView = findViewById(R.id.background_color_view);
        backgroundColorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	            final ColorPickerView colorPicker = new ColorPickerView(WidgetConfigureActivity.this);
	            // The picker opens at the last confirmed color, which is also what the reset
	            // button returns to.
	            colorPicker.setColor(backgroundColor);
	            colorPicker.f(true);
	            colorPicker.g(true);

                final AlertDialog colorDialog = new AlertDialogBuilder(WidgetConfigureActivity.this)
		                .setTitle(null)
		                .setView(colorPicker)
                        .setNeutralButton(R.string.dialog_gen_reset, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
	                            colorPicker.setColor(backgroundColor);
                            }
                        })
                        .setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
	                            int widgetColor = colorPicker.getColor();
	                            int fullColor;

	                            // Before KitKat only the swatch is forced opaque: a pick of
	                            // 0x80336699 shows as 0xFF336699, while backgroundColor keeps
	                            // 0x80336699 and that is what gets saved.
	                            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
		                            fullColor = widgetColor;
	                            } else {
		                            fullColor = 0xFF000000 | widgetColor;
	                            }

                                backgroundColorView.setBackgroundColor(fullColor);

	                            // Only OK commits the pick to backgroundColor; cancel and reset
	                            // leave it unchanged.
	                            backgroundColor = widgetColor;
                            }
                        })
                        .setNegativeButton(R.string.dialog_gen_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                colorDialog.show();

                // Hack to prevent reset button from closing the dialog
                try {
                    Button resetButton = colorDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    resetButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            colorPicker.setColor(backgroundColor);
                        }
                    });
                } catch (Exception exception) {
                    // If the button can't be reached, the dialog keeps its default
                    // behaviour of closing after any button press.
                }
            }
        });

        // Create a new or load an existing widget
	    isNew = WidgetPrefs.isNewWidget(this, widgetId);

	    locationTitle = (TextView) findViewById(R.id.location_title);
	    titleValue = (TextView) findViewById(R.id.widget_title_value);
	    titleEdit = (EditText) findViewById(R.id.widget_title_edit);
		timeZoneText = (TextView) findViewById(R.id.location_time_zone);
	    timeZoneEditButton = (ImageButton) findViewById(R.id.location_time_zone_edit_button);

        findViewById(R.id.add_button).setOnClickListener(onAddClickListener);

        String widgetTitle = WidgetPrefs.getTitle(this, widgetId);
	    backgroundColor = WidgetPrefs.getBackgroundColor(this, widgetId);
	    // Same alpha rule as the picker's OK button, so the loaded swatch matches what a new pick
	    // would show.
	    backgroundColorView.setBackgroundColor(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 0xFF000000 | backgroundColor : backgroundColor);

		locationSourceType = WidgetPrefs.getLocationSourceType(this, widgetId);
	    location = WidgetPrefs.getLocation(this, widgetId);
	    timeZone = WidgetPrefs.getTimeZone(this, widgetId);

	    // For FIXED, the location title shows the stored widget title with the coordinates, not a
	    // freshly resolved place name.
	    if (locationSourceType == WidgetPrefs.LocationSourceType.FIXED) {
		    titleEdit.setVisibility(View.VISIBLE);
		    titleValue.setVisibility(View.GONE);

		    timeZoneText.setVisibility(View.VISIBLE);
		    timeZoneEditButton.setVisibility(View.VISIBLE);

			String coords = FormatUtil.formatDegreesPrecise(location.getLatitude()) + ", " + FormatUtil.formatDegreesPrecise(location.getLongitude());

			locationTitle.setText(widgetTitle + "\n" + coords);

		    titleEdit.setText(widgetTitle);

		    // A stored zone that is empty or INVALID is shown in the error state, and the add
		    // button will also refuse it.
		    if ("".equals(timeZone) || "INVALID".equals(timeZone)) {
			    timeZoneText.setText(getString(R.string.time_zone) + ": -- " + getString(R.string.details_none) + " --");
			    timeZoneText.setTextColor(getResources().getColor(R.color.error_timezone));
		    } else {
			    timeZoneText.setText(timeZone + " (" + TimeZone.getTimeZone(timeZone) .getDisplayName() + ")");
		    }
	    } else {
		    titleEdit.setVisibility(View.GONE);
		    titleValue.setVisibility(View.VISIBLE);

		    timeZoneText.setVisibility(View.GONE);
		    timeZoneEditButton.setVisibility(View.GONE);

		    titleValue.setText(getString(R.string.automatic) + " / " + getString(R.string.dialog_location_source_current_gps));

		    locationTitle.setText(getString(R.string.automatic) + " / " + getString(R.string.dialog_location_source_current_gps));
	    }

	    // Both the select button and the location title open the same source chooser.
	    findViewById(R.id.select_location_button).setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    showLocationSourceDialog();
		    }
	    });

	    locationTitle.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    showLocationSourceDialog();
		    }
	    });

	    // Both the edit button and the zone text open the zone list.
	    timeZoneEditButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    showTimeZoneDialog();
		    }
	    });

	    timeZoneText.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    showTimeZoneDialog();
		    }
	    });

	    Logger.log("WidgetConfigureActivity WidgetConfigureActivity: appWidgetId: " + widgetId + " isNew? " + isNew + " titleText: " + widgetTitle + " bgColor: " + backgroundColor + " locationSourceType: " + locationSourceType + " timeZone: " + timeZone + " location: " + location);

		// The listener is attached last, after every view field is assigned, so a lookup callback
		// never meets a null view.
		timezoneLookup.setListener(this);
    }

	@Override
	protected void onDestroy() {
		Logger.log("WidgetConfigureActivity.onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Logger.log("WidgetConfigureActivity.onPause()");
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.log("WidgetConfigureActivity.onRequestPermissionsResult: called.. requestCode: " + requestCode);

		if (requestCode == REQUEST_FINE_LOCATION) {
            Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): Received response for ACCESS FINE LOCATION permission request.");

			// Check if the only required permission has been granted
			if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): ACCESS FINE LOCATION permission has now been granted.");

				savePreferences(this);
				finish();
			} else {
                Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): ACCESS FINE LOCATION permission was NOT granted.");
				fineLocationDenied = true;
			}
		} else if (requestCode == REQUEST_WRITE_STORAGE) {
            Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): Received response for WRITE EXTERNAL STORAGE permission request.");
            // A write-storage grant opens the location list straight away; a denial sets the flag
            // and shows the settings dialog at once.
            if ((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission has now been granted.");
                Intent intent = new Intent(this, LocationList.class);
                startActivityForResult(intent, REQUEST_LOAD_LOCATION);
            } else {
                Logger.log("WidgetConfigureActivity.onRequestPermissionResult(): WRITE EXTERNAL STORAGE permission was NOT granted.");
                writeStorageDenied = true;
                showWriteStorageDeniedDialog();
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.log("WidgetConfigureActivity.onResume()");
		// Reattaches the listener that onStop cleared, so lookups started after the activity
		// returns report back again.
		timezoneLookup.setListener(this);
	}

	@Override
	protected void onStop() {
		Logger.log("WidgetConfigureActivity.onStop()");

		// The lookup is cancelled and the listener cleared until onResume so that a late result cannot update
		// views, or timeZone, after the activity has stopped. A lookup started before stopping
		// does not resume when the activity comes back.
		timezoneLookup.cancel();
		timezoneLookup.setListener(null);

		super.onStop();
	}
}
