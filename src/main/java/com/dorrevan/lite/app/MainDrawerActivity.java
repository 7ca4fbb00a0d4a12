/*
 * Hosts the main drawer screen, which swaps info-pane modules in and out, runs a chain of
 * first-use tutorial overlays, and handles permission, location and screenshot events. A drawer
 * item selection closes the drawer, flips between standard and demo preferences, then after a
 * short delay navigates to a module through navigateToModule, which records selectedModule and
 * persists it as app_last_mode. showNextTutorial2 reads the in-memory seen flags and
 * selectedModule to pick at most one overlay, and each overlay's OK button calls it again, so
 * overlays appear one after another. Preference listeners and the EventBus observer are registered
 * in onResume and removed in onPause, so events and preference changes reach this activity only
 * while it is in the foreground.
 */
package com.dorrevan.lite.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.navigation.NavigationView;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.dialog.GooglePlayErrorDialog;
import com.dorrevan.app.module.Calibration;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.module.streetview.StreetViewFragment;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.util.WindowInsetsHelper;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.lite.app.dialog.AppDialogs;
import com.dorrevan.lite.app.dialog.LocationSourceDialogFragment;
import com.dorrevan.lite.app.module.InfoPaneFragment;
import com.dorrevan.lite.app.module.mapv2.MapViewFragment;
import com.dorrevan.lite.app.module.preferences.ContactSupportPreference;
import com.dorrevan.lite.app.module.preferences.Preferences;
import com.dorrevan.scene.util.SceneUtils;

import dialog.AlertDialogBuilder;
import logging.Logger;
import app.prefs.SettingsManager;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainDrawerActivity extends AppCompatActivity implements MapViewFragment.MapFragmentListener, StreetViewFragment.ReturnToMapListener, EventBus.EventObserver {
	
	/**
	 * Bundle key under which onSaveInstanceState stores the selected module's enum name and
	 * onCreate reads it back.
	 */
	private static final String LAST_MODULE_KEY = "last_module_key";
	/**
	 * Constant switch; while true, onCreate places the loading fragment and hides the toolbar, and
	 * each delayed navigation makes the toolbar visible again.
	 */
	private static final boolean ENABLE_MODULE_FRAGMENT = true;
	private DrawerLayout mDrawerLayout;
	/**
	 * Module currently shown in the container; null until the first navigation or a restore from
	 * saved state, and it drives tutorial choice and the saved app_last_mode value.
	 */
	private InfoPaneFragment.SubFragmentType selectedModule = null;
	/**
	 * Seen flags are reloaded from SharedPreferences in every onResume and set by each tutorial's
	 * OK button before the next tutorial is chosen.
	 */
	private boolean infoPanelTutorialSeen = false;
	private boolean mapTutorialSeen = true;
	private boolean calibrationTutorialSeen = false;
	private boolean timeMachineTutorialSeen = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there; it delays
	 * navigation and the info panel tutorial animation by 500 ms.
	 */
	private final Handler handler = new Handler();
	/**
	 * Request codes matched in onRequestPermissionsResult to tell a camera answer from a storage
	 * answer.
	 */
	public static final int CAMERA_PERMISSION_REQUEST = 98;
	public static final int STORAGE_PERMISSION_REQUEST = 78;
	private InfoPaneFragment infoPaneFragment;
	/**
	 * Static, so a denial recorded here persists across activity instances in the same process;
	 * once storagePermissionDenied is set, saving shows the denied dialog instead of asking again.
	 */
	public static boolean cameraPermissionDenied = false;
	public static boolean storagePermissionDenied = false;
	/**
	 * True when the info panel reminder should be shown even though the info panel tutorial was
	 * already seen; computed in onCreate from the visit count and cleared by the tutorial's OK
	 * button.
	 */
	private boolean infoPanelReminderPending = false;
	private NavigationView navigationView;
	private FragmentManager.OnBackStackChangedListener backStackChangedListener;

	/**
	 * Hands the captured file to DialogHelper.showSendDetails; it is reached from the
	 * LIVE_SCREENSHOT_READY event and, with a null file, from the screenshot permission dialog's
	 * OK button.
	 */
	private void shareScreenshot(File screenshot)
	{
		DialogHelper.showSendDetails(this, screenshot);
		final InfoPaneFragment.SubFragmentType selectedModule = this.selectedModule;
		if (selectedModule != InfoPaneFragment.SubFragmentType.COMPASS && selectedModule != InfoPaneFragment.SubFragmentType.MAP && selectedModule != InfoPaneFragment.SubFragmentType.LIVE)
		{
			InfoPaneFragment.SubFragmentType subFragmentType = InfoPaneFragment.SubFragmentType.EPHEMERIS;
		}
	}

	/**
	 * Called when the drawer opens so tutorial overlays don't sit above it; onDrawerClosed later
	 * calls showNextTutorial2 to bring the right one back.
	 */
	private void hideVisibleTutorials()
	{
		int[] tutorialIds = new int[]{R.id.tutorial_calibration,
									  R.id.tutorial_info_panel,
									  R.id.tutorial_map,
									  R.id.tutorial_time_machine};
		for (int tutorialView1 : tutorialIds)
		{
			View tutorialView = findViewById(tutorialView1);
			if (tutorialView != null)
			{
				// Only overlays still visible are faded, so hidden ones are not animated again.
				if (tutorialView.getVisibility() == View.VISIBLE)
				{
					ViewAnimations.fadeOut(tutorialView, getResources().getInteger(android.R.integer.config_shortAnimTime));
				}
			}
		}
	}

	/**
	 * Candidate overlays; showNextTutorial2 picks at most one of these per call.
	 */
	private enum TutorialStep {CALIBRATION,MAP,INFO_PANEL,TIME_MACHINE}
	/**
	 * Does nothing but persist the mode when navModule is already selected, so picking the same
	 * drawer item twice does not rebuild the fragment.
	 */
	private void navigateToModule(InfoPaneFragment.SubFragmentType navModule, boolean clearExisting)
	{
		Logger.log("MainDrawerActivity.navigateToFragment()");
		if (selectedModule != navModule)
		{
			if (infoPaneFragment != null)
				Logger.log("MainDrawerActivity.navigateToFragment(): InfoPaneFragment is NOT null before branch before switchSceneViewMode!");
			else
				Logger.log("MainDrawerActivity.navigateToFragment(): InfoPaneFragment IS null before branch before switchSceneViewMode!");

			//if switching within an AR/Compass, don't offer animation
			if (((selectedModule == InfoPaneFragment.SubFragmentType.COMPASS && navModule == InfoPaneFragment.SubFragmentType.LIVE) ||
				 (selectedModule == InfoPaneFragment.SubFragmentType.LIVE && navModule == InfoPaneFragment.SubFragmentType.COMPASS)) &&
				infoPaneFragment != null &&
				infoPaneFragment.getSceneFragment() != null)
			{
				// Moving between compass and live keeps the existing scene fragment and only
				// switches its view mode, avoiding a fresh fragment and its fade; this needs a
				// live infoPaneFragment with a scene fragment, otherwise the full rebuild below
				// runs.
				SceneUtils.ViewMode mode = SceneUtils.ViewMode.Compass;
				if (navModule == InfoPaneFragment.SubFragmentType.LIVE)
					mode = SceneUtils.ViewMode.AR;


				infoPaneFragment.setSceneMode(mode);
			}
			else
			{
				Logger.log("MainDrawerActivity.navigateToFragment() : transitioning... " + selectedModule + " " + navModule);
				// Every other change builds a new InfoPaneFragment for navModule and passes it,
				// with the container id and a tag, to a transaction that fades between the old and
				// new views.
				final InfoPaneFragment fragment = InfoPaneFragment.newInstance(navModule);
				FragmentManager fragmentManager = getSupportFragmentManager();

				// Create a new Fragment to be placed in the activity layout
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.setCustomAnimations(android.R.anim.fade_in,
								 android.R.anim.fade_out);

				ft.replace(R.id.container, fragment, "info_fragment_tag");

				// Commit the transaction
				ft.commitAllowingStateLoss();

				// Kept so tutorial code can start and stop the new fragment's tutorial mode and so
				// the compass/live path above can reach its scene fragment.
				infoPaneFragment = fragment;
			}

			// Set before showNextTutorial2 because tutorial choice depends on which module is
			// active; with the drawer still open, the drawer's close listener shows the tutorial
			// instead.
			selectedModule = navModule;
			if (!mDrawerLayout.isDrawerOpen(GravityCompat.START))
				showNextTutorial2();
		}

		saveLastMode();
		Logger.log("MainDrawerActivity.navigateToFragment(): done");
	}

	private void saveLastMode()
	{
		// Maps the module to a fixed string, with "" for null or any other module; onCreate
		// restores only "ephemeris" and falls back to compass for every other value, so "map" or
		// "live" reopen as compass.
		PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this).edit().putString("app_last_mode", selectedModule == InfoPaneFragment.SubFragmentType.COMPASS ? "compass" :
				selectedModule == InfoPaneFragment.SubFragmentType.LIVE ? "live" :
						selectedModule == InfoPaneFragment.SubFragmentType.MAP ? "map" :
								selectedModule == InfoPaneFragment.SubFragmentType.EPHEMERIS ? "ephemeris" :
										selectedModule == InfoPaneFragment.SubFragmentType.STREETVIEW ? "streetview" : "").commit();
	}

	/**
	 * Both branches issue the same storage request with STORAGE_PERMISSION_REQUEST; only the log
	 * line differs, and the answer arrives in onRequestPermissionsResult.
	 */
	private void requestWriteExternalStoragePermission()
	{
		if (ActivityCompat
				.shouldShowRequestPermissionRationale(this,
														 Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			Logger.log("requestWriteExternalStoragePermission(): Displaying write external storage rationale to provide additional context.");
			ActivityCompat.requestPermissions(this,
													  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
													  STORAGE_PERMISSION_REQUEST);
		}
		else
		{
			Logger.log("requestWriteExternalStoragePermission(): Requesting write external storage permission directly");
			// Storage permission has not been granted yet. Request it directly.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
		}
	}

	/**
	 * The argument is negated before use: map and street view pass true, which sets the standard
	 * flag to false, while all other items set it to true.
	 */
	private void setupDemoModeForModule(final boolean isStandard)
	{
		Logger.log("MainDrawerActivity.setupDemoModeForModule(): isStandard: " + !isStandard);
		//handle pref changes
		boolean isStandard_arg = !isStandard;
		// Work is done only when the flag actually changes, so repeated selections in the same
		// group don't re-register listeners.
		if (isStandard_arg != PreferenceManagerProxy.isStandardPreferences())
		{
			// Order matters: the listener is removed from both preference sets before the flag
			// flips, then attached to the set that is now default and SettingsManager reloads from
			// it, so it never listens to the wrong set.
			Logger.log("MainDrawerActivity.setupDemoModeForModule(): mode changing: flipping listeners, refreshing value helper");

			//reset preferences
			PreferenceManagerProxy.unregisterListenerFromAllPreferences(this, SettingsManager.getInstance());

			//flip bit
			PreferenceManagerProxy.setIsStandardPreferences(isStandard_arg);

			//refresh listener, PVH
			PreferenceManagerProxy.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(SettingsManager.getInstance());
			SettingsManager.getInstance().reloadPreferences(PreferenceManagerProxy.getDefaultSharedPreferences(this));
		}
	}

	// Navigation drawer
	private void setupDrawerContent(final NavigationView prefNavigationView)
	{
		Logger.log("MainDrawerActivity.setupDrawerContent()");
		prefNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(final MenuItem menuItem)
			{
				// Drawer closes at once, but the navigation below waits 500 ms in the posted
				// runnable before running.
				mDrawerLayout.closeDrawers();
				Logger.log("MainDrawerActivity:onNavigationItemSelected(): " + menuItem.getItemId());
				// Map and street view count as full modules; every other item, including settings
				// and help, switches back to the standard preference set.
				final boolean isFull = (menuItem.getItemId() == R.id.nav_map || menuItem.getItemId() == R.id.nav_street_view);
				setupDemoModeForModule(isFull);
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// ENABLE_MODULE_FRAGMENT is a compile-time true, so this always reveals
						// the toolbar that onCreate hid while the loading fragment showed.
						if (ENABLE_MODULE_FRAGMENT)
						{
							final Toolbar toolbar = findViewById(R.id.toolbar);
							toolbar.setVisibility(View.VISIBLE);
						}

						// Module items go through navigateToModule; the rest start another
						// activity, open a dialog or launch the market link, and leave the current
						// module in place.
						switch (menuItem.getItemId())
						{
							case R.id.nav_compass:{
								Logger.log("MainDrawerActivity: onNavigationItemSelected(): compass");
								navigateToModule(InfoPaneFragment.SubFragmentType.COMPASS, false);}
								break;
							case R.id.nav_live_view:
								Logger.log("MainDrawerActivity: onNavigationItemSelected(): live");
								navigateToModule(InfoPaneFragment.SubFragmentType.LIVE, false);
								break;
							case R.id.nav_map:
								Logger.log("MainDrawerActivity: onNavigationItemSelected(): map");
								navigateToModule(InfoPaneFragment.SubFragmentType.MAP, false);
								break;
							case R.id.nav_street_view:
								Logger.log("MainDrawerActivity: onNavigationItemSelected(): street");
								navigateToModule(InfoPaneFragment.SubFragmentType.STREETVIEW, false);
								break;
							case R.id.nav_ephemeris:
								Logger.log("MainDrawerActivity: onNavigationItemSelected(): ephemeris");
								navigateToModule(InfoPaneFragment.SubFragmentType.EPHEMERIS, false);
								break;
							case R.id.nav_calibration:
								startActivity(new Intent(MainDrawerActivity.this, Calibration.class));
								break;
							case R.id.nav_settings:
								startActivity(new Intent(MainDrawerActivity.this, Preferences.class));
								break;
							case R.id.nav_share:
								AppDialogs.showUpgradeDialog(MainDrawerActivity.this);
								break;
							case R.id.nav_upgrade:{
								Intent upgradeAppIntent = new Intent(Intent.ACTION_VIEW);
								final String urlString = getString(R.string.link_market_full);
								upgradeAppIntent.setData(Uri.parse(urlString));
								startActivity(upgradeAppIntent);
								break;}
							case R.id.nav_help:
							startActivity(new Intent(MainDrawerActivity.this, Help.class));
							break;
							case R.id.nav_contact_support:
								ContactSupportPreference.sendSupportEmail(MainDrawerActivity.this);
								break;
						}
					}
				}, 500);

				// Evaluated immediately, not after the delay: returning true only for module items
				// marks them checked in the drawer, while action items return false so the
				// previous module stays highlighted.
				switch (menuItem.getItemId())
				{
					case R.id.nav_compass:
					case R.id.nav_live_view:
					case R.id.nav_map:
					case R.id.nav_street_view:
					case R.id.nav_ephemeris:
						menuItem.setChecked(true);
						return true;
					default:
						return false;
				}
			}
		});
	}

	/**
	 * Each tutorial method expects its overlay, with a tutorial_ok button inside, to be in the
	 * inflated layout; the OK handler sets the flag, saves it, fades out and chains to the next
	 * overlay.
	 */
	private void showCalibrationTutorial()
	{
		final View tutorialView = findViewById(R.id.tutorial_calibration);

		Button okButton = tutorialView.findViewById(R.id.tutorial_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				calibrationTutorialSeen = true;
				ViewAnimations.fadeOut(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
				// Written with commit so the flag is on disk before the next overlay is chosen;
				// onResume reloads the flags from these keys.
				PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this).edit().putBoolean("seen_tutorial_calibration_key", true).commit();
				showNextTutorial2();
			}
		});

		ViewAnimations.fadeIn(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
	}

	private void showInfoPanelTutorial()
	{
		final View tutorialView = findViewById(R.id.tutorial_info_panel);

		Button okButton = tutorialView.findViewById(R.id.tutorial_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Stops the fragment's tutorial animation started when the overlay was shown;
				// guarded because the field can still be null.
				if (infoPaneFragment != null) {
					infoPaneFragment.stopTutorialMode();
				}
				infoPanelTutorialSeen = true;
				ViewAnimations.fadeOut(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
				final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this);
				sharedPreferences.edit().putBoolean("seen_tutorial_info_panel_key", true).commit();
				// A pending reminder is recorded as seen and cleared here; otherwise the info
				// panel condition in showNextTutorial2 would still match and show the overlay
				// again at once.
				if (infoPanelReminderPending)
				{
					sharedPreferences.edit().putBoolean("pref_seen_info_panel_reminder", true).apply();
					infoPanelReminderPending = false;
				}
				showNextTutorial2();
			}
		});

		ViewAnimations.fadeIn(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));

		// Start animation after fade-in
		if (infoPaneFragment != null)
		{
			// Delayed 500 ms so the fragment's tutorial animation starts after the overlay has
			// begun fading in; the runnable reads the field at run time.
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run() { infoPaneFragment.startTutorialMode(); }
			}, 500);
		}
	}

	private void showMapTutorial()
	{
		final View tutorialView = findViewById(R.id.tutorial_map);

		Button okButton = tutorialView.findViewById(R.id.tutorial_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mapTutorialSeen = true;
				ViewAnimations.fadeOut(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
				PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this).edit().putBoolean("seen_tutorial_map_key", true).commit();
				showNextTutorial2();
			}
		});

		ViewAnimations.fadeIn(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
	}

	/**
	 * Picks the first unmet step in priority order: calibration only in compass or live, then time
	 * machine in any module, then map only in map, then info panel outside ephemeris. Example:
	 * calibration seen, time machine unseen, module map gives TIME_MACHINE; when all flags are set
	 * and no reminder is pending, nothing is shown.
	 */
	private void showNextTutorial2()
	{
		//determine if next tutorial should be shown, based on module that's active
		Logger.log("MainDrawerActivity:showNextTutorial()");
		TutorialStep tutorialStep = null;
		// If calibration is unseen but the module is map or ephemeris, this branch is skipped and
		// later steps are tried.
		if (!calibrationTutorialSeen && (selectedModule == InfoPaneFragment.SubFragmentType.COMPASS || selectedModule == InfoPaneFragment.SubFragmentType.LIVE))
			tutorialStep = TutorialStep.CALIBRATION;
		else
		if (!timeMachineTutorialSeen)
			tutorialStep = TutorialStep.TIME_MACHINE;
		else
		if (!mapTutorialSeen && selectedModule == InfoPaneFragment.SubFragmentType.MAP)
			tutorialStep = TutorialStep.MAP;
		else
		if ((!infoPanelTutorialSeen || infoPanelReminderPending) && selectedModule != InfoPaneFragment.SubFragmentType.EPHEMERIS)
			tutorialStep = TutorialStep.INFO_PANEL;

		if (tutorialStep != null)
		switch (tutorialStep)
		{
			case CALIBRATION:
				showCalibrationTutorial();
				break;
			case MAP:
				showMapTutorial();
				break;
			case INFO_PANEL:
				showInfoPanelTutorial();
				break;
			case TIME_MACHINE:
				showTimeMachineTutorial();
				break;
		}
	}

	/**
	 * Reached from the SAVE_LOCATION event: with storage granted the save dialog opens at once;
	 * after a recorded denial the settings dialog is shown; otherwise the system request is made
	 * and the save dialog waits for its answer.
	 */
	private void ensureStoragePermissionForSave()
	{
		if (ContextCompat
				.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			Logger.log("WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");
			DialogHelper.showLocationSave(this);
		}
		else
		{
			if (storagePermissionDenied)
			{
				showStoragePermissionDeniedDialog();
			}
			else
			{
				requestWriteExternalStoragePermission();
			}
		}
	}

	/**
	 * OK only closes the dialog; the other button opens the app's system settings page, where the
	 * permission can be granted by hand.
	 */
	private void showStoragePermissionDeniedDialog()
	{
		new AlertDialogBuilder(this)
				.setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						ActivityLocationSettings.openAppSettings(MainDrawerActivity.this);
					}
				}).setMessage(R.string.error_no_write_permission).create().show();
	}

	public MainDrawerActivity()
	{
	}

	/**
	 * Same layout as the storage dialog, but OK also calls shareScreenshot with a null file.
	 */
	private void showScreenshotPermissionDialog()
	{
		new AlertDialogBuilder(this)
				.setPositiveButton(R.string.dialog_gen_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						shareScreenshot(null);
					}
				})
				.setNegativeButton(R.string.activity_settings_name, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						ActivityLocationSettings.openAppSettings(getApplicationContext());
					}
				}).setMessage(R.string.error_screenshot_permission).create().show();
	}

	private void showTimeMachineTutorial()
	{
		final View tutorialView = findViewById(R.id.tutorial_time_machine);

		Button okButton = tutorialView.findViewById(R.id.tutorial_ok);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				timeMachineTutorialSeen = true;
				ViewAnimations.fadeOut(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
				PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this).edit().putBoolean("seen_tutorial_time_machine_key", true).commit();
				showNextTutorial2();
			}
		});

		ViewAnimations.fadeIn(tutorialView, getResources().getInteger(android.R.integer.config_longAnimTime));
	}

	/**
	 * Static, so it needs only a Context; the dialog can't be cancelled by back or an outside
	 * touch, so only the OK button dismisses it.
	 */
	public static void showWhatsNewDialog( final Context context)
	{
		Dialog dialog = new AlertDialogBuilder(context)
				 .setTitle(R.string.menu_choice_whats_new)
				 .setView(R.layout.dialog_changelog)
				 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					 @Override
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();
					 }
				 }).setCancelable(false).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
 	}

	/**
	 * When Play services are missing, a resolvable error shows GooglePlayErrorDialog with the
	 * result code; any other failure only shows a long toast.
	 */
	protected void checkGooglePlayServices(final Context context)
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int resultCode = googleAPI.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			// show fail UI to acquire Google Play Services
			if (googleAPI.isUserResolvableError(resultCode))
			{
				//show UI to get Google Play Services
				GooglePlayErrorDialog fragment = GooglePlayErrorDialog.newInstance(resultCode);
				fragment.show(getSupportFragmentManager(), "google_play_services_error_dialog");

			}
			else
			{
				Toast.makeText(context, R.string.map_v2_not_available, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Routes through the drawer menu instead of calling navigateToModule directly, so the same
	 * item listener runs: drawer closes, demo mode is set, the item is checked and navigation
	 * follows after the delay.
	 */
	@Override
	public void onStreetViewRequested()
	{
		navigationView.getMenu().performIdentifierAction(R.id.nav_street_view, 0);
	}

	@Override
	public void onReturnToMap()
	{
		navigationView.getMenu().performIdentifierAction(R.id.nav_map, 0);
	}

	/**
	 * Only delivered between onResume and onPause, since the observer is added and removed there.
	 */
	@Override
	public void onEvent(EventBus.EventType eventType, Object data)
	{
		switch (eventType) {
			case ENTER_LOCATION:
				DialogHelper.showLocationEntry(this, new DialogHelper.OnLocationPickedListener()
				{
					@Override
					public void onLocationPicked(Location location)
					{
						// Manual entry is reported to LocationBroker as a MANUAL source with
						// reason ENTERED.
						LocationBroker.getInstance().updateLocation(location, LocationBroker.LocationSource.MANUAL, LocationBroker.LocationUpdateReason.ENTERED);
					}
				});
				break;
			case SAVE_LOCATION:
				ensureStoragePermissionForSave();
				break;
			case LIVE_SCREENSHOT_READY:
				// For this event the payload is expected to be the screenshot File; the cast
				// relies on that.
				shareScreenshot((File)data);
				break;
		}
	}

	/**
	 * Passes every result to each attached fragment that is not being removed, so fragments that
	 * started an activity through this one can handle the answer themselves.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		Logger.log("MainDrawerActivity.onActivityResult(): " + requestCode + " " + resultCode);
		// pass to all fragments and allow it to determine if it should be handled
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager != null)
		{
			List<Fragment> backStackFragments = fragmentManager.getFragments();
			if (backStackFragments != null && backStackFragments.size() != 0)
			{
				for (Fragment fragment : backStackFragments)
				{
					if (fragment != null && !fragment.isDetached() && !fragment.isRemoving())
					{
						Logger.log("MainDrawerActivity.onActivityResult(): cascading");
						fragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}
	}

	/**
	 * Back with the drawer closed opens it; only with the drawer open does back reach the default
	 * handling.
	 */
	@Override
	public void onBackPressed()
	{
		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))
			super.onBackPressed();
		else
			mDrawerLayout.openDrawer(GravityCompat.START);
	}

	@Override
	@SuppressLint({"InflateParams", "InlinedApi", "NewApi"})
	protected void onCreate(Bundle savedInstanceState)
	{
		// Splash screen is installed before super.onCreate and edge-to-edge is enabled before the
		// content view is set.
		SplashScreen.installSplashScreen(this);
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);

		LocationExperienceManager.getInstance().initialize(this, R.raw.lite_location_experiences);
		Logger.log("MainDrawerActivity.onCreate() savedInstanceState null ? " + (savedInstanceState == null));
		// Restores the module saved by onSaveInstanceState; an empty or unknown enum name is
		// logged and ignored, leaving selectedModule null.
		if (savedInstanceState != null)
		{
			final String lastModuleKey = savedInstanceState.getString(LAST_MODULE_KEY);
			if (lastModuleKey != null && !"".equals(lastModuleKey))
			{
				try {
					selectedModule = InfoPaneFragment.SubFragmentType.valueOf(savedInstanceState.getString(LAST_MODULE_KEY));
				}
				catch (Exception e) {
					Logger.log("MainDrawerActivity.onCreate(): error unfreezing last module selection... lastModuleKey == " + lastModuleKey);
				}
			}
		}
		setContentView(R.layout.activity_main_drawer);
		WindowInsetsHelper.setSystemBarColors(this, getColor(R.color.theme_dark_medium), getColor(R.color.theme_dark_medium));
		
		// Handle system bars insets for edge-to-edge design
		// Store reference to activity for use in lambda
		final MainDrawerActivity activity = this;
		final View rootView = findViewById(R.id.drawer_layout);
		// Runs on every insets dispatch, so margins are compared before being set to avoid
		// needless relayouts.
		ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
			int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
			int bottomInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
			
			Toolbar toolbar = activity.findViewById(R.id.toolbar);
			int toolbarMinHeight = toolbar.getMinimumHeight();
			View infoPanelContainer = activity.findViewById(R.id.container);
			
			// For API 35+, always apply top padding to prevent overlap with system bars
			// For API 29-34, apply padding based on toolbar height heuristic
			int apiLevel = Build.VERSION.SDK_INT;
			// From API 35 the top inset is always applied; from API 29 to 34 it is applied only
			// when the toolbar has a minimum height above zero. Example: API 30, toolbar min
			// height 0 and top inset 63 skips the top adjustments.
			boolean isTargetingEdgeToEdge = apiLevel >= 35;
			
			if (topInset > 0 && ((apiLevel >= 29 && apiLevel < 35 && toolbarMinHeight > 0) || isTargetingEdgeToEdge))
			{
				WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
				
				// Add back the top margin to info panel container so it doesn't overlap with menu indicator
				ViewGroup.LayoutParams containerLayoutParams = infoPanelContainer.getLayoutParams();
				// Container's top margin is set to the top inset so the info panel sits below the
				// status bar and menu indicator.
				if (containerLayoutParams instanceof ViewGroup.MarginLayoutParams)
				{
					ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) containerLayoutParams;
					if (marginParams.topMargin != topInset)
					{
						marginParams.topMargin = topInset;
						infoPanelContainer.setLayoutParams(marginParams);
					}
				}
				
				// Clear any top margin on the nested Fragment's view so the container margin alone applies
				Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
				// Any top margin on the fragment's root view is zeroed so the inset is not added
				// twice on top of the container's margin.
				if (fragment != null && fragment.getView() != null)
				{
					View fragmentView = fragment.getView();
					ViewGroup.LayoutParams fragmentLayoutParams = fragmentView.getLayoutParams();
					if (fragmentLayoutParams instanceof ViewGroup.MarginLayoutParams)
					{
						ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) fragmentLayoutParams;
						if (marginParams.topMargin > 0)
						{
							marginParams.topMargin = 0;
							fragmentView.setLayoutParams(marginParams);
						}
					}
				}
				
				// Set background color to match drawer (dark_medium)
				infoPanelContainer.setBackgroundColor(activity.getColor(R.color.theme_dark_medium));
			}
			else
			{
				Logger.log("MainDrawerActivity: Skipping edge-to-edge adjustments");
			}
			
			// Apply bottom inset to the container and all tutorial views
			WindowInsetsHelper.applyBottomInsetToView(infoPanelContainer, insets);
			WindowInsetsHelper.applyBottomInsetToView(activity.findViewById(R.id.tutorial_time_machine), insets);
			WindowInsetsHelper.applyBottomInsetToView(activity.findViewById(R.id.tutorial_calibration), insets);
			WindowInsetsHelper.applyBottomInsetToView(activity.findViewById(R.id.tutorial_map), insets);
			WindowInsetsHelper.applyBottomInsetToView(activity.findViewById(R.id.tutorial_info_panel), insets);
			
			Logger.log("MainDrawerActivity: Container bottom padding set to: " + bottomInset);
			
			return insets;
		});

		final Toolbar toolbar = findViewById(R.id.toolbar);

		// load loading screen fragment first
		if (ENABLE_MODULE_FRAGMENT && findViewById(R.id.container) != null)
		{
			// Loading fragment is added only on a fresh start; after recreation the fragment
			// manager restores the existing container fragment.
			if (savedInstanceState == null)
			{
				if (ENABLE_MODULE_FRAGMENT)
					toolbar.setVisibility(View.INVISIBLE);

				// Create a new Fragment to be placed in the activity layout
				Fragment firstFragment = new LoadingScreenFragment();

				// In case this activity was started with special instructions from an
				// Intent, pass the Intent's extras to the fragment as arguments
				firstFragment.setArguments(getIntent().getExtras());

				// Add the fragment to the container
				getSupportFragmentManager().beginTransaction()
						.add(R.id.container, firstFragment).commit();
			}
		}

		// apply default values from the preference screens
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// With the last argument false, default values are written only if defaults were never
		// applied before, so user changes are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_advanced, false);

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// First-run setup runs once, guarded by initial_setup_done_key, and both preference sets
		// are written with commit before any module reads them.
		if (!preferences.contains("initial_setup_done_key"))
		{
			// Marking the current version's what's new key here keeps a fresh install from showing
			// the changelog; onResume shows it only when the key for the current version_name is
			// missing.
			String versionName = getString(R.string.version_name);
			SharedPreferences.Editor editor = preferences.edit();
			//defaults: unit type depending on Locale, initial setup done, mark whats new seen
			editor.putString("unit_type", (Locale.US.equals(Locale.getDefault()) || Locale.UK.equals(Locale.getDefault())) ? "imperial" : "metric")
			.putBoolean("initial_setup_done_key", true)
			.putBoolean("whats_new_seen__" + versionName, true);

			// Devices without a compass sensor default compass_sensor to none.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS))
			{
				editor.putString("compass_sensor", "none");
			}

			//commit changes now
			editor.commit();

			// set the same defaults in the demo mode preferences
			SharedPreferences.Editor demoEditor = PreferenceManagerProxy.getDemoSharedPreferences(this).edit();
			// Copies every stored value into the demo preferences so both sets start alike; only
			// String, Integer, Float and Boolean are copied, and other types such as Long or
			// string sets are only logged.
			Map<String, ?> liteKeys = preferences.getAll();
			for (final Map.Entry<String, ?> entry : liteKeys.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (value instanceof String)
				{
					demoEditor.putString(key, (String)value);
					Logger.log("MainDrawerActivity.onCreate(): demo prefs: String for key: " + key + " value: " + value);
				}
				else
				if (value instanceof Integer)
				{
					demoEditor.putInt(key, (Integer) value);
					Logger.log("MainDrawerActivity.onCreate(): demo prefs: Integer for key: " + key + " value: " + value);
				}
				else
				if (value instanceof Float)
				{
					demoEditor.putFloat(key, (Float) value);
					Logger.log("MainDrawerActivity.onCreate(): demo prefs: Float for key: " + key + " value: " + value);
				}
				else
				if (value instanceof Boolean)
				{
					demoEditor.putBoolean(key, (Boolean) value);
					Logger.log("MainDrawerActivity.onCreate(): demo prefs: Boolean for key: " + key + " value: " + value);
				}
				else
					Logger.log("MainDrawerActivity.onCreate(): demo prefs: can't find type for key: " + key);
			}
			//commit changes now
			demoEditor.commit();
		}

		// Custom location view is inflated without a parent and set to fill the action bar.
		setSupportActionBar(toolbar);

		// Set up the action bar.
		final ActionBar actionBar = getSupportActionBar();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View actionbarOverlay = inflater.inflate(R.layout.ab_location, null, false);

		actionBar.setDisplayShowCustomEnabled(true);

		Drawable d = getResources().getDrawable(R.drawable.ic_menu_white_24dp);
		d.setColorFilter(getResources().getColor(R.color.theme_medium_gray), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(d);

		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(actionbarOverlay, params);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Tapping the location button or the progress indicator opens the location source dialog;
		// tapping the text opens the location info dialog.
		View locationIcon = actionBar.getCustomView().findViewById(R.id.ab_location_button);
		locationIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LocationSourceDialogFragment.newInstance().show(getSupportFragmentManager(), "LocationDialog");
			}
		});

		View progressBar = actionBar.getCustomView().findViewById(R.id.ab_location_progress);
		progressBar.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LocationSourceDialogFragment.newInstance().show(getSupportFragmentManager(), "LocationDialog");
			}
		});

		View locationTextContainer = actionBar.getCustomView().findViewById(R.id.ab_location_text_container);
		locationTextContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppDialogs.showLocationInfoDialog(MainDrawerActivity.this);
			}
		});

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		if (navigationView != null)
		{
			Logger.log("MainDrawerActivity.onCreate(): setting up drawer content");
			setupDrawerContent(navigationView);
		}
		else
		{
			Logger.log("MainDrawerActivity.onCreate(): navigation view is NULL!!");
		}

		// Stored in the field after setup so the map and street view callbacks can trigger menu
		// items later.
		this.navigationView = navigationView;

		checkGooglePlayServices(this);

		// Show sliding menu the first time
		boolean drawerLearned = preferences.getBoolean("navigation_drawer_learned", false);
		// On first launch the drawer opens once to show it exists, and the flag is committed so it
		// is not opened automatically again.
		if (!drawerLearned)
		{
			mDrawerLayout.openDrawer(GravityCompat.START);
			preferences.edit().putBoolean("navigation_drawer_learned", true).commit();
		}

		//init to last mode used
		String lastMode = preferences.getString("app_last_mode", "compass");
		Logger.log("MainDrawerActivity.onCreate(): performing menu selection: " + lastMode);

		// Restores the last module through the drawer item listener, so it runs delayed like a
		// user selection.
		if ("ephemeris".equals(lastMode))
			navigationView.getMenu().performIdentifierAction(R.id.nav_ephemeris, 0);
		else
			navigationView.getMenu().performIdentifierAction(R.id.nav_compass, 0);

		// Set after the initial selection; opening the drawer hides overlays and closing it
		// chooses the next one.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
		{
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {}

			@Override
			public void onDrawerStateChanged(int newState){}

			@Override
			public void onDrawerOpened(View drawerView)
			{
				hideVisibleTutorials();
			}

			@Override
			public void onDrawerClosed(View drawerView)
			{
				showNextTutorial2();
			}
		});

		// Reminder is only considered from the third launch on: the count read here is 0 on the
		// first onCreate, 1 on the second and 2 on the third. It is pending only if the user never
		// toggled a non-sun pane and has not yet seen the reminder.
		final int visitCount = preferences.getInt("pref_visit_count", 0);
		if (visitCount >= 2)
		{
			infoPanelReminderPending = !preferences.getBoolean("pref_any_non_sun_pane_toggle", false)
					&& !preferences.getBoolean("pref_seen_info_panel_reminder", false);
		}
		// Incremented after the check, with apply, on every onCreate including recreations.
		preferences.edit().putInt("pref_visit_count", visitCount + 1).apply();
	}


	@Override
	protected void onDestroy()
	{
		Logger.log("MainDrawerActivity.onDestroy()");
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home button opens the drawer, matching the menu icon set on the action bar.
		if (item.getItemId() == android.R.id.home)
		{
			mDrawerLayout.openDrawer(GravityCompat.START);

			return true;
		}
		else return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		Logger.log("MainDrawerActivity.onPause(): lastSelectedModule: " + selectedModule + " " + this);

		// Unregisters what onResume registered, so events and preference changes are not handled
		// while paused.
		EventBus.getInstance().removeObserver(this);
		Logger.log("MainDrawerActivity.onPause(): unregistering PreferenceValueHelper from lite + demo shared prefs");
		PreferenceManagerProxy.unregisterListenerFromAllPreferences(this, SettingsManager.getInstance());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull
	String[] permissions, @NonNull
	int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Logger.log("MainDrawerActivity.onRequestPermissionsResult: called.. requestCode: " + requestCode);
		// A camera denial is only recorded in the static flag; a storage answer either opens the
		// save dialog or records the denial and explains how to grant it in settings.
		if (requestCode == CAMERA_PERMISSION_REQUEST)
		{
			Logger.log("MainDrawerActivity.onRequestPermissionResult(): Received response for Camera permission request.");
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				Logger.log("MainDrawerActivity.onRequestPermissionResult(): CAMERA permission has now been granted. Showing preview.");
			}
			else
			{
				Logger.log("MainDrawerActivity.onRequestPermissionResult(): CAMERA permission was NOT granted.");
				cameraPermissionDenied = true;
			}
		}
		else if (requestCode == STORAGE_PERMISSION_REQUEST)
		{
			Logger.log("MainDrawerActivity.onRequestPermissionResult(): Received response for Camera permission request.");
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				DialogHelper.showLocationSave(this);
				Logger.log("MainDrawerActivity.onRequestPermissionResult(): CAMERA permission has now been granted. Showing preview.");
			}
			else
			{
				Logger.log("MainDrawerActivity.onRequestPermissionResult(): CAMERA permission was NOT granted.");
				storagePermissionDenied = true;
				showStoragePermissionDeniedDialog();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Logger.log("MainDrawerActivity.onResume(): lastSelectedModule: " + selectedModule + " " + this + " mDrawerLayout: " + mDrawerLayout);

		// FLAG_LAYOUT_NO_LIMITS is cleared unless the screen mode is immersive.
		if (SettingsManager.getInstance().getScreenMode() != SettingsManager.ScreenMode.IMMERSIVE)
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		Logger.log("MainDrawerActivity.onResume(): registering PreferenceValueHelper isStandard?" + PreferenceManagerProxy.isStandardPreferences());
		// Uses whichever preference set is current, standard or demo; SettingsManager reloads from
		// it before the listener is attached so it starts from current values.
		SharedPreferences defaultPrefs = PreferenceManagerProxy.getDefaultSharedPreferences(this);
		SettingsManager.getInstance().reloadPreferences(defaultPrefs);
		defaultPrefs.registerOnSharedPreferenceChangeListener(SettingsManager.getInstance());

		EventBus.getInstance().addObserver(this);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainDrawerActivity.this);
		// Seen flags are refreshed from storage here because they may have changed while another
		// screen was showing; mapTutorialSeen is set to true directly.
		infoPanelTutorialSeen = sharedPreferences.getBoolean("seen_tutorial_info_panel_key", false);
		mapTutorialSeen = true;
		timeMachineTutorialSeen = sharedPreferences.getBoolean("seen_tutorial_time_machine_key", false);
		calibrationTutorialSeen = sharedPreferences.getBoolean("seen_tutorial_calibration_key", false);

		// Keeps selectedModule in step with the fragment in the container after back stack
		// changes; the cast expects an InfoPaneFragment there.
		if (backStackChangedListener != null)
			getSupportFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
		backStackChangedListener = new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				Logger.log("MainDrawerActivity.onBackStackChanged()...");
				InfoPaneFragment infoPaneFragment = (InfoPaneFragment) getSupportFragmentManager().findFragmentById(R.id.container);
				if (selectedModule != infoPaneFragment.viewMode)
				{
					selectedModule = infoPaneFragment.viewMode;
				}
			}
		};
		getSupportFragmentManager().addOnBackStackChangedListener(backStackChangedListener);

		// Key includes version_name, so the changelog appears once per version, and the flag is
		// committed right after the dialog is shown.
		final boolean hasSeenWhatsNew = sharedPreferences.getBoolean("whats_new_seen__" + getString(R.string.version_name), false);
		if (!hasSeenWhatsNew)
		{
			showWhatsNewDialog(this);
			sharedPreferences.edit().putBoolean("whats_new_seen__" + getString(R.string.version_name), true).commit();
		}

		// Tutorials are chosen on resume only with the drawer closed; with it open, the drawer's
		// close listener does it later.
		if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(GravityCompat.START))
		{
			showNextTutorial2();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Logger.log("MainDrawerActivity.onSaveInstanceState(): " + this + " " + selectedModule);

		// Nothing is saved when no module is selected yet, and onCreate then leaves selectedModule
		// null.
		if (selectedModule != null)
			outState.putString(LAST_MODULE_KEY, selectedModule.name());
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Logger.log("MainDrawerActivity.onStart()");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		Logger.log("MainDrawerActivity.onStop()");
	}
}
