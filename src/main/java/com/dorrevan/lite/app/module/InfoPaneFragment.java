package com.dorrevan.lite.app.module;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.pririlix.sunsurveyorcore.listeners.LocationCallback;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.services.AddressLookupService;
import com.pririlix.sunsurveyorcore.services.AddressLookupService.AddressLookupError;
import com.pririlix.sunsurveyorcore.services.AddressLookupService.AddressLookupListener;
import com.pririlix.sunsurveyorcore.services.ElevationService;
import com.pririlix.sunsurveyorcore.services.ElevationService.ElevationError;
import com.pririlix.sunsurveyorcore.services.LocationStorageException;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorcore.services.TimezoneService.LookupError;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.LocationAvailability;
import com.pririlix.sunsurveyorcore.utility.ImmersiveModeUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorcore.view.AutoResizeTextView;
import com.pririlix.sunsurveyorcore.view.DraggableView;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.dialog.DialogHelper.ElevationValue;
import com.dorrevan.app.module.LocationList;
import com.dorrevan.app.module.help.Help;
import com.dorrevan.app.module.scene.SceneViewFragment;
import com.dorrevan.app.module.streetview.StreetViewFragment;
import com.dorrevan.app.pane.InfoPanePagerAdapter;
import com.dorrevan.app.services.EventBus;
import com.dorrevan.app.services.EventBus.EventType;
import com.dorrevan.app.services.LocationBroker;
import com.dorrevan.app.services.LocationBroker.LocationObserver;
import com.dorrevan.app.services.LocationBroker.LocationSource;
import com.dorrevan.app.services.LocationBroker.LocationUpdateReason;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.app.services.TimeTickNotifier.TimeTickObserver;
import com.dorrevan.app.timemachine.TimeMachine;
import com.dorrevan.app.timemachine.TimeMachine.Span;
import com.dorrevan.app.timemachine.TimeMachine.TimeKeepingMode;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.LocationExperienceManager.ExperienceContext;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.lite.app.ApplicationState;
import com.dorrevan.lite.app.dialog.AppDialogs;
import com.dorrevan.scene.util.SceneUtils;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import app.placeholders.Placeholders;
import dialog.AlertDialogBuilder;
import logging.Logger;
import sky.RenderConfig;
import app.prefs.SettingsManager;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as observer for four sources: EventBus events (onEvent), data model changes
 * (onDataChanged), pager scrolling (onPage* methods) and experience changes. Each registration
 * happens in onResume or onActivityCreated, and the matching removal in onPause or onDestroyView.
 */
public class InfoPaneFragment  extends   androidx.fragment.app.Fragment 
																					implements 	EventBus.EventObserver, 								
																								SunMoonDataModel.DataModelListener,
																								ViewPager.OnPageChangeListener,LocationExperienceManager.LocationExperienceChangeObserver{	

	/**
	 * Stays null when the inflated layout has no R.id.pager, so every pager use below is guarded
	 * by a null check.
	 */
	protected ViewPager 						pager;
	protected InfoPanePagerAdapter 			pagerAdapter;

	/**
	 * Request code passed to requestPermissions by showStoragePermissionDialog.
	 */
	public 	static final int WRITE_STORAGE_REQUEST_CODE = 80;
	
	/**
	 * The fragment placed into R.id.fragment_placeholder by onCreateView; onDestroyView removes it
	 * with a separate transaction.
	 */
	private Fragment childFragment = null;
	
	/********************************************************
	 *
	 * enums
	 *
	 *********************************************************/
	public static enum SubFragmentType { MAP, COMPASS, LIVE, EPHEMERIS, STREETVIEW }
	/********************************************************/

	private static final String SUBFRAGMENT_TYPE_KEY = "subfragment_type";
	/**
	 * Static, so a missing sensor found by one instance carries over to later ones. onCreateView
	 * only re-queries while this is true, and onStart always re-queries it.
	 */
	private static boolean hasCompassSensor = true;
	
	/*!
	 * Demo messages are shown once per process
	 */
	private static boolean demoMapMessageShown = false;
	/**
	 * Both demo flags are static and are set before their dialog is shown, so each message appears
	 * at most once per process even when the fragment is recreated.
	 */
	private static boolean demoStreetViewMessageShown = false; 
		
	/********************************************************
	 *
	 * Constants and internal data
	 *********************************************************/
	public static final int MAP_REQUEST_CODE =  1337;
	/**
	 * Bundle key under which onSaveInstanceState stores viewMode.name() and onCreateView reads it
	 * back with valueOf.
	 */
	private static final String LAST_SUBFRAGMENT_KEY = "last_subfragment key";
	/**
	 * Chosen by newInstance, replaced by the saved-state value in onCreateView and changed by
	 * setSceneMode. Layout choice, warnings, the location button and the experience context all
	 * branch on it.
	 */
	public SubFragmentType viewMode = SubFragmentType.COMPASS;
	/**
	 * Only used by timezoneListener.onResult, which switches its zone to each looked-up timezone
	 * id.
	 */
	private Time time = new Time();
	/**
	 * These four display strings are shared by the lookup listeners. updateLocationText joins
	 * them, persistApplicationState saves them and loadSavedState restores them. An empty string
	 * means "unknown", and the observer uses that to decide whether a lookup is needed.
	 */
	private String addressSecondary = "";	
	private String primaryAddress = "";
	private String timezoneName = "";
	private String elevationText = "";
	
	/**
	 * Static, so the collapsed or expanded state of the pager survives view recreation.
	 * onCreateView collapses the new pager at once when this is false.
	 */
	private static boolean infoPaneExpanded = true;
	/**
	 * When true, openLocationList shows the settings dialog instead of asking for the storage
	 * permission again.
	 */
	private static boolean storageRationaleShown = false;
	
	/**
	 * 3 * 60 * 1000 = 180000 ms. This is the gap between device location requests while tracking
	 * is on.
	 */
	private static final int LOCATION_REFRESH_INTERVAL_MS = 3*60*1000;		//3 minutes
	/**
	 * Duration of the highlight-to-normal text colour fade used after user-driven changes.
	 */
	private static final int TEXT_ANIMATION_MS = 750;
	private static final int CHEVRON_FADE_DURATION_MS  = 1500;
	/**
	 * Chevrons stay fully visible for 8000 ms, then fade over 1500 ms.
	 */
	private static final int CHEVRON_FADE_DELAY_MS = 8000;
	
	/**
	 * A warning banner stays for 5000 ms before its hide task collapses it over 350 ms.
	 */
	private static final int WARNING_SHOW_MS = 5*1000;
	private static final int WARNING_HIDE_MS = 350;
	private static final int TEXT_FLASH_MS = 750;
	
	/**
	 * Index used to wrap forward from the last pane and as the default start page for the
	 * tutorial.
	 */
	public static final int PAGE_FIRST = 0;
	
	/************************************************************
	 *
	 * Sub fragments we include
	 * 
	 ************************************************************/
	private SceneViewFragment sceneFragment;
	/**
	 * Only assigned in MAP mode; otherwise it stays null, which is why the elevation and event
	 * handlers check it before forwarding.
	 */
	private com.dorrevan.lite.app.module.mapv2.MapViewFragment mapFragment;
	
	/**
	 * Built in onActivityCreated, registered in onResume and unregistered in onPause.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;
	/**
	 * Captured in onAttach from PreferenceManagerProxy. It selects standard or demo preferences in
	 * persistApplicationState and onPause, and saved state versus experience mode in
	 * initializeAppState.
	 */
	boolean standardPrefs = true;
	/**
	 * Key of the selected info pane, used rather than an index because pagerAdapter.reload can
	 * change the order of panes.
	 */
	private String selectedPaneKey = "pane_sun";
	
	/**
	 * Created in onActivityCreated and registered with TimeTickNotifier there; onDestroyView
	 * removes it.
	 */
	private TimeTickNotifier.TimeTickObserver timeBrokerClient;
	/**
	 * One-shot flag: set when the time changes from a tick, the now button or a picker, and
	 * cleared by updateTimeLabels after it flashes the labels.
	 */
	private boolean timeChangedByUser = false;
	
	
	/*!
	 * Warning views
	 * 
	 */
	private int appWarningHeight = 0;
	/**
	 * Banner heights in pixels, read from dimensions in onCreateView. The app warning height is
	 * raised to at least the timezone warning height.
	 */
	private int timezoneWarningHeight = 0;
	/**
	 * May run after the view is gone (posted with a delay), hence the getView() null check before
	 * looking up the banner.
	 */
	private Runnable hideAppWarningTask = new Runnable() {
		public void run() {	
			if (getView() == null) {
				return;
			}
			View warning = getView().findViewById(  R.id.app_warning_container );
			if (warning != null) {
				ViewAnimations.collapseHeightAnimated(warning, WARNING_HIDE_MS);
			}
		}
	};	
	/**
	 * Same pattern as hideAppWarningTask but for the timezone banner; applyTimezone also calls it
	 * directly to hide a banner that is still showing.
	 */
	private Runnable hideTimezoneWarningTask = new Runnable() {
		public void run() {	
			if (getView() == null) {
				return;
			}
			View warning = getView().findViewById(  R.id.timezone_warning_container );
			if (warning != null) {
				ViewAnimations.collapseHeightAnimated(warning, WARNING_HIDE_MS);
			}
		}
	};		
	
	
	
	/*!
	 * 
	 * Set once the user denied location permission, reset on pause
	 */
	private boolean locationPermissionDenied = false;
	
	/*!
	 * 
	 * Id of the timezone last applied
	 */
	private String timezoneId = "";

	
	/**
	 * Bound to the looper of the thread that constructs the fragment; every delayed task in this
	 * class goes through this one Handler, so removeCallbacks on it cancels them reliably.
	 */
	private Handler handler = new Handler();

	/*!
	 * Util to return coordinates for display in the sub panel
	 * 
	 */
	public static String formatCoordinates(Context context, Location location) {
		
		// Uses absolute values plus hemisphere letters. For example, latitude -33.5 and longitude
		// 151.2 give formatDegrees(33.5) + S abbreviation + two spaces + formatDegrees(151.2) + E
		// abbreviation. Zero counts as north or east because the tests are >= 0.
		if (location != null) {
			return    FormatUtil.formatDegrees( Math.abs(location.getLatitude()))
					+ context.getString( location.getLatitude()>=0 ? R.string.compass_n_abbrev : R.string.compass_s_abbrev )
					+ "  "
					+ FormatUtil.formatDegrees( Math.abs( location.getLongitude() ) )
					+ context.getString( location.getLongitude()>=0 ? R.string.compass_e_abbrev: R.string.compass_w_abbrev );
		}
		
		// A null location yields an empty string, which the callers treat as "no address".
		return "";
	}
	
	/*!
	 * Map scene mode to sub fragment
	 * 
	 */
	private SubFragmentType toSubFragmentForScene(SceneUtils.ViewMode mode) {
		// AR maps to LIVE. Every other mode, including None, maps to COMPASS.
		switch (mode) {
			case  AR:
				return SubFragmentType.LIVE;
				
			case None:
				// No break here, so None is logged and then falls through to the COMPASS result.
				Logger.log("InfoPaneFragment.getSubFragmentForSceneMode(): scene mode is none!");
			case Compass: 
			default:
				return SubFragmentType.COMPASS;
		}
	}
	
	/*!
	 * 
	 * Turn off tracking and tell the user no location source is available
	 * 
	 */
	private void onLocationPermissionDenied() {
		// Tracking is switched off before the dialog appears, so the preference already reads
		// false while the dialog is open.
		disableLocationTracking();
		AppDialogs.showNoLocationSourcesDialog(getActivity());
	}
	
    /*!
     * Primary controller of location / gps mode.  
     * 
     */
    private void handleLocationTracking(boolean track) {
		// Called from onResume and from preferenceListener when app_track_location changes. It
		// updates the action-bar button and either schedules locationRefreshTask or stops the
		// listener.
		Logger.log( "InfoPaneFragement.handleLocationTracking(): " + track );
		
		if ( getActivity() != null ) {
			// Assumes the host is an AppCompatActivity whose action bar has a custom view
			// containing the location button and progress bar.
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			ImageButton locationButton = (ImageButton)actionBar.getCustomView().findViewById( R.id.ab_location_button );
			ProgressBar progress = (ProgressBar)actionBar.getCustomView().findViewById( R.id.ab_location_progress );
			View warning = getView().findViewById(R.id.app_warning_container);
			
			// With location services off, turning tracking on is refused:
			// onLocationPermissionDenied clears the preference and shows the no-source dialog.
			if (track && !LocationAvailability.isLocationEnabled(getActivity())) {
				onLocationPermissionDenied();
				return;
			}
			
			if (track) {		//case TRUE
				
				locationButton.setImageResource( R.drawable.ic_gps_fixed_white_48dp );
				locationButton.setColorFilter(ContextCompat.getColor(getContext(),R.color.theme_highlight));
				if (warning != null) {
					warning.setVisibility(View.GONE);
				}
				
				// Converts the nanoTime difference to milliseconds. For example, a fix 60 s ago
				// gives 60000 ms, which is within 180000, so the next refresh is posted 120000 ms
				// from now and no request is made immediately.
				long elapsedMsFromRefresh = (System.nanoTime() - LocationBroker.getLastDeviceResolutionTime())/(1000*1000);
				if (LocationBroker.getLastDeviceResolutionTime() != -1 && elapsedMsFromRefresh <= LOCATION_REFRESH_INTERVAL_MS) {
					// An elapsed value of exactly 0 schedules nothing but still returns, so no
					// immediate request is made either.
					if (elapsedMsFromRefresh > 0  &&   elapsedMsFromRefresh <= LOCATION_REFRESH_INTERVAL_MS) {
						handler.removeCallbacks(locationRefreshTask);
						handler.postDelayed(locationRefreshTask, LOCATION_REFRESH_INTERVAL_MS - elapsedMsFromRefresh );
					}
					// A recent enough fix exists, so the code returns without starting a new
					// request.
					return;
				} 
				
				// The Play-services listener may not be ready yet. In that case the first request
				// is delayed 2000 ms instead of being posted at once.
				if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
					
					com.dorrevan.app.services.OneShotLocationListener listener = ((com.dorrevan.app.services.OneShotLocationListener)locationListener);
					
					if (listener.isAvailable())	{
						handler.removeCallbacks(locationRefreshTask);
						handler.post(locationRefreshTask);
					}
					else {
						handler.removeCallbacks(locationRefreshTask);
						handler.postDelayed(locationRefreshTask, 2000);
					}
				}
				else {
					handler.removeCallbacks(locationRefreshTask);
					handler.post(locationRefreshTask);
				}
			}
			else {
				
				// Turning tracking off cancels any scheduled refresh before stopping the active
				// listener, so no new request can start afterwards.
				handler.removeCallbacks(locationRefreshTask);
				
				// The listener is one of the two concrete types created in onAttach or onResume;
				// each has its own stop method, hence the cast per type.
				if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
					((com.dorrevan.app.services.OneShotLocationListener)locationListener).cancelRequest();			
				}
				else {
					((com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener)locationListener).removeLocationUpdates();				
				}
				
				/*
				 * always set correct state
				 * 
				 */
				locationButton.setImageResource( R.drawable.ic_gps_off_white_48dp );
				// The grey "off" tint and visible button are set on every off call, whatever state
				// the button was in before.
				locationButton.setColorFilter(ContextCompat.getColor(getContext(),R.color.location_off_color));
				locationButton.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);

				/*!
				 * Only warn in the views that need the location
				 * 
				 */
				if (viewMode == SubFragmentType.COMPASS || viewMode == SubFragmentType.LIVE) {
					showLocationNotTracking(warning);
				}
			}
		}
	}
    
    /*!
     * Standard mode loads the saved state, demo mode enters the experience mode
     * 
     */
    private void initializeAppState() {
    	Logger.log("InfoPAneFragment.initializeApplicationState()");
		// Standard mode restores the persisted location and texts through loadSavedState with
		// reason INITIAL. Demo mode hands over to the experience manager with PANORAMA for street
		// view and MAP otherwise.
		if (standardPrefs) {
			ApplicationState.getInstance().initializeState(getActivity());
			loadSavedState( LocationBroker.LocationUpdateReason.INITIAL );
		}
		else {
			ApplicationState.getInstance().enterExperienceMode(getActivity(),   (viewMode==SubFragmentType.STREETVIEW  ? ExperienceContext.PANORAMA : ExperienceContext.MAP  ) );
    	}
    }
    
    /*!
     * 
     *   Restores the time machine from the application state
     *
     */
    private void refreshTimeMachine() {
    	// Needs the view to exist; it is called from loadSavedState and from a delayed runnable
    	// after an experience change.
    	final Button span = (Button) getView().findViewById(R.id.time_machine_span);
		final TimeMachine machine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
		
		final TextView primary = (TextView) getView().findViewById(R.id.time_machine_primary);
		final TextView secondary = (TextView) getView().findViewById(R.id.time_machine_secondary);
		final ImageButton nowButton = (ImageButton) getView().findViewById(R.id.time_machine_now_button);
		final TextView dot = (TextView) getView().findViewById(R.id.time_machine_dot);
    	
    	// With a saved time, the mode, step and timezone text are restored. The saved time itself
    	// is applied only in ADHOC mode, because CLOCK mode follows the current time. Without a
    	// saved time the slider starts at the current time.
    	if (ApplicationState.getInstance().getTime() != null) {
			machine.setTimeKeepingMode(ApplicationState.getInstance().getTimeMachineMode());
			if (ApplicationState.getInstance().getTimeMachineMode() == TimeKeepingMode.ADHOC) {
				machine.setTime(ApplicationState.getInstance().getTime().toMillis(false));	
			}
			machine.setSpan(ApplicationState.getInstance().getTimeMachineStep());
			timezoneName = ApplicationState.getInstance().getTimezoneText();			
		}
		else {
			machine.setTimeInternal(System.currentTimeMillis(), false);
		}
		
		/*
		 * Update components 
		 * 
		 */
		updateTimeMachineSpan(span, machine, nowButton,primary,secondary,dot );    	
    }
    
    
    /*!
     * Start up / load saved app state. 
     * 
     */
    private void loadSavedState(LocationUpdateReason reason) {
    	    	
    	// The texts are copied before the broker update, so when the observer handles INITIAL it
    	// finds primaryAddress non-empty and can skip the address lookup.
    	primaryAddress = 	ApplicationState.getInstance().getAddressPrimary();
    	addressSecondary = 	ApplicationState.getInstance().getAddressSecondary();
    	timezoneName =    	ApplicationState.getInstance().getTimezoneText();
    	elevationText = 	ApplicationState.getInstance().getElevationText();
       	
       	refreshTimeMachine();

       	// This publishes the restored location through the broker, so the same observer path runs
       	// as for any other location change.
       	LocationBroker.getInstance().updateLocation(  ApplicationState.getInstance().getLocation(),  LocationBroker.LocationSource.MANUAL ,  reason);
    }
    
    /*========================================================
    *
    *	GMS. 
    *
    *=========================================================
    */
    private boolean isPlayServicesAvailable(Context context) {

    	// Only SUCCESS counts; any other status (missing, needs update, disabled) falls back to
    	// the platform location listener.
    	return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
    
    /*================================================================================
     * 
     * No implementations yet
     * 
     *================================================================================
     */
    private void onSearchLocationEntry() { }
    
   /*!
    *   Opens up the UI for the saved locations
    *   
    */
    private void openLocationList() {
    	// The location list is opened only with write-storage permission. Its result comes back
    	// with request code 0, which onActivityResult handles as a stored location.
    	if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
    			== PackageManager.PERMISSION_GRANTED ) {

        	Logger.log("InfoPaneFragment: WRITE_EXTERNAL_STORAGE permission has already been granted. Displaying dialog.");

        	Intent locationListIntent = new Intent(getActivity(), LocationList.class);
    		startActivityForResult(locationListIntent,0);	
    	}
    	else {
    		
    		// Once storageRationaleShown is set, the user is sent to app settings instead of being
    		// asked again.
    		if (storageRationaleShown) {
    			showDemoPlaceholderDialog();
    		}
    		else {
    			showStoragePermissionDialog();    			
    		}
    	}
    }

	/**
	 * Resolves a typed place name to a Location in the background. doInBackground fills
	 * foundLocation and resultAddress and returns "Success" or "Error"; onPostExecute reads both
	 * on the main thread.
	 */
	private class LocationSearchTask extends AsyncTask<String,Void,String> {
		
		private Location foundLocation;
		private String resultAddress = "";
		
		@Override
		protected String doInBackground(String... params) {
			// With no network, the lookup is skipped and reported as an error.
			if (!ActivityLocationSettings.isNetworkConnected(getActivity())) {
				return "Error";
			}
			
			 Geocoder geoCoder = new Geocoder( getActivity(), Locale.getDefault() );
			    
			    try {
			    	
			    	// Asks the platform geocoder for at most one match.
			    	List<Address> addresses = geoCoder.getFromLocationName(params[0], 1);
			        if (addresses != null && addresses.size() > 0 )   {
			        	Address address = addresses.get(0);
			        	
			        	// This local shadows the field; the assignment two lines below is what
			        	// onPostExecute sees.
			        	Location foundLocation = new Location( "Search");
			        	foundLocation.setLatitude(address.getLatitude());
			        	foundLocation.setLongitude(address.getLongitude());
			        	
			        	this .foundLocation = foundLocation;
			        	
			        	String addressDescription =  "";
			        	// The loop runs up to and including getMaxAddressLineIndex(). A newline is
			        	// placed between consecutive lines.
			        	for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							addressDescription += (i!=0 ? "\n" : "")  +  address.getAddressLine(i);
						}
			        	// If getMaxAddressLineIndex() is -1 the loop does not run and the
			        	// description stays empty, which onPostExecute reports with the generic
			        	// "using new location" message.
			        	this.resultAddress = addressDescription;
			        	
			        	return "Success";
			        }
			        else {
			        	// An empty or null result list is reported as "Error".
			        	return "Error";
			        }
			    }
			    catch (IOException e) {
			    	
			    	// When the geocoder throws IOException, the place name is sent to
			    	// AddressLookupService instead, and coordinates are read from
			    	// results[0].geometry.location.
			    	try {
			    		JSONObject obj = AddressLookupService.getLocationInfoFromMapsApi( params[0] ); 
			    		if (obj != null  && obj.length() != 0) {
			    			
			    			double lng = ((JSONArray)obj.get("results")).getJSONObject(0)
			    		            .getJSONObject("geometry").getJSONObject("location").getDouble("lng");
			    		 
			    			double lat = ((JSONArray)obj.get("results")).getJSONObject(0)
			    		            .getJSONObject("geometry").getJSONObject("location").getDouble("lat");
			    			
			    			Location foundLocation = new Location( "Search");
			    			
			    			foundLocation.setLatitude(lat);
			    	    	foundLocation.setLongitude(lng);
			    	    	
			    	    	this.foundLocation = foundLocation;
			    	    	// The fallback gives no address text, so the generic snackbar is
			    	    	// shown.
			    	    	this.resultAddress = "";
			        		return "Success";
			    		}
			    	}
			    	catch(Exception ee) {
			    		
			    	}
			    	
			    	// Reached on an empty or null JSON object and on any parse failure in the
			    	// fallback, such as a missing "results" array.
			    	return "Error";
				} 
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Posts to a new Handler, so the UI work runs in a later message on the main looper
			// rather than inside onPostExecute.
			new Handler().post( new Runnable() {
				public void run() {

					// On error the broker is still told about the source update, so onSourceUpdate
					// hides the spinner shown by SEARCH_LOCATION_ACTION. This happens even when
					// the activity is gone.
					if ("Error".equals(result)) {
						LocationBroker.getInstance().notifySourceUpdate( LocationBroker.LocationSource.MANUAL, LocationUpdateReason.SEARCH_RESULT);
						if (getActivity() == null) {
							return;
						}
						
						Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.dialog_location_search_error, Snackbar.LENGTH_LONG )
												                     .setAnchorView(R.id.time_machine_slider)
																     .show();
					}
					else if ("Success".equals(result)) {
						// SEARCH_RESULT counts as a single-query update in the observer, which
						// also stops device tracking.
						LocationBroker.getInstance().updateLocation( foundLocation,  LocationBroker.LocationSource.MANUAL,  LocationUpdateReason.SEARCH_RESULT);
						if (getActivity() == null) {
							return;
						}
				
						// The snackbar shows the geocoded address lines when there are any, or the
						// generic message otherwise.
						if ( !"".equals(resultAddress) ) {

							Snackbar.make(getActivity().findViewById(android.R.id.content),  resultAddress, Snackbar.LENGTH_LONG )
																	     .setAnchorView(R.id.time_machine_slider)
																	     .show();							
						}
						else {
							Snackbar.make(getActivity().findViewById(android.R.id.content),  R.string.dialog_location_search_using_new, Snackbar.LENGTH_LONG )
																	     .setAnchorView(R.id.time_machine_slider)
																	     .show();							
						}
					}
				}
			});
		}
	}
	
    /**
     * Swaps the action-bar button for a progress bar, shows the "getting current location" banner
     * and starts a single request. The location callback or onSourceUpdate later restores the
     * button.
     */
    private void performLocationRequest() {
    	Logger.log("InfoPaneFragment: performLocationRequest()");
    	ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
    	
    	/*!
    	 * cancel any pending hide so the warning stays visible while the request runs
    	 * 
    	 */
		handler.removeCallbacks(hideAppWarningTask);

		View warning = getView().findViewById(  R.id.app_warning_container  );
		// The height is set back explicitly because the hide tasks collapse the banner with an
		// animation.
		warning.getLayoutParams().height  = appWarningHeight;
		warning.requestLayout();
		((TextView)warning.findViewById(R.id.app_warning_text)).setText(R.string.getting_current_location);
		((TextView)warning.findViewById(R.id.app_warning_text)).setTextColor(    ContextCompat.getColor(getContext(),R.color.notice_location ) );
		warning.setVisibility(View.VISIBLE);
		((ProgressBar)actionBar.getCustomView().findViewById(R.id.ab_location_progress)).setVisibility(View.VISIBLE);
		((ImageButton)actionBar.getCustomView().findViewById(R.id.ab_location_button )).setVisibility(View.GONE);

		// Both listener types take the quick-fix setting; each is cast to its own type because
		// they share no declared request method here.
		if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
			((com.dorrevan.app.services.OneShotLocationListener)locationListener).requestLocationUpdates( SettingsManager.getInstance().isGenLocationQuickFix());
		}
		else {
			((com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener)locationListener).requestLocationUpdates( SettingsManager.getInstance().isGenLocationQuickFix());
		}
	}
    
    /*!
     * Most recent application state
     * 
     */
    private void persistApplicationState() {
    	
    	// Copies the slider state and the four display strings into ApplicationState, then writes
    	// the pane key and last location fields to whichever preference file standardPrefs
    	// selects.
    	TimeMachine machine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
    	
    	ApplicationState.getInstance().setTime(			machine.getTime());
    	ApplicationState.getInstance().setTimeMachineStep(   machine.getSpan());
		ApplicationState.getInstance().setTimeMachineMode( machine.getTimeKeepingMode());
		
		ApplicationState.getInstance().setAddressPrimary(   	primaryAddress);
		ApplicationState.getInstance().setAddressSecondary(		addressSecondary );
		ApplicationState.getInstance().setElevationText(		elevationText);
		ApplicationState.getInstance().setTimezoneText(			timezoneName);
		ApplicationState.getInstance().setTimeZoneId(			SunMoonDataModel.getSharedInstance().getTimeZoneId() );
		ApplicationState.getInstance().setLocation(				SunMoonDataModel.getSharedInstance().getLocation() );
		
    	// Demo sessions write to separate preferences, so saved user state is not overwritten by
    	// demo content.
    	SharedPreferences prefs = null;
		if (standardPrefs) {
			prefs = PreferenceManagerProxy.getStandardSharedPreferences(getActivity());
		}
		else {
			prefs = PreferenceManagerProxy.getDemoSharedPreferences( getActivity());
		}
    	
    	// The pane key is saved only when a pager exists; commit writes it synchronously.
    	if (pager != null) { 
	    	selectedPaneKey = pagerAdapter.paneKeyAt(      pager.getCurrentItem() );
	    	Logger.log("InfoPaneFragment.persistApplicationState(): isStandard prefs (when this was attached): " + standardPrefs + " setting key: " +selectedPaneKey);
	    	prefs.edit().putString( "app_selected_info_pane_key", selectedPaneKey).commit();
    	}
    	
		// The location is stored as JSON next to its timezone id and display strings, all
		// committed in one edit.
		JSONObject obj = ActivityLocationSettings.locationToJson(    SunMoonDataModel.getSharedInstance().getLocation());
		prefs.edit()
			  	.putString("last_location_key",  				obj.toString() )
			  	.putString("last_location_timezone_id",  	SunMoonDataModel.getSharedInstance().getTimeZoneId() )
				.putString("last_location_address_primary",  		primaryAddress)
				.putString("last_location_address_secondary",  		addressSecondary)
				.putString("last_loecation_timezone_text",  			timezoneName)
				.putString("last_location_elevation_text",  		elevationText)
			.commit();
    }
    
    /*!
     *     Requests the write external storage permission
     *     
     */
    private void showStoragePermissionDialog()
    {
        // Both branches request the same permission with the same code; they differ only in what
        // is logged.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
        		getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        	
        	Logger.log("InfoPaneFragment: requestWriteExternalStoragePermission(): " +
        	      "Displaying write external storage rationale to provide additional context.");

            	requestPermissions( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_STORAGE_REQUEST_CODE );	
                
    	} else {
    		
    		Logger.log( "InfoPaneFragment: requestWriteExternalStoragePermission(): " +
                    "Requesting write external storage permission directly" );
    		requestPermissions( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_STORAGE_REQUEST_CODE);
    	}
    }

   /*================================================================================
	* 
	* 
	* service listeners 
	* 
	*================================================================================
	*/
	private AddressLookupService addressLookupService;		
	/**
	 * The four listener fields are created in onActivityCreated, attached to their services in
	 * onResume and detached in onPause and onDestroyView.
	 */
	private AddressLookupService.AddressLookupListener addressListener;
	
	/**
	 * Receives every location change from LocationBroker while registered (onResume to onPause).
	 */
	private LocationObserver locationBrokerClient;

	private TimezoneService timezoneService;
	private TimezoneService.Callback timezoneListener;	
	
	private ElevationService dataService;
	private ElevationService.ElevationListener elevationListener;
	/**
	 * Either the Play-services listener or the platform listener, chosen in onAttach and swapped
	 * in onResume when the fused-location setting changes.
	 */
	private LocationListener locationListener;
	
	
    /**
     * Installs the callback that feeds each device fix into LocationBroker as DEVICE / GPS_AUTO.
     * While tracking is enabled, each fix also reschedules locationRefreshTask 180000 ms later,
     * which produces a repeating fix, wait, request cycle.
     */
    private void setLocationListenerCallback() {
    	Logger.log("InfoPaneFragment.setLocationListenerServiceCallback()");
		
		// Called from onActivityCreated too; before onAttach has created a listener this does
		// nothing.
		if (locationListener  == null) {
			Logger.log("InfoPaneFragment.setLocationListenerServiceCallback(): service is null, no-op" );
			return;
		}
		
		if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
			
	    	((com.dorrevan.app.services.OneShotLocationListener)locationListener).setCallback( new LocationCallback() {

				@Override
				public void onLocationResult(Location location) {
					LocationBroker.getInstance().updateLocation( location, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationUpdateReason.GPS_AUTO );
					
					
					// The pending refresh is removed first so each fix restarts the 3-minute wait
					// instead of adding a second timer.
					if (SettingsManager.getInstance().isAppTrackLocation()) {	
						handler.removeCallbacks(locationRefreshTask);
						handler.postDelayed(locationRefreshTask, LOCATION_REFRESH_INTERVAL_MS);
					}
				}
			});
		}
		else {
			((com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener)locationListener).setCallback( new LocationCallback() {
				@Override
				public void onLocationResult(Location location) {
					
					LocationBroker.getInstance().updateLocation( location, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationUpdateReason.GPS_AUTO );

					if (SettingsManager.getInstance().isAppTrackLocation()) {	
						handler.removeCallbacks(locationRefreshTask);
						handler.postDelayed(locationRefreshTask, LOCATION_REFRESH_INTERVAL_MS);
					}
				}
			});
		}
	}
    
	private void onPlaceholderA() { }
	private void onPlaceholderB() { }
	private void onPlaceholderC() { }
	private void onPlaceholderD() { }
	private void onPlaceholderE() { }
	
	/*!
	 * Sets a fixed location, time and display options for a demo scene
	 * 
	 */
	private void prepareMilkyWayDemo() {
		// Moves the pager to index 7 after 500 ms, giving the pager time to settle before the
		// switch.
		handler.postDelayed( new Runnable() {
			public void run() {
				pager.setCurrentItem(7);
			}
		}, 500);
		
		Location location = new Location("");
		location.setLatitude(37.325323);
		location.setLongitude(-107.797685);
		location.setAltitude(2446.325);
		LocationBroker.getInstance().updateLocation( location, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationUpdateReason.GPS_AUTO );
		// Publishing a tick reaches timeBrokerClient, which moves the slider to this fixed
		// timestamp.
		TimeTickNotifier.getInstance().publishTick(1439440800000L);
		((TimeMachine) getView().findViewById(R.id.time_machine_slider)).setSpan(Span.DAY);
		
		// Overwrites display and camera preferences with apply, which writes in the background;
		// listeners on these preferences see each changed key.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("camera_celestial_compass", true)
				.putBoolean("camera_show_grid", false)
				.putBoolean("display_moonrise_v2", true)
				.putBoolean("display_moon_v2", true)
				.putBoolean("display_sun_v2", false)
				.putBoolean("display_sunrise_v2", false)
				.putBoolean("display_solstice_june_v2", false)
				.putBoolean("display_equinox_march_v2", false)
				.putBoolean("camera_interpolate_time", false)
				.putBoolean("display_milky_way", true)
			.apply();
		RenderConfig.getInstance().setEnabled(false);
	}
	
	/*!
	 * Sets a fixed location, time and display options for a demo scene, then switches to the milky way demo
	 * 
	 */
	private void prepareMoonriseDemo() {
		// Selects pane index 2 after 1000 ms, then sets a fixed location, time and display
		// preferences.
		handler.postDelayed( new Runnable() {
			public void run() {
				pager.setCurrentItem(2);
			}
		}, 1000);
		
		Location location = new Location("");
		location.setLatitude(59.931568);
		location.setLongitude(30.360431);
		location.setAltitude(19.812);
		LocationBroker.getInstance().updateLocation( location, LocationBroker.LocationSource.DEVICE, LocationBroker.LocationUpdateReason.GPS_AUTO );
		TimeTickNotifier.getInstance().publishTick(1724341500000L);
		((TimeMachine) getView().findViewById(R.id.time_machine_slider)).setSpan(Span.DAY);
		RenderConfig.getInstance().setEnabled(false);
		
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean("camera_celestial_compass", false)
				.putBoolean("camera_show_grid", true)
				.putBoolean("display_moonrise_v2", true)
				.putBoolean("display_moon_v2", true)
				.putBoolean("display_sun_v2", true)
				.putBoolean("display_sunrise_v2", true)
				.putBoolean("display_solstice_june_v2", false)
				.putBoolean("display_equinox_march_v2", false)
				.putBoolean("camera_interpolate_time", false)
				.putBoolean("display_milky_way", false)
			.apply();
		
		// Fifteen seconds later the other demo replaces the location, time and preferences set
		// above.
		handler.postDelayed( new Runnable() {
			public void run() {
				prepareMilkyWayDemo();
			}
		}, 15000);
	}
	
	/**
	 * Explains the missing write permission. OK only dismisses; the negative button opens the
	 * app's system settings page.
	 */
	private void showDemoPlaceholderDialog() {
		new AlertDialogBuilder(getActivity())
		.setPositiveButton( R.string.dialog_gen_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setNegativeButton( R.string.activity_settings_name, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ActivityLocationSettings.openAppSettings(getActivity());
			}
		})
		.setMessage( R.string.error_no_write_permission )
		.create()
		.show();	
	}
	
	
	/*!
	 * Shows the not-tracking-location warning and hides it after a delay
	 * 
	 */
	private void showLocationNotTracking(View warning) {

		// A pending hide is cancelled first so the banner gets a full 5000 ms from this call. The
		// height is restored because a previous hide may have collapsed it.
		if (warning != null) {
			handler.removeCallbacks(hideAppWarningTask);
			warning.getLayoutParams().height  = appWarningHeight;
			warning.requestLayout();
			// Raised above sibling views so the banner is not hidden behind the child fragment
			// content.
			warning.bringToFront();			
			
			((TextView)warning.findViewById(R.id.app_warning_text)).setText(R.string.error_not_tracking_location);
			((TextView)warning.findViewById(R.id.app_warning_text)).setTextColor(    ContextCompat.getColor(getContext(),R.color.warning_location ) );
			
			warning.setVisibility(View.VISIBLE);
			handler.postDelayed(hideAppWarningTask, WARNING_SHOW_MS);
		}
	}
	
	/*!
	 * Turns location tracking off and shows the warning
	 * 
	 */
	private void disableLocationTracking() {
		// The pending refresh is always cancelled. The preference write and banner happen only if
		// tracking was on. Writing false also reaches preferenceListener when it is registered on
		// the same preferences, which then runs handleLocationTracking(false).
		handler.removeCallbacks(locationRefreshTask);
		if (SettingsManager.getInstance().isAppTrackLocation()) {
			PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit().putBoolean(  "app_track_location", false).commit();
			
			View warning = 	getView().findViewById(  R.id.app_warning_container );
			showLocationNotTracking(warning);
		}
	}
	
	/*!
	 * Builds the secondary location line: address, timezone and elevation
	 *  
	 */
	private void updateLocationText(AutoResizeTextView secondaryLocation) {
		
		// A suffix on the timezone name shows where the zone came from: "*" for device-local, "**"
		// for a manual choice, nothing for autodetect.
		String timezoneIndicator = "";
		
		switch (SettingsManager.getInstance().getTimeZoneMode()) {
			
			case Local: 
				timezoneIndicator = "*";	
				break;
				
			case Manual: 
				timezoneIndicator = "**";
				break;
				
			case Autodetect: 
			default:
				timezoneIndicator = "";
				break;
		}
		
		// Despite their names, hasAddress and hasTimezone are true when the string is empty. For
		// example, address "Main St", zone "CET", Autodetect and elevation "+120 m" give "Main St
		// ·  CET  ·  +120 m"; with everything empty the text is " tz? ".
		boolean hasAddress = "" .equals(addressSecondary);
		boolean hasTimezone =  "".equals(timezoneName); 
		
		String text = addressSecondary + (!hasAddress ? "  ·  " : "") 
									   + (!hasTimezone  ?   (timezoneName  + timezoneIndicator)   : " tz? "  );
		
		// The elevation separator is added if either the address or the timezone is non-empty.
		// With both empty the result is " tz? " followed directly by the elevation.
		if (!"".equals(elevationText)) { 
			text = text + ( (!hasAddress || !hasTimezone) ? "  ·  " : "") +  elevationText;		
		}
		
		secondaryLocation.setText(text);
		// The highlight flash is skipped while isInitialLocation is true, so restored state on
		// startup appears without animation.
		if (isInitialLocation == false) {
			ViewAnimations.animateTextColor( secondaryLocation, TEXT_ANIMATION_MS, ContextCompat.getColor(getContext(),R.color.theme_text_highlight), ContextCompat.getColor(getContext(),R.color.theme_text_secondary) );
		}		
	}	
	
	/*!
	 * Time slider
	 * 
	 */
	private void updateTimeMachineSpan(TextView span,TimeMachine machine,  ImageButton nowButton,TextView primary,TextView secondary,TextView dot) {
		
		// Labels the span button with the slider's current step (year, day or hour).
		switch (machine.getSpan()) {
			case YEAR:
				span.setText(R.string.time_machine_span_year);
				break;
			case DAY:
				span.setText(R.string.time_machine_span_day);
				break; 
			case HOUR:
				span.setText(R.string.time_machine_span_hour);				
				break;
		}
		
		// CLOCK mode hides the now button and shows the pulsing dot with a tinted date button;
		// ADHOC mode does the reverse. The visibility checks stop animations from restarting on
		// repeated calls.
		if ( machine.getTimeKeepingMode() == TimeKeepingMode.CLOCK ) {
			if ( nowButton.getVisibility() != View.GONE) {
				nowButton.setVisibility(View.GONE);
			}
			
			if (dot.getVisibility() != View.VISIBLE) {				
				dot.setVisibility(View.VISIBLE);				
				dot.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_time_dot_fade));			

				((ImageView)getView().findViewById(R.id.time_machine_date_button)).setColorFilter(ContextCompat.getColor(getContext(),R.color.theme_highlight));
			}		
		}
		else {
			if ( nowButton.getVisibility() != View.VISIBLE) {
				nowButton.setVisibility(View.VISIBLE);			
				nowButton.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_in));
			}
			
			if (dot.getVisibility() != View.GONE) {
				dot.clearAnimation();
				dot.setAnimation(null);				
				dot.setVisibility(View.GONE);	
				((ImageView)getView().findViewById(R.id.time_machine_date_button)).clearColorFilter();
			}
		}		
	}
	
	private void updateTimeLabels(TimeMachine machine, TextView primary,  TextView secondary,  Time time) {
		// Normalizes the Time fields before formatting, so the date and time strings are built
		// from consistent values.
		time.normalize(false);

		// In YEAR span the date goes in the primary label and the time in the secondary; in DAY
		// and HOUR spans the two are swapped.
		TextView hi = (machine.getSpan() == Span.YEAR ? primary: secondary);
		TextView low = (machine.getSpan() == Span.YEAR ? secondary: primary);

		hi.setText( FormatUtil.formatDate(getActivity(), time).toString().toUpperCase(Locale.getDefault()));
		low.setText(FormatUtil.formatTime(getActivity(),time ));				
		
		// The flag is cleared before animating, so only the first label update after a user-driven
		// change flashes.
		if (timeChangedByUser) {
			timeChangedByUser = false;

			ViewAnimations.animateTextColor(primary, TEXT_ANIMATION_MS,ContextCompat.getColor(getContext(),R.color.theme_highlight), ContextCompat.getColor(getContext(),R.color.theme_text_primary));
			ViewAnimations.animateTextColor(secondary, TEXT_ANIMATION_MS, ContextCompat.getColor(getContext(),R.color.theme_highlight), ContextCompat.getColor(getContext(),R.color.theme_text_secondary));
		}
	}
	
	private void applyTimezone( AutoResizeTextView secondaryLocationText , TimeZone tz ) {
		
		long currentTimeMillis = SunMoonDataModel.getSharedInstance().getTimestamp();
		// The short display name depends on whether daylight time is in effect at the model's
		// timestamp, not at the current clock time, so a summer date shows the zone's daylight
		// abbreviation.
		timezoneName = tz.getDisplayName(	tz.inDaylightTime(new Date(currentTimeMillis )   ) , 
								    		TimeZone.SHORT,
								    		getResources().getConfiguration().locale);

		updateLocationText( secondaryLocationText);
		// The zone is stored in the model before calculateFor, so the recalculation uses the new
		// offset.
		SunMoonDataModel.getSharedInstance().setTimeZone(tz);
		

		SunMoonDataModel.getSharedInstance().calculateFor(   getActivity(),
																		SunMoonDataModel.getSharedInstance()     .getLocation(),
																		SunMoonDataModel.getSharedInstance()      .getTimestamp() );
		
		// Remembered so the observer can skip a timezone lookup for an INITIAL location whose
		// saved zone id matches.
		InfoPaneFragment.this.timezoneId = tz.getID();
		View warning = getView().findViewById(  R.id.timezone_warning_container );
		// A timezone error banner still on screen is hidden at once when a zone is applied
		// successfully.
		if (warning != null && warning.getVisibility() == View.VISIBLE) {
			hideTimezoneWarningTask.run();
		}
	}
	
	/********************************************************************************************
	 *
	 * tutorial mode logic 
	 * 
	 ********************************************************************************************/
	private Runnable tutorialAdvanceTask = new Runnable() {

		@Override
		public void run() {

			// Advances one page and wraps from the last page to 0. With 5 pages the sequence is 3,
			// 4, 0, 1, and so on. It reposts itself every 1200 ms until stopTutorialMode removes
			// it.
			int current = pager.getCurrentItem();
			
			if (current == pagerAdapter.getCount() - 1) {
				current = 0;
			}
			else {
				++current;
			}
			
			pager.setCurrentItem(current );
			handler.postDelayed(tutorialAdvanceTask, 1200);
		}
	};
	/**
	 * Page the tutorial started from; stopTutorialMode returns to it with a smooth scroll.
	 */
	private int tutorialStartPage = PAGE_FIRST;
	private boolean tutorialRunning = false;
	
	/**
	 * Only acts while a tutorial is running, so calling it twice or before a start does nothing.
	 */
	public void stopTutorialMode() {
		if (tutorialRunning) {
			tutorialRunning = false;
			handler.removeCallbacks(tutorialAdvanceTask);			
			pager.setCurrentItem( tutorialStartPage,true );
		}
	}
	
	/**
	 * Non-null only in COMPASS and LIVE mode, where onCreateView creates the scene fragment.
	 */
	public SceneViewFragment getSceneFragment() {
		return sceneFragment;
	}
	
	/*!
	 * ViewPager, indicator
	 * 
	 */
	protected PageIndicator pageIndicator;
	/**
	 * Jumps straight to pager index 10; the pager must exist.
	 */
	private void selectTenthPage() {
		pager.setCurrentItem(10);
	}
	
	/**
	 * The mode is set on the instance directly; onCreateView reads the field, and after recreation
	 * takes it from the LAST_SUBFRAGMENT_KEY saved state instead.
	 */
	public static InfoPaneFragment newInstance(SubFragmentType type) {
		Logger.log("InfoPaneFragment.newInstance(): " + type);
		InfoPaneFragment fragment = new InfoPaneFragment();
		fragment.viewMode = type;
		
		Bundle args = new Bundle();
		args.putString(SUBFRAGMENT_TYPE_KEY, type.name());
		fragment.setArguments(args);
		
		return fragment;
	}
    /*========================================================
    *
    *	Navigation and datepicker results
    *
    *=========================================================
    */
    @Override
    public void  onActivityResult (int requestCode, int resultCode,  final Intent data) {
    	
    	// Routes results three ways: MAP mode forwards the map and location-list codes to the
    	// children, MAP_REQUEST_CODE is ignored in other modes, and everything else is handled
    	// below.
    	Logger.log("InfoPaneFragment.onActivityResult: " + requestCode + " : " + resultCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// In MAP mode both MAP_REQUEST_CODE and 0 go to every child fragment that is neither
    	// detached nor being removed.
    	if (this.viewMode == SubFragmentType.MAP && (requestCode==MAP_REQUEST_CODE || requestCode==0)) {
    		Logger.log("InfoPaneFragment.onActivityResult: passing to map fragment");
    		
    		final FragmentManager manager = getChildFragmentManager();
    		if (manager != null) {
    			List<Fragment> frags = manager.getFragments();
    			if (frags == null || frags.size()==0) {
    			}
    			else {
    				
    				for (Fragment f:frags) {
    					if (f !=null && !f.isDetached() && !f.isRemoving()) {
    						f.onActivityResult(requestCode, resultCode, data);
    					}    					
    				}
    			}
    		}
    	}
    	else if (requestCode==MAP_REQUEST_CODE  ) {
    		// outside the map view this request code needs no handling
    	}
    	else {
    		
    		switch (requestCode) {
	    		
	    		// Code 0 is the location list result. The chosen StoredLocation arrives as JSON
	    		// under the "LocationTime" extra.
	    		case   (0): 
	    			if (resultCode == Activity.RESULT_OK) {
	    			
		    			try {
							StoredLocation loc;
							// Assumes data and its extras are present whenever resultCode is
							// RESULT_OK.
							loc = StoredLocation.fromJsonString(  data.getExtras().getString("LocationTime") );
							
							final String locationName = loc.name;
			    			
			    			Location location = new Location("");
			    			location.setLatitude( loc.latitude);
			    			location.setLongitude( loc.longitude);
			    			location.setAltitude( loc.altitude);
			    			
			    			/*!
			    			 * 	Runs in onResume, the snackbar needs the activity
			    			 * 
			    			 */
			    			pendingTask = new Runnable() {
			    				public void run() {
					    			Snackbar.make( getActivity().findViewById( android.R.id.content), 
					    					getResources().getText( R.string.confirmation_location_open) + " " + locationName, 
					    					Snackbar.LENGTH_SHORT )
							 	    		.setAnchorView(R.id.time_machine_slider)
					 	                    .show();
				    				// LOADED is a single-query reason in the observer, so opening
				    				// a stored location also switches device tracking off; the
				    				// stored name is passed as the address override.
				    				LocationBroker.getInstance().handleNewLocation(location,  LocationBroker.LocationSource.MANUAL,   LocationUpdateReason.LOADED, locationName );
			    				}
			    			};
			    		}  
		    			catch(LocationStorageException e) {
		    				// A stored entry that cannot be parsed shows an error snackbar right
		    				// away instead of deferring to onResume.
		    				e.printStackTrace();
		    				Snackbar.make( getActivity().findViewById( android.R.id.content), 
		    							   R.string.error_location_open, 
		    							   Snackbar.LENGTH_LONG )
							 	    		.setAnchorView(R.id.time_machine_slider)
		    							    .show();
		    			}
	    			}
	    			break;
	    			
				// Any other request code is forwarded to each live child fragment.
				default:
					Logger.log("InfoPaneFragment.onActivityResult: not handled, cascading to child fragments");
					
			    		final FragmentManager manager = getChildFragmentManager();
		    			if (manager != null) {
		    				
		    				final List<Fragment> frags = manager.getFragments();
		    				if (  frags != null && frags.size() !=0   ) {
		    					for (Fragment f:frags) {
		    						if (f !=null && !f.isDetached() && !f.isRemoving()) {
		    							f.onActivityResult(requestCode, resultCode, data);
		    						}    					
		    					}
		    				}
		    			}
					break;
	    		}
    		}

    }
    
    
    
    /*================================================================================
     * 
     * Initialization. 
     * 
     *================================================================================
     */
    @Override
    public void onAttach(Context activity) {
    	
    	// The services are recreated on every attach. The location listener is created only when
    	// none exists, so a re-attached instance keeps its listener.
    	super.onAttach(activity);
		dataService = new ElevationService( Placeholders.emptyStringA() );
		addressLookupService = new AddressLookupService( activity );
		timezoneService = new TimezoneService( Placeholders.emptyStringA()  );
    	
    	// Fixed for this attachment: later checks use this captured value rather than re-reading
    	// the proxy, although onResume logs the current one.
    	standardPrefs = PreferenceManagerProxy.isStandardPreferences();
    	Logger.log("InfoPaneFragment.onAttach(): is standard prefs: " + standardPrefs );
    	
		if ( locationListener == null ) {
	    	// The Play-services listener is chosen only when the fused-location setting is on and
	    	// Play services report SUCCESS; otherwise the platform listener is used.
	    	if (SettingsManager.getInstance().isGenLocationUseFusedLocationApi() && isPlayServicesAvailable(activity)) {
	    		Logger.log("InfoPaneFragment.onAttach(): new gms listener" );
	    		locationListener = new com.dorrevan.app.services.OneShotLocationListener(activity);
	    	}
	    	else {
	    		Logger.log("InfoPaneFragment.onAttach(): new oneshot listener" );
	    		locationListener = new com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener( activity );
		    	setLocationListenerCallback();
	    	}
	    	
	    	setLocationListenerCallback();
		}
		else {
			Logger.log("InfoPaneFragment.onAttach(): reusing gms listener" );
		}
    }

	/**
	 * Activity result launchers have to be registered before the fragment reaches the created
	 * state, which is why both are field initializers rather than set up on demand.
	 */
	private ActivityResultLauncher<String> requestLocationPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
		
		@Override
		public void onActivityResult(Boolean granted) {
			// Granted leads straight to a request. Denied sets locationPermissionDenied so further
			// refresh attempts in this resume period stop at the guard, then turns tracking off
			// and explains.
			if (granted) {
				Logger.log("InfoPaneFragment.requestLocationPermissionLauncher: getting location, permission granted.");
				performLocationRequest();
				return;
			}
			Logger.log("InfoPaneFragment.requestLocationPermissionLauncher: no location permission granted");
			locationPermissionDenied = true;
			disableLocationTracking();
			AppDialogs.showNoLocationSourcesDialog(getActivity());
		}
	});

	/**
	 * Used on API 31 and higher, where fine and coarse are requested together and the user may
	 * grant only approximate location.
	 */
	private ActivityResultLauncher<String[]> requestMultipleLocationsPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
		
		@Override
		public void onActivityResult(Map<String, Boolean> results) {
			// Any single granted permission counts, so coarse-only still starts a location
			// request.
			boolean granted = false;
			for (String permission : results.keySet()) {
				if (results.get(permission).booleanValue()) {
					Logger.log("InfoPaneFragment.requestMultipleLocationsPermissionLauncher(): granted: " + permission);
					granted = true;
				}
			}
			if (granted) {
				Logger.log("InfoPaneFragment.requestMultipleLocationsPermissionLauncher: getting location, permission granted.");
				performLocationRequest();
				return;
			}
			Logger.log("InfoPaneFragment.requestMultipleLocationsPermissionLauncher: no location permission granted");
			locationPermissionDenied = true;
			disableLocationTracking();
			AppDialogs.showNoLocationSourcesDialog(getActivity());
		}
	});

	/**
	 * Checks the location permission and then either starts a request or launches the permission
	 * prompt. It runs from handleLocationTracking, from the periodic rescheduling and from the
	 * REFRESH_LOCATION event.
	 */
	private Runnable locationRefreshTask = new Runnable() {	
		
		public void run() {
			
			Logger.log("running background task of refreshing location...");
			if ( getActivity() == null) { 
				return;
			}
			
			// After a denial, nothing is requested again until onPause clears the flag; the
			// fragment only repeats the off state and dialog.
			if (locationPermissionDenied) {				//guard
				Logger.log("InfoPaneFragment: access fine location already denied..");
				
		    	disableLocationTracking();
				AppDialogs.showNoLocationSourcesDialog(  getActivity() );
				return;	
			}
			else {
				
				Logger.log("InfoPaneFragment: checking for location permission...");	
				// A request goes ahead when either fine or coarse permission is held; the prompt
				// is launched only when both are missing.
				if ( 		ContextCompat.checkSelfPermission( getContext(), Manifest.permission.ACCESS_FINE_LOCATION  	) !=  PackageManager.PERMISSION_GRANTED
						&&  ContextCompat.checkSelfPermission( getContext(), Manifest.permission.ACCESS_COARSE_LOCATION  ) != PackageManager.PERMISSION_GRANTED ) {

					// Both rationale branches launch the same prompt and differ only in the log
					// message.
					if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				 		Logger.log("InfoPaneFragment.locationRepeatingTask: should show rationale before asking.");
				 		// SDK 31 and later ask for fine and coarse together so the system dialog
				 		// can offer approximate location; older versions ask for fine only.
				 		if (Build.VERSION.SDK_INT >= 31) {
				 			requestMultipleLocationsPermissionLauncher.launch(new String[] {  Manifest.permission.ACCESS_FINE_LOCATION,
															  Manifest.permission.ACCESS_COARSE_LOCATION  });
						}
						else {
							requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
						}
				 	}
				 	else {
				 		Logger.log("InfoPaneFragment.locationRepeatingTask: requesting permissions.");
						if (Build.VERSION.SDK_INT >= 31) {
							requestMultipleLocationsPermissionLauncher.launch(new String[] {  Manifest.permission.ACCESS_FINE_LOCATION,
															  Manifest.permission.ACCESS_COARSE_LOCATION  });
						}
						else {
							requestLocationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
						}
					}
				}
				else {
					Logger.log("InfoPaneFragment.locationRepeatingTask: has permission already");
				 	performLocationRequest();
			 	}
			}
		}
	};
	
	/*!
	 * Updates the lite experience navigation and unlock buttons
	 * 
	 */
	private void updateExperienceButtons() {
		
		// Each view may be absent in a given layout, hence the null checks. On the first
		// experience "previous" is hidden and disabled, on the last "next" is. The unlock button
		// switches to its filled style on the last experience.
		View v = getView();
			
		View next = v.findViewById(R.id.lite_experience_next_button);
		View previous = v.findViewById(R.id.lite_experience_prev_button);
		Button unlockButton = (Button)v.findViewById(R.id.lite_pane_unlock_button);

		boolean first = LocationExperienceManager.getInstance().isFirstExperience();
		boolean last = LocationExperienceManager.getInstance().isLastExperience();  
		
		if (previous != null) {  
			previous.setVisibility( first ? View.INVISIBLE : View.VISIBLE);
			previous.setEnabled( !first   );
		}
		
		if (next != null) {
			next.setVisibility( last ? View.INVISIBLE : View.VISIBLE);
			next.setEnabled( !last);
		}
		
		if (unlockButton != null) {
			unlockButton.setBackgroundResource( last ? R.drawable.selector_upgrade_button_background_filled : R.drawable.selector_upgrade_button_background_transparent  );
			unlockButton.setTextColor(ContextCompat.getColorStateList(getActivity(), last ? R.color.selector_upgrade_button_color_filled : R.color.selector_upgrade_button_color_transparent  ) );
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }

	/**
	 * Created lazily by showChevronsBriefly on first use and reused on later calls.
	 */
	private Animation previousChevronFade;
	private Animation nextChevronFade;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View v = null;

    	// The saved mode wins over the value from newInstance, so a recreated fragment shows the
    	// same screen again.
    	if (savedInstanceState != null ) {
			this.viewMode = SubFragmentType.valueOf(savedInstanceState.getString(LAST_SUBFRAGMENT_KEY));
			Logger.log("InfoPaneFragment.onCreateView(): savedInstanceState not null. retrieved: " + viewMode);
		}
    	
    	Logger.log("InfoPaneFragment.onCreateView():  sub: " + viewMode);
    	
    	// Each mode inflates its own lite layout and puts a new child into
    	// R.id.fragment_placeholder. The switch covers every SubFragmentType value, so v is always
    	// assigned.
    	switch (viewMode) {
			case COMPASS:
				v = inflater.inflate(R.layout.activity_sceneview_lite, container, false);
				
				this.sceneFragment = new SceneViewFragment( SceneUtils.ViewMode.Compass );
				final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_placeholder, sceneFragment); 
				transaction.commit();			//fyi: commit is async
				childFragment = sceneFragment;
				
				break;
			
			case LIVE:
				v = inflater.inflate( R.layout.activity_sceneview_lite, container, false);
				
				this.sceneFragment = new SceneViewFragment( SceneUtils.ViewMode.AR );
				
				final FragmentTransaction transaction2 = getChildFragmentManager().beginTransaction();
				transaction2.replace( R.id.fragment_placeholder, sceneFragment); 
				transaction2.commit();			//fyi: commit is async
				childFragment = sceneFragment;
				
				// The upgrade overlay is shown in LIVE mode; MAP hides it below, and setSceneMode
				// toggles it later.
				if (v.findViewWithTag("lite_upgrade_overlay") != null) {
					v.findViewWithTag("lite_upgrade_overlay").setVisibility(View.VISIBLE);
				}	

				break;
					
			case MAP:
				
				// Map and street view do not use device location, so any pending refresh is
				// cancelled here.
				handler.removeCallbacks(locationRefreshTask);
				
				v = inflater.inflate( R.layout.activity_map_lite, container, false);
				
				if (v.findViewWithTag("lite_upgrade_overlay") != null) {
					v.findViewWithTag("lite_upgrade_overlay").setVisibility(View.GONE);
				}
				
				mapFragment = new com.dorrevan.lite.app.module.mapv2.MapViewFragment();
				final FragmentTransaction transaction3 = getChildFragmentManager().beginTransaction();
				transaction3.replace(R.id.fragment_placeholder, mapFragment);
				transaction3.commit();			//fyi: commit is async
				childFragment = mapFragment;
				break;	
					
			case  EPHEMERIS:				
				v = inflater.inflate(R.layout.activity_ephemeris_lite, container, false);
				com.dorrevan.lite.app.module.ephemeris.EphemerisTabFragment ephemeris =    new com.dorrevan.lite.app.module.ephemeris.EphemerisTabFragment();
				final FragmentTransaction transaction4 = getChildFragmentManager().beginTransaction();
				transaction4.replace(R.id.fragment_placeholder, ephemeris);
				transaction4.commit();			//fyi: commit is async
				childFragment = ephemeris;
				break;	
				
			case   STREETVIEW: 	
				
				handler.removeCallbacks(locationRefreshTask);
				v = inflater.inflate(R.layout.activity_streetview_lite, container, false);
				
				StreetViewFragment streetview = new StreetViewFragment();
				final FragmentTransaction transaction5 = getChildFragmentManager().beginTransaction();
				transaction5.replace(R.id.fragment_placeholder, streetview);
				transaction5.commit();			//fyi: commit is async
				childFragment = streetview;
					
				break;
		}
    	
    	// A missing view in these optional sections throws; the exception is caught and logged so
    	// inflation still completes.
    	try {
    		
    		/*!
    		 * Evaluate compass sensor and set warning initially (latest)
    		 * 
    		 */
    		if ( hasCompassSensor ) {
    			// Once the sensor is found missing the flag stays false, and no further query is
    			// made here; onStart queries again regardless.
    			hasCompassSensor = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    		}
			
			final View noCompassWarning = v.findViewById(R.id.no_compass_sensor_warning);
			if (noCompassWarning != null) {
				noCompassWarning.setVisibility( !hasCompassSensor ? View.VISIBLE : View.GONE );
				
				// Assumes the OK button exists in any layout that has the no-compass warning.
				Button okButton = (Button)v.findViewById(R.id.no_compass_sensor_warning_ok);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						noCompassWarning.setVisibility(View.GONE);
					}
				});			
			}
			
			
			View upgrade = v.findViewById(R.id.lite_pane_unlock_button);
			if (upgrade != null) {
				upgrade.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if (viewMode == SubFragmentType.LIVE) {
							Logger.log("InfoPaneFragement: upgrade pressed: live");
						}
						else if (viewMode == SubFragmentType.MAP || viewMode == SubFragmentType.STREETVIEW) {
							Logger.log("InfoPaneFragement: upgrade pressed: tour");
						}
						
						// Opens the store link from resources with an ACTION_VIEW intent; the mode
						// checks above only change what is logged.
						getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(	getActivity().getResources().getString(R.string.link_market_full)   )));
						
					}
				});
			}
			
			View nextExperience = v.findViewById(R.id.lite_experience_next_button);
			if (nextExperience != null) {
				nextExperience.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Logger.log("InfoPaneFragment.nextExperienceButton");
						// The experience context follows the mode: PANORAMA for street view, MAP
						// otherwise. The buttons are refreshed right after so first or last limits
						// take effect.
						ApplicationState.getInstance().showNextExperience(getActivity(), (viewMode==SubFragmentType.STREETVIEW  ? ExperienceContext.PANORAMA : ExperienceContext.MAP  ));
						updateExperienceButtons();
					}
				});
			}
			
			View previousExperience = v.findViewById(R.id.lite_experience_prev_button);
			if (previousExperience != null) {
				previousExperience.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Logger.log("InfoPaneFragment.previousExperienceButton");
						ApplicationState.getInstance().showPreviousExperience(getActivity(), (viewMode==SubFragmentType.STREETVIEW  ? ExperienceContext.PANORAMA : ExperienceContext.MAP  ));
						updateExperienceButtons();
					}
				});
			}
		}
		catch (Exception e) {
			Logger.log( "InfoPaneFragment: Error with finding views - no compass warning, or lite unlock...");
		}
    	
    	pager = (ViewPager) v.findViewById(R.id.pager);
    	
    	if (pager != null) {
    		// Keeps one page on each side of the current one alive.
    		pager.setOffscreenPageLimit(1);
    		
	    	pagerAdapter = new com.dorrevan.app.pane.InfoPanePagerAdapter(getChildFragmentManager());
			// reload runs before the adapter is attached so the first layout already has the
			// current pane list.
			pagerAdapter.reload(getActivity());
			pager.setAdapter(pagerAdapter); 
			
			pageIndicator = (UnderlinePageIndicator)v.findViewById(R.id.indicator);
	        pageIndicator.setViewPager(pager);
									
			// Applies the collapsed state remembered in the static flag without animating.
			if ( infoPaneExpanded == false )  {
				ViewAnimations.collapseImmediately( pager );
			}
    	}
		
		// Both warnings share size logic: the app banner uses the larger of the two heights. For
		// example, 40 px and 48 px give 48 px.
		appWarningHeight = (int) getResources().getDimension(R.dimen.app_warning_height);
		timezoneWarningHeight  = (int) getResources().getDimension(R.dimen.tz_warning_height);
		appWarningHeight = Math.max(appWarningHeight, timezoneWarningHeight );
    	
    	final View machine = v.findViewById(R.id.time_machine_slider);
    	final Button span = (Button)v.findViewById(R.id.time_machine_span);
    	final View arrows = v.findViewById(R.id.time_machine_arrows);
    	final View primary = v.findViewById(R.id.time_machine_primary);
    	final View timeMachineContainer = v.findViewById(R.id.time_machine_container);
    	
    	if (timeMachineContainer != null) {
	        timeMachineContainer.setClickable(true);
	        
		    // Handles vertical flings on the time machine area to expand or collapse the slider
		    // and pager; horizontal flings are ignored.
		    final GestureDetectorCompat        detector = new GestureDetectorCompat( getContext(), new SimpleOnGestureListener() {
		    	
		    	private final int pagerExpandedHeight = (int) getResources().getDimension(R.dimen.info_pager_height);
		    	private final int timeMachineCollapsedHeight = (int) getResources().getDimension(R.dimen.time_machine_slider_height);
		    	
		    	@Override
		        public boolean onFling(MotionEvent event1, MotionEvent event2,     float velocityX, float velocityY) {
		        	
		        	if (pager != null && Math.abs(velocityY) > Math.abs(velocityX) ) {
			        	// The slider counts as expanded when its height equals
			        	// timeMachineCollapsedHeight, and the pager when it equals the full
			        	// info_pager_height.
			        	boolean pagerExpanded = pager.getLayoutParams().height  == pagerExpandedHeight;
			        	boolean timeMachineExpanded = machine.getLayoutParams().height == timeMachineCollapsedHeight;
			        	
			        	/*
			        	 * don't handle case that both are expanded
			        	 */
			        	if (!pagerExpanded || !timeMachineExpanded) {
			                // An upward fling expands the slider first if it is collapsed,
			                // otherwise the pager. A downward fling collapses the slider. Starting
			                // with both collapsed, two upward flings restore the slider and then
			                // the pager.
			                if (velocityY < 0) {		//up, panes up needs to be expanded
			                	
			                	ViewAnimations.expandHeightAnimated( timeMachineExpanded ? pager : machine, 0, timeMachineExpanded ? pagerExpandedHeight : timeMachineCollapsedHeight );
			                	span.setVisibility(View.VISIBLE);
		                      	arrows.setVisibility(View.VISIBLE);
		                      	
		                      	infoPaneExpanded = true;
			                } 
			                else {						//down, collapse machine
			                	
			                	ViewAnimations.collapseHeight( machine );
		                      	span.setVisibility(View.GONE);
		                      	arrows.setVisibility(View.GONE);
		                      	
		                      	infoPaneExpanded = false;
			                }	
			        	}	
		        	}
	                // Returning false leaves the fling available to other handlers; the touch
	                // listeners below decide what is consumed.
	                return false;
		        }
		    });
		    
			timeMachineContainer.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					detector.onTouchEvent(event);
					// The container consumes every touch so the detector sees full gestures. The
					// primary label returns false so its own click listener still fires.
					return true;
				}
			});
			primary.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					detector.onTouchEvent(event);
					return false;
				}
			});
	    }
        return v;
    }
    
    /**
     * Tears down in reverse order of setup: slider delegate and ticking, tick and location
     * observers, model listeners, then the services and the child fragment.
     */
    @Override
    public void onDestroyView() {
	
    	Logger.log("InfoPaneFragment.onDestroyView(): called: " + viewMode);
		// Needs the view to still exist; super.onDestroyView is called last for that reason.
		final TimeMachine machine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
		machine.setDelegate(null);
		machine.stopTicking();
		TimeTickNotifier.getInstance().removeObserver(timeBrokerClient);
		LocationBroker.getInstance().removeObserver(locationBrokerClient);
       	
    	// Both the slider and this fragment were added as model listeners in onActivityCreated,
    	// and both are removed here.
    	SunMoonDataModel.getSharedInstance().removeListener(machine);
    	SunMoonDataModel.getSharedInstance().removeListener(this);

    	// The services are stopped before their callbacks are cleared, so no in-flight result
    	// reaches a listener bound to a dead view.
    	timezoneService.stop3();
    	dataService.stop();
    	addressLookupService.stop();
    	
    	/*
    	 * GC collector friendly removal of listeners
    	 * 
    	 */
    	timezoneService.setCallback( null);
    	dataService.setListener( null);
    	addressLookupService.setListener( null);

    	// commitAllowingStateLoss lets the removal go through even after the state has been saved.
    	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.remove( childFragment );
		transaction.commitAllowingStateLoss();
		
    	super.onDestroyView();
    }
    
    /**
     * Undoes the onResume registrations and saves state, writing to the standard preferences or
     * leaving experience mode when in demo preferences.
     */
    @Override 
    public void onPause() {
    	
    	super.onPause();
    	
    	// The experience observer is removed first, so no experience change can start new work
    	// while the rest is torn down.
    	LocationExperienceManager.getInstance().removeExperienceObserver(this);
    	
    	/*!
    	 * Reset
    	 * 
    	 */
    	locationPermissionDenied = false;
    	
    	// The daylight, warning, refresh and timezone-warning tasks are cancelled; tutorial and
    	// chevron runnables are left as they are.
    	handler.removeCallbacks(daylightCheckTask);
    	handler.removeCallbacks(hideAppWarningTask);
    	handler.removeCallbacks(locationRefreshTask);
    	handler.removeCallbacks(hideTimezoneWarningTask);
    	
    	Logger.log("InfoPaneFragment.onPause(): " + viewMode);
    	
		timezoneService.stop3();
		dataService.stop();
    	addressLookupService.stop();

    	timezoneService.setCallback(null);
    	dataService.setListener(null);
    	addressLookupService.setListener(null); 
    	
    	// After this the fragment receives no location or bus events until onResume registers
    	// again.
    	LocationBroker.getInstance().removeObserver(locationBrokerClient);    	
		EventBus.getInstance().removeObserver(this);
		
		Logger.log("InfoPaneFragment.onPause(): unregistering custom preferenceListener from shared prefs: is standard? " + standardPrefs);
		// Standard mode persists the session. Demo mode does not persist and leaves experience
		// mode instead.
		if (standardPrefs) { 
			PreferenceManagerProxy.getStandardSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
			persistApplicationState();			
		}
		else {
			PreferenceManagerProxy.getDemoSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
			ApplicationState.getInstance().exitExperienceMode(getActivity());
		}
    }
    
	/*!
	 * Wires the map control buttons and info texts to the map fragment
	 * 
	 */
	private void bindMapControls(View view, final com.dorrevan.lite.app.module.mapv2.MapViewFragment map) {
		
		// Connects each map control that exists in the layout to the matching MapViewFragment
		// action. It is called from onResume in MAP mode, so the listeners are set again on each
		// resume.
		View modeButton = (ImageButton)view.findViewById(R.id.map_mode_button);
		View zoomInButton = (ImageButton)view.findViewById(R.id.zoom_in_button);
		View zoomOutButton = (ImageButton)view.findViewById(R.id.zoom_out_button);
		ImageButton pinButton = (ImageButton)view.findViewById(R.id.map_pin_button);
		ImageButton lockButton = (ImageButton)view.findViewById(R.id.map_lock_button);
		ImageButton compassButton = (ImageButton)view.findViewById(R.id.map_compass_button);
		View elevationTouchTarget = view.findViewById(R.id.map_elevation_touch_target);
		
		if (elevationTouchTarget != null) {
			elevationTouchTarget.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onLocationInfoClick(v);
				}
			});
		}
		if (modeButton != null) {
			modeButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onShowInfoDialog();
				}
			});
		}
		if (lockButton != null) {
			lockButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onLockLocationClick(v);
				}
			});
		}
		if (pinButton != null) {
			pinButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onLockTargetClick(v);
				}
			});
		}
		if (zoomInButton != null) {
			zoomInButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onZoomInClick();
				}
			});
			// Inside the zoom-in null check, so the layout is assumed to contain either both zoom
			// buttons or neither.
			zoomOutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onZoomOutClick();
				}
			});
		}
		if (compassButton != null) {
			compassButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					map.onStreetViewToggle(v);
				}
			});
		}
		
		final TextView distanceValue = (TextView)view.findViewById(R.id.distance_value);
		final TextView elevationSourceValue = (TextView)view.findViewById(R.id.elevation_source_value);
		final TextView elevationTargetValue = (TextView)view.findViewById(R.id.elevation_target_value);
		final TextView elevationDeltaValue = (TextView)view.findViewById(R.id.elevation_delta_value);
		final TextView elevationSpacer = (TextView)view.findViewById(R.id.elevation_spacer);
		final ViewGroup elevationContainer = (ViewGroup)view.findViewById(R.id.elevation_container);
		final ViewGroup distanceContainer = (ViewGroup)view.findViewById(R.id.distance_container);
		final ViewGroup mapTextContainer = (ViewGroup)view.findViewById(R.id.map_text_container);
		View elevationTitle = (TextView)view.findViewById(R.id.elevation_title);
		
		/*
		 * elevation title only on large and xlarge screens
		 */
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The elevation title is shown only on large and xlarge screens, taken from the size bits
		// of screenLayout.
		if (screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE && screenSize != Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			elevationTitle.setVisibility(View.GONE);
		}
		else {
			elevationTitle.setVisibility(View.VISIBLE);
		}
		
		// The map fragment pushes elevation and distance text through this listener. The target
		// and delta views share one visibility, and their text is set only when they are visible.
		map.setInfoPanelListener(new com.dorrevan.lite.app.module.mapv2.MapViewFragment.InfoPanelListener() {
			
			@Override
			public void showInfoPanel(int visibility, String sourceElevation, int targetVisibility, String targetElevation, String elevationDelta) {
				elevationContainer.setVisibility(visibility);
				elevationSourceValue.setText(sourceElevation);
				elevationTargetValue.setVisibility(targetVisibility);
				elevationDeltaValue.setVisibility(targetVisibility);
				elevationSpacer.setVisibility(targetVisibility);
				if (targetVisibility == View.VISIBLE) {
					elevationTargetValue.setText(targetElevation);
					elevationDeltaValue.setText(elevationDelta);
				}
			}
			
			@Override
			public void showDistanceLabels(int visibility, String firstValue, String secondValue) {
				mapTextContainer.setVisibility(visibility);
				distanceContainer.setVisibility(visibility);
				// Shown as "first / second"; for example "1.2 km / 0.7 mi" if the map passes two
				// unit forms.
				distanceValue.setText(firstValue + " / " + secondValue);
			}
		});
		// Button tints are synced once at bind time from the map fragment's current lock and
		// street-view state.
		map.updateLockButtonTints(lockButton, pinButton);
		map.updateStreetViewButtonTint(compassButton);
	}
    
	@Override
    public void onResume() {
    	
    	super.onResume();    	
    	Logger.log("InfoPaneFragment.onResume(): subfragment:" + viewMode );
  
    	// The listeners built in onActivityCreated are attached here; the services started in
    	// onAttach have none until now.
    	addressLookupService.setListener(addressListener);
    	timezoneService.setCallback( timezoneListener);
    	dataService.setListener( elevationListener);
    	
    	// Registered before initializeAppState, because loadSavedState publishes through the
    	// broker and this observer must receive that INITIAL update.
    	LocationBroker.getInstance().addObserver(locationBrokerClient);
    	
    	LocationExperienceManager.getInstance().addExperienceObserver(this);
    	
    	updateExperienceButtons();
    	    	
    	/*!
    	 * App lifecycle actions
    	 * 
    	 */
    	initializeAppState();		
    	
		// DEFAULT leaves the window untouched; the other modes set system bar behaviour on each
		// resume.
		if (SettingsManager.getInstance().getScreenMode() != SettingsManager.ScreenMode.DEFAULT) {
			
			switch (SettingsManager.getInstance().getScreenMode()) {
				
				case NO_MODIFICATION: 
					getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
					ImmersiveModeUtil.restoreSystemUi(getActivity());
					break;
					
				case HIDE_STATUS_BAR: 
					ImmersiveModeUtil.enableImmersiveMode(getActivity());
					break;
					
				case IMMERSIVE: 
					ImmersiveModeUtil.enableFullscreen(getActivity());
					break;
					
				default:
					break;
			}
		}
    	
	    // mapFragment was created in onCreateView, so the controls are bound only after the view
	    // exists.
	    if (viewMode == SubFragmentType.MAP) {
	    	bindMapControls(getView(), mapFragment);
	    }
	    
	    // The help button opens the help screen. The event map filled below records which mode it
	    // was opened from.
	    ImageButton feedbackurl = (ImageButton)getView().findViewById( R.id.mini_help_button  );
		feedbackurl.setColorFilter( getResources().getColor(R.color.theme_highlight ));
		feedbackurl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				Intent intent = new Intent( getActivity(), Help.class);
				startActivity(intent);
				
				Map<String,Object> eventData = new HashMap<String,Object>();
				
				switch (viewMode) {
				
					case LIVE:
						eventData.put(  "Source", "LiveView"); break;
						
					case EPHEMERIS:
						eventData.put(  "Source", "Ephemeris"); break;
						
					case MAP:
						eventData.put(  "Source", "MapView"); break;
						
					case STREETVIEW:
						eventData.put(  "Source", "StreetView"); break;
						
					case COMPASS:	
						eventData.put(  "Source", "Compass"); break;
				}
			}
		});
		
	    
    	// Registered before the preference listener and the pending task run, so events raised by
    	// them are received.
    	EventBus.getInstance().addObserver(this);
    	
    	/*!
    	 * shared preference changes
    	 * 
    	 */
		Logger.log("InfoPaneFragment.onResume(): registering preference listener: isStandard? " + PreferenceManagerProxy.isStandardPreferences());
    	// The listener is registered on the default preferences from the proxy, while onPause
    	// unregisters it from the standard or demo preferences chosen by standardPrefs.
    	PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener( preferenceListener );
    	
    	
    	// Runs work deferred from onActivityResult, such as opening a stored location, now that
    	// the activity and broker observer are ready; it runs once and is cleared.
    	if (pendingTask != null) {			//execute and clear our task
    		pendingTask.run();
    		pendingTask = null;
    	}
    	
    	/*
    	 * swap the listener if it no longer matches the preference
    	 * 
    	 */
    	if (locationListener == null || 
    			( locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) && !SettingsManager.getInstance().isGenLocationUseFusedLocationApi() ||
    			( locationListener instanceof com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener) &&   SettingsManager.getInstance().isGenLocationUseFusedLocationApi() && isPlayServicesAvailable(getContext())   ) {
    		// The listener is replaced when there is none, or when its type no longer matches the
    		// fused-location setting. The platform-to-fused switch also requires Play services;
    		// the replacement type follows the setting alone.
    		Logger.log("InfoPaneFragment.onResume: location listener mismatch from prefs, swapping" );
    		if (SettingsManager.getInstance().isGenLocationUseFusedLocationApi()) {
	    		Logger.log("InfoPaneFragment.onResume: new gms listener" );
	    		locationListener = new com.dorrevan.app.services.OneShotLocationListener( getContext() );
	    		setLocationListenerCallback();
    		}
    		else {
	    		Logger.log("InfoPaneFragment.onResume: new oneshot listener" );
	    		locationListener = new com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener( getContext() );
		    	setLocationListenerCallback();
    		}
    	}
    	
		/*!
		 * Track location if preferred
		 * 
		 */
    	boolean autoTrackLocation = SettingsManager.getInstance().isAppTrackLocation();
		// Applies the saved tracking preference on each resume, which may schedule an immediate or
		// delayed location request.
		handleLocationTracking(autoTrackLocation);
		
		// The pane key comes from ApplicationState, and the adapter is reloaded before the lookup
		// so indexOfPane uses the current pane list.
		selectedPaneKey = ApplicationState.getInstance().getCurrentPaneKey();
		if (pager != null) {
	    	pagerAdapter.reload(getActivity());
			pagerAdapter.notifyDataSetChanged();
		
			pager.setCurrentItem( pagerAdapter.indexOfPane(selectedPaneKey), true   );
			// Set after setCurrentItem, so the programmatic selection does not go through this
			// fragment's page callbacks.
			pager.setOnPageChangeListener(this);
		}
		
		// chevronsShowing prevents overlapping fade sequences; the delayed runnables clear it.
		if (!chevronsShowing) {
			chevronsShowing = true;
			showChevronsBriefly();
		}
		// The map message is delayed 500 ms so the dialog opens after the screen is laid out; the
		// street view message is shown at once.
		if (viewMode == SubFragmentType.MAP  && !demoMapMessageShown  ) {
			demoMapMessageShown= true;
			handler.postDelayed( new Runnable() {
				public void run() {
					AppDialogs.showMessageDialog( getActivity(), R.string.lite_demo_message_map );
				}
			}, 500);
		} 
		else if (viewMode == SubFragmentType.STREETVIEW  && !demoStreetViewMessageShown ) {
			demoStreetViewMessageShown = true;
			AppDialogs.showMessageDialog( getActivity(), R.string.lite_demo_message_streetview );
		}
		
		
		ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		ImageButton locationButton = (ImageButton)actionBar.getCustomView().findViewById( R.id.ab_location_button );
		
		/*!
		 * Map and street view don't use the device location, the location button is disabled there
		 * 
		 */
		boolean isLiteGoogleService = false;
		// MAP and STREETVIEW get a fixed-but-grey location icon and a disabled button, since these
		// modes do not use the device position.
		isLiteGoogleService = isLiteGoogleService || viewMode == SubFragmentType.STREETVIEW;
		isLiteGoogleService = isLiteGoogleService || viewMode == SubFragmentType.MAP;
		
		if (isLiteGoogleService) {
			locationButton.setImageResource( R.drawable.ic_gps_fixed_white_48dp );
			locationButton.setColorFilter( ContextCompat.getColor(getContext(), R.color.location_off_color ));
		}
		
		locationButton.setEnabled( !isLiteGoogleService );
  
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	
    	super.onSaveInstanceState(outState);
    	Logger.log("InfoPaneFragment.onSaveInstanceState(): " + viewMode);
    	
    	// Stored so onCreateView can restore the same screen after recreation.
    	outState.putString(LAST_SUBFRAGMENT_KEY, viewMode.name());
    }
    
    @Override
	public void onStart() {
    	super.onStart();
    
    	// Gives the active listener its start hook: the Play-services type receives onStart, the
    	// platform type gets the activity attached.
    	if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
			((com.dorrevan.app.services.OneShotLocationListener)locationListener).onStart( getContext());
		}
		else {
			((com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener)locationListener).attachContext( getActivity() );
		}
    	
    	// Re-queried on every start, which also resets the value that onCreateView stops checking
    	// once it turns false.
    	hasCompassSensor = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
    }
    
    @Override
    public void onStop() {
	
    	super.onStop();
   	
    	Logger.log("InfoPaneFragment.onStop() " + viewMode );
    	
    	// Stops or cancels work in the listener when the fragment leaves the screen; each type has
    	// its own method.
    	if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
			((com.dorrevan.app.services.OneShotLocationListener)locationListener).onStop();
		}
		else {
			((com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener)locationListener).cancelPendingTasks();
		}
    }

	/*!
	 * 
	 * 		Updates the timezone name when daylight saving time switches
	 * 
	 */
	private Runnable daylightCheckTask  = new Runnable() {
		
		// Keeps the timezone abbreviation in step with daylight saving at the model's timestamp,
		// which can cross a transition when the slider moves.
		public void run() {
			
			// Skipped when detached, since it needs resources and the action bar.
			if (InfoPaneFragment.this.isAdded()) {	
		    	TimeZone tz = SunMoonDataModel.getSharedInstance().getTimeZone();
		    	long time = SunMoonDataModel.getSharedInstance().getTimestamp();
		    	
		    	boolean dayTimeNow 	 = tz.inDaylightTime(  new Date( time )  );
		    	// The display text changes only when the daylight state differs from the last one
		    	// seen. For example, moving the slider from January into July in a zone with
		    	// daylight saving flips the state and recomputes the short name.
		    	if (dayTimeNow != daylightTimeActive) {
		    	
					String shortName = tz.getDisplayName(  dayTimeNow, 
																TimeZone.SHORT, 
																getResources().getConfiguration().locale ) ;
		    		AutoResizeTextView secondaryLocationText = (AutoResizeTextView)((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById( R.id.ab_location_text_secondary );
					// The line is redrawn only when the abbreviation really changed.
					if (!shortName.equals(timezoneName)) {
						timezoneName = shortName;
						updateLocationText( secondaryLocationText);
					}
					
					// daylightTimeActive starts false, so the first check in a daylight period
					// always updates the stored state.
					daylightTimeActive = dayTimeNow;		
		    	}
			}
		}
	};
	
	/**
	 * Counts model changes between direct checks; daylightTimeActive holds the state last compared
	 * against.
	 */
	private int updateCounter = 0;
	private boolean daylightTimeActive = false;
	
	/**
	 * Debounces the daylight check: each model change cancels the pending check and reposts it 50
	 * ms later, so a burst of slider updates runs it once after the burst. Every eleventh call
	 * runs it immediately, so a long continuous drag still updates.
	 */
	@Override
	public void onDataChanged(SunMoonDataModel model) {
		handler.removeCallbacks( daylightCheckTask);
		++updateCounter;
		// Example: updates 1 to 10 only repost; update 11 runs the check at once and resets the
		// counter to 0.
		if (updateCounter > 10) {
			if (InfoPaneFragment.this.isAdded()) {		//a tick may come in before the fragment is attached
				daylightCheckTask.run();
			}
			updateCounter = 0;
		}
		
		if (InfoPaneFragment.this.isAdded()) {
			handler.postDelayed( daylightCheckTask, 50);
		}
		else {
			// When not added, the retry waits 1000 ms, giving the fragment time to attach.
			handler.postDelayed( daylightCheckTask, 1000);
		}
	}
	
	/**
	 * Builds all view-bound listeners once the view and activity exist: tick observer, drag
	 * handles, preference listener, slider controls, the location/address/timezone/elevation
	 * listeners and the date pickers. It finishes by attaching the location callback.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    
		View v = getView();
    	
    	// These views are captured as finals by the listeners created below, so those listeners
    	// stay tied to this view instance.
    	final TimeMachine machine = (TimeMachine) v.findViewById(R.id.time_machine_slider);
    	final TextView primaryText = (TextView) v.findViewById(R.id.time_machine_primary);
    	final TextView secondaryText = (TextView) v.findViewById(R.id.time_machine_secondary);
    	final ImageButton nowButton = (ImageButton) v.findViewById(R.id.time_machine_now_button);
    	final TextView dotView = (TextView) v.findViewById(R.id.time_machine_dot);
    	final Button spanButton = (Button) v.findViewById(R.id.time_machine_span);
    	final View dateButton =    (ImageButton) v.findViewById(R.id.time_machine_date_button);
    	final  View arrowsView = v.findViewById(R.id.time_machine_arrows);
    	
    	// Both tick forms set timeChangedByUser before updating the slider, so the labels flash
    	// for ticks as well as for taps.
    	timeBrokerClient = new TimeTickObserver() {
    		
    		@Override
    		public void onTime(Time time) {
    			Logger.log("InfoPaneFragment.TimeBrokerClient.handleNewtime() - time");
    			timeChangedByUser = true;
    			machine.onTime( time );
    		}
    		
    		@Override
    		public void onTick(long timestamp) {
    			Logger.log("InfoPaneFragment.TimeBrokerClient.handleNewtime() - millis");
    			timeChangedByUser = true;
    			machine.onTick(  timestamp );
    		}
    	};
    	
    	// Registered here and removed in onDestroyView, matching the view's lifetime rather than
    	// the resume period.
    	TimeTickNotifier.getInstance().addObserver( timeBrokerClient);
    	

    	
    	final View auxTools = v.findViewById(R.id.aux_tools);
    	final DraggableView toolsHandle = (DraggableView)v.findViewById(R.id.tools_handle);
    	if (auxTools != null && toolsHandle != null) {
	    	// Horizontal drag handle for the aux tools panel, which snaps open or shut on release.
	    	toolsHandle.setDelegate(new DraggableView.Delegate() {
				
				// The panel width ranges from 0 to the map_tools_width dimension.
				private final int maxWidth = (int) getResources().getDimension( R.dimen.map_tools_width);
				private int startWidth = maxWidth;
				private int currentWidth = maxWidth;
				private boolean expanded = false;
	
				@Override
				public void onRelease() {
				
					// When released at full width the panel just counts as expanded. Otherwise the
					// snap threshold depends on the starting state: an expanded panel needs more
					// than 80% width to stay open, a collapsed one more than 20% to open.
					if (currentWidth != maxWidth ) {
						
						// Example: max 300 px released at 90 px gives ratio 0.3. Starting
						// collapsed (threshold 0.2) it expands to 300; starting expanded
						// (threshold 0.8) it collapses.
						float ratio = (float)currentWidth / (float)(maxWidth);
						if ( ratio > (expanded ? 0.8 : 0.2)  ) {
							ViewAnimations.expandWidthAnimated(auxTools, currentWidth, maxWidth );
							expanded = true;
						}
						else {
							ViewAnimations.collapseWidthAnimated(auxTools, currentWidth  );
							expanded = false;
						}
					}
					else {
						 expanded = true;
					}
				}
				
				@Override
				public void onPress() {
					// Captures the width at touch down; onDrag measures every move from this start
					// width.
					expanded = (auxTools.getLayoutParams().width == maxWidth);
					currentWidth = auxTools.getLayoutParams().width;
					startWidth = auxTools.getLayoutParams().width;
				}
				
				@Override
				public void onFling(float x, float y, float xVel, float yVel) {
					
				}
				
				@Override
				public void onDrag(float x, float y, float xDiff, float yDiff) {
					// Negating the drag offset twice means dragging right widens the panel. For
					// example, a start width of 100 and xDiff of +40 give 140, clamped to the
					// 0..max range.
					int diff = -(int)xDiff;
					int width = startWidth - diff;
					
					width = Math.max( 0, width);
					width = Math.min(width, maxWidth);
					
					auxTools.measure( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
					auxTools.setVisibility(View.VISIBLE);
					auxTools.getLayoutParams().width =  width;
					auxTools.requestLayout();
					
					currentWidth = width;
				}
				@Override
				public void onCancel() { }
	
			});
    	}
    	
		/*!
		 * 
		 * preference listener, registered in onResume
		 * 
		 */
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			// Redraws the slider on any preference change. A change to app_track_location also
			// starts or stops tracking.
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				machine.postInvalidate();
				if( key.equals("app_track_location") ) {
					
					// The default of true is only used if the key is missing at the moment of the
					// callback.
					boolean handleLocation = sharedPreferences.getBoolean( key, true);
					Logger.log("InfoPaneFragemnet.preferenceListener.onSharedPreferenceChanged(): track location changed: " + handleLocation);
					handleLocationTracking(  handleLocation);
				}		
			}
		};
 
	    if( pager != null ) {
	    
	    	// Vertical drag handle that resizes the pager or, when the pager is collapsed, the
	    	// slider.
	    	final DraggableView handle = (DraggableView)v.findViewById(R.id.pager_handle);
	    	handle.setDelegate(new DraggableView.Delegate() {
				
				// The state fields are per drag. onPress picks the target and its full height,
				// onDrag resizes it, and onRelease snaps it open or closed.
				private final int pagerExpandedHeight = (int) getResources().getDimension( R.dimen.info_pager_height);
				private final int timeMachineHeight = (int) getResources().getDimension( R.dimen.time_machine_slider_height);
				
				private int currentHeight = pagerExpandedHeight;
				private int lastHeight = pagerExpandedHeight;
				private boolean pagerExpanded = true;
				private boolean timeMachineExpanded = true;
				
				private View target = pager;
				private boolean targetExpanded = true;
				private int targetHeight = pagerExpandedHeight;

				// Lets onDrag switch target at most once per press, to cover a drag that goes down
				// on one view and back up on the other.
				boolean dragStarted = false;
	
				public void onRelease() {
				
					// Snap thresholds are 0.8 of full height if the target started expanded and
					// 0.2 if it started collapsed. For example, with the pager at 200 px,
					// releasing at 150 px from expanded (0.75) collapses it, while 170 px (0.85)
					// expands it again.
					if (lastHeight != targetHeight ) {
						
						float ratio = (float)lastHeight / (float)(targetHeight);
						if ( ratio > (targetExpanded ? 0.8 : 0.2)  ) {
							if (target == pager) {
								pagerExpanded = true; 
							}
							else {
								timeMachineExpanded =true;
							}
							ViewAnimations.expandHeightAnimated(target, lastHeight, targetHeight );
						}
						else {
							if (target == pager) {
								pagerExpanded = false; 
							}
							else {
								timeMachineExpanded =false;
								// Collapsing the slider also puts the window into fullscreen.
								ImmersiveModeUtil.enableFullscreen(getActivity());
							}
							ViewAnimations.collapseHeight( target );		
						}
					}
					else {	
						if (target == pager) {
							pagerExpanded = true; 
						}
						else {
							timeMachineExpanded =true;
						}
					}
					

					 		// The span button and arrows follow the slider's expanded state after
					 		// every release.
					 		if (timeMachineExpanded) {
									spanButton.setVisibility(View.VISIBLE);
			                      	arrowsView.setVisibility(View.VISIBLE);
							}
							else {
								spanButton.setVisibility(View.GONE);
		                      	arrowsView.setVisibility(View.GONE);
							}
					 

					
					// The static flag records the pager state so a recreated view starts collapsed
					// or expanded the same way.
					infoPaneExpanded  = pagerExpanded;
				}
				public void onPress() {					
					// The target is the pager while the pager is fully expanded, otherwise the
					// slider.
					pagerExpanded =(pager.getLayoutParams().height == pagerExpandedHeight);
					timeMachineExpanded = (machine.getLayoutParams().height == timeMachineHeight);
					
					if (pagerExpanded) {
						target = pager;
						targetHeight = pagerExpandedHeight;
						targetExpanded = pagerExpanded;						
					}
					else {
						target = machine;
						targetHeight = timeMachineHeight;
						targetExpanded = timeMachineExpanded;
					}					
					
					lastHeight = target.getLayoutParams().height;
					currentHeight = target.getLayoutParams().height;
					dragStarted = true;
				}
				public void onFling(float x, float y, float xVel, float yVel) {}
				public void onDrag(float x, float y, float xDiff, float yDiff) {
					
					/*!
					 * handle a case of the drag going down and then back up on two distinct targets
					 * 
					 */
					if (timeMachineExpanded) {
						// While the slider is expanded and the pager collapsed, the first downward
						// movement of a press (yDiff > 0) retargets the pager, so pulling down
						// reopens the panes first.
						if (pagerExpanded == false && yDiff > 0 && dragStarted) {
					        target = pager;
							targetHeight = pagerExpandedHeight;
							targetExpanded = pagerExpanded;			
							lastHeight = target.getLayoutParams().height;
							currentHeight = target.getLayoutParams().height;
							dragStarted = false;
						}
					}
					
					// The span and arrow controls are hidden while the slider itself is being
					// resized.
					if (target == machine) {
						spanButton.setVisibility(View.GONE);
						arrowsView.setVisibility(View.GONE);
					}
					else {
						spanButton.setVisibility(View.VISIBLE);
						arrowsView.setVisibility(View.VISIBLE);
					}
					
					
					// Height is currentHeight + yDiff, clamped to 0..targetHeight. For example,
					// current 200, yDiff -50 and target 200 give 150.
					int diff = -(int)yDiff;
					int height = currentHeight - diff;
					
					height = Math.max( 0, height);
					height = Math.min(height, targetHeight);
					
					target.measure(  LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
					target.setVisibility(View.VISIBLE);
					target.getLayoutParams().height =  height;
					target.requestLayout();
					
					lastHeight = height;
				}
				// A cancelled drag leaves the sizes as they are and only saves the pager state.
				public void onCancel() {
					infoPaneExpanded  = pagerExpanded;
				}
	
			});
	    } 
    	
    	nowButton.setColorFilter(ContextCompat.getColor(getContext(),R.color.theme_highlight));
    	
    	nowButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Switches between CLOCK and ADHOC mode and flags the change so the labels flash.
				// The button is hidden at once, ahead of the next span update.
				timeChangedByUser = true;
				machine.toggleTimeKeepingMode();
				
				updateTimeMachineSpan(spanButton, machine, nowButton, primaryText, secondaryText, dotView);
				nowButton.setVisibility(View.GONE);
			}
		});
		
		spanButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cycles the step YEAR → DAY → HOUR → YEAR and confirms each change with a
				// snackbar anchored above the slider.
				switch (machine.getSpan()) {
					case YEAR:
						machine.setSpan(Span.DAY);
						Snackbar.make(getActivity().findViewById(android.R.id.content),     getResources().getString(R.string.msg_slider_span_day),Snackbar.LENGTH_SHORT )
				 	    		      .setAnchorView(R.id.time_machine_slider)
				                      .show();				
						break;
					case DAY:
						machine.setSpan(Span.HOUR);
						Snackbar.make(getActivity().findViewById(android.R.id.content),     getResources().getString(R.string.msg_slider_span_hour),Snackbar.LENGTH_SHORT )
					 	    		 .setAnchorView(R.id.time_machine_slider)
					                     .show();						
						break; 
					case HOUR:
						machine.setSpan(Span.YEAR);
						Snackbar.make(getActivity().findViewById(android.R.id.content),     getResources().getString(R.string.msg_slider_span_year),Snackbar.LENGTH_SHORT )
								  .setAnchorView(R.id.time_machine_slider)
					              .show();			
						break;
				}

				// Flashes the span button; -1 is passed as the end colour.
				ViewAnimations.animateTextColor(spanButton, TEXT_ANIMATION_MS,  ContextCompat.getColor(getContext(),R.color.theme_highlight),  -1);
				updateTimeMachineSpan(spanButton, machine, nowButton, primaryText, secondaryText, dotView);
			}
		});
		
		
		// The slider and this fragment both listen to the model; onDestroyView removes both.
		SunMoonDataModel.getSharedInstance().addListener( machine );
		SunMoonDataModel.getSharedInstance().addListener( this);


		// Each slider change recalculates the model at the new time for the current location, then
		// refreshes the span controls and time labels.
		TimeMachine.SpanListener listener = new TimeMachine.SpanListener() {

			@Override
			public void onStateChanged(Span span, Time time) {
				
				
				SunMoonDataModel.getSharedInstance().calculateFor(   getActivity(),
																SunMoonDataModel.getSharedInstance().getLocation(),
																time.toMillis(false) );
				updateTimeMachineSpan(spanButton, machine, nowButton, primaryText, secondaryText, dotView);
   
				updateTimeLabels(machine, primaryText, secondaryText, time);
			}
			
		};
		
		// Installs the span listener as the slider's delegate; onDestroyView clears it.
		machine.setDelegate( listener);
		

		// The location texts sit in the activity's action bar, not in this fragment's view, so
		// they are looked up through the custom action bar view.
		final AutoResizeTextView secondaryLocationText = (AutoResizeTextView)((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById( R.id.ab_location_text_secondary );
		final AutoResizeTextView primaryLocationText = (AutoResizeTextView)((AppCompatActivity)getActivity()).getSupportActionBar().getCustomView().findViewById( R.id.ab_location_text );
		
		// Turns a geocoded Address into primary and secondary texts in four cases, tested in
		// order: locality with several address lines, several lines only, locality only, and a
		// first address line only. It then hands the address to the broker and redraws the
		// secondary line.
		addressListener = new AddressLookupListener() {
			
			@Override
			public void onError(AddressLookupError error) {
				// A failed lookup clears only the secondary text; the coordinates set by the
				// observer stay as the primary text.
				addressSecondary = "";
			}
			
			@Override
			public void onSuccess(Address address) {
				
				Logger.log( "addressLookupServiceListener.onAddressResolution(): locality:" + address.getLocality());
				// Case one needs a non-blank locality and a max line index above 0: the locality
				// becomes the primary text and the first line the secondary.
				if (address.getLocality() != null && !"".equals(address.getLocality().trim()) 
							&& address.getMaxAddressLineIndex() > 0) {
					addressSecondary = address.getAddressLine(0);
					primaryAddress = address.getLocality();
					primaryLocationText.setText(primaryAddress);
					Logger.log( "addressLookupServiceListener.onAddressResolution(): set primary text(1): " + primaryAddress);
				}
				else if (address.getMaxAddressLineIndex() > 0) {
					 
					// Case two has several lines but no usable locality: the first line becomes
					// the primary text and the secondary is cleared.
					primaryAddress = address.getAddressLine(0); 
					primaryLocationText.setText(primaryAddress);
					addressSecondary = "";
					Logger.log( "addressLookupServiceListener.onAddressResolution(): set primary text(2): " + primaryAddress );
				}
				else if (address.getLocality() != null && !"".equals(address.getLocality().trim()) ) {
					
					// Case three has a locality with at most one line; the locality is the primary
					// text.
					primaryAddress = address.getLocality();	
					primaryLocationText.setText(primaryAddress);
					Logger.log( "addressLookupServiceListener.onAddressResolution(): set primary text(3): " + primaryAddress);
					
					if (address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0))) {
						String addressLine = address.getAddressLine(0);
						// Only the part before the first comma is kept, and only if it is under 30
						// characters. For example, "12 Harbour Rd, Springfield" gives "12 Harbour
						// Rd".
						String[] segments = addressLine.split(",");
						if (segments[0].length() < 30) {
							addressSecondary = segments[0];
						}
						else {
							addressSecondary = "";
						}
						
						Logger.log( "addressLookupServiceListener.onAddressResolution(): set secondary text: " + addressSecondary + " addressline: " + addressLine);						
					}
					else {
						addressSecondary = "";

					}
				}
			 	else if (address.getAddressLine(0) != null && !"".equals(address.getAddressLine(0))  ) {
			 		
					// Case four has only a first line: the first comma segment becomes the primary
					// text if under 30 characters, and the second segment becomes the secondary.
					String addressLine = address.getAddressLine(0);
					String[] segments = addressLine.split(",");
					if (segments[0].length() < 30) {
						primaryAddress = segments[0];	
						primaryLocationText.setText(primaryAddress);
					}
					
					// A line without commas has one segment, so the secondary text is cleared.
					if (segments.length > 1) {
						addressSecondary = segments[1];						
					}
					else {
						addressSecondary = "";
					}					
					
					Logger.log( "addressLookupServiceListener.onAddressResolution(): blank locality: primary: " + primaryAddress + " secondary: " + addressSecondary + " addressline: " + addressLine);

				} 
			 	else {
			 		// With no locality and no line, the primary text keeps the coordinates already
			 		// shown and the secondary is cleared.
			 		addressSecondary = "";
			 	}
				// The broker's address was cleared when the location changed; it is set again only
				// after a successful lookup.
				LocationBroker.getInstance().setAddress( address );
				updateLocationText(secondaryLocationText);
			}
		};

		/*!
		 * 
		 * General model listener. handles location updates, which represent the "model" having been updated. 
		 * 
		 */
		locationBrokerClient = new LocationObserver() {
			
			// Runs for every broker location update. It restores the action-bar button, classifies
			// the reason, stops tracking for single queries, recalculates the model and starts
			// whichever lookups the state needs.
			@Override
			public void onLocationUpdate(Location location, LocationSource source, LocationUpdateReason updateReason, String addressOverride) {
				
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				ProgressBar progress = (ProgressBar)actionBar.getCustomView().findViewById( R.id.ab_location_progress );
				progress.setVisibility(View.GONE);
				ImageButton locationButton = (ImageButton)actionBar.getCustomView().findViewById( R.id.ab_location_button );
				
				// Lookup flags start false; only the isInitialLocation branches below turn them
				// on.
				boolean doAddressLookup = false;
				locationButton.setVisibility(View.VISIBLE);
				
				boolean singleQueryUpdate = false;
				// Manual and search reasons are single queries. GPS reasons are ongoing updates.
				// INITIAL reasons restore saved state. Any other reason leaves isInitialLocation
				// unchanged.
				switch (updateReason) {
					case LOADED: 
					case STREET_VIEW_MOVE:
					case MAP_MOVE:
					case ENTERED: 
					case SEARCH_RESULT:
					case SEARCH_RESULT_PLACES_API:
						isInitialLocation = false;
						singleQueryUpdate = true;
						break;
						
					case GPS_AUTO: 
					case GPS_REFRESH: 
						isInitialLocation = false;
						break;
						
					case INITIAL:	
					case INITIAL_EXPERIENCE: 
						isInitialLocation = true;
						break;

					default:
						break;
				}
				
				Logger.log("InfoPaneFragment.locationbrokerclient.handleNewLocation(): source: " + updateReason.name() + " for: " + location.getLatitude() + ", " + location.getLongitude());
				// A manually chosen location stops device updates, cancels the refresh and clears
				// the tracking preference, so a later GPS fix does not overwrite it.
				if (singleQueryUpdate == true) {
					if(locationListener instanceof com.dorrevan.app.services.OneShotLocationListener) {
						((com.dorrevan.app.services.OneShotLocationListener)locationListener).cancelRequest();
					}
					else {
						((com.pririlix.sunsurveyorcore.listeners.OneShotLocationListener)locationListener).removeLocationUpdates();
					}
					
					handler.removeCallbacks( locationRefreshTask );
					disableLocationTracking();
				}
				
				/*!
				 * Only timing reset when location changes
				 * 
				 */
				boolean doTimezoneLookup = false;
				boolean doElevationLookup  = false;
				// For restored state, lookups run only for what is missing: the timezone when the
				// saved id is empty or differs from the last applied one, elevation when its text
				// is empty, and the address when the primary text is empty.
				if (isInitialLocation) {
					
					doTimezoneLookup = "".equals( ApplicationState.getInstance().getTimeZoneId()) 
												|| !ApplicationState.getInstance().getTimeZoneId().equals( timezoneId );
					doElevationLookup = "".equals(elevationText);
					
					if ( "".equals(primaryAddress)) {
						doAddressLookup = true;	
					}
					else {
						// With a saved address, the restored texts are shown directly and no
						// geocoder call is made.
						primaryLocationText.setText(primaryAddress);
						updateLocationText(secondaryLocationText);
					}	
				}
				else {
					// Any non-initial update looks up the timezone, address and elevation again.
					doTimezoneLookup = true;
					doAddressLookup = true;
					doElevationLookup = true;
				}
				
				// Clears the broker's address so stale text is not attached to the new position;
				// the address listener sets it again on success.
				LocationBroker.getInstance().setAddress( null );
				
				// Recalculates at the model's current timestamp for the new location; the slider
				// time does not change.
				SunMoonDataModel.getSharedInstance().calculateFor(   getActivity(),
																				location,
																				SunMoonDataModel.getSharedInstance().getTimestamp() );
				
				if (doAddressLookup) {
					
					// Coordinates are shown as a placeholder until the address lookup returns, and
					// the lookup is skipped when address lookups are off or there is no network.
					primaryAddress = formatCoordinates(getActivity(),location);
					
					primaryLocationText.setText(primaryAddress);
					addressSecondary = "";
					updateLocationText(secondaryLocationText);
					
					if ( !isInitialLocation ) {
						ViewAnimations.animateTextColor(  primaryLocationText, TEXT_ANIMATION_MS, ContextCompat.getColor(getContext(),R.color.theme_text_highlight), ContextCompat.getColor(getContext(),R.color.theme_text_primary)  );
					}			
					
					if (SettingsManager.getInstance().isAddressLookups() 
							&& ActivityLocationSettings.isNetworkConnected(getActivity())) {
						addressLookupService.getAddress( location );
					}	
				}
				
				// The timezone source follows the setting: Autodetect calls the service, Local
				// uses the device zone, Manual uses the configured zone id.
				if (doTimezoneLookup) {
					switch (SettingsManager.getInstance().getTimeZoneMode()) {
					
						case Autodetect: 
							Logger.log( "timezone: looking up timezone... " + location.getLatitude() + " / " + location.getLongitude());
							// Emptying the name shows " tz? " until timezoneListener.onResult or
							// onError arrives.
							timezoneName = "";		//leads to "tz?" indicator
							timezoneService.getTimezone(   location.getLatitude(), location.getLongitude()  );
							break;
	
						case Local: 
							Logger.log("timezone: using local..."  );
							TimeZone tz = TimeZone.getDefault(); 
							applyTimezone( secondaryLocationText, tz    );
							// applyTimezone has already set the same default zone; this sets it on
							// the model once more.
							SunMoonDataModel.getSharedInstance().setTimeZone(TimeZone.getDefault());
							break;
							
						case Manual: 
							
							TimeZone tz2 =  TimeZone.getTimeZone( SettingsManager.getInstance().getTimeZoneId());
							applyTimezone( secondaryLocationText, tz2    );
							break;
							
						default:
							break;
					}
				}
				
				if (doElevationLookup) {
					// The device altitude, when present, is shown at once as a signed length; the
					// elevation service may then replace it if online lookups are enabled.
					elevationText = location.hasAltitude()    ? ""  +    FormatUtil.formatSignedLength(  location.getAltitude(),     SettingsManager.getInstance().getUnitSystem() ) : "";
					if (SettingsManager.getInstance().isGenElevationLookups())
						dataService.getElevation( location.getLatitude(), location.getLongitude() );
				}

				/*!
				 * 
				 * Device location updates hide the warning shortly after
				 * 
				 */
				if (updateReason == LocationUpdateReason.GPS_AUTO  || updateReason == LocationUpdateReason.GPS_REFRESH) {
					// A device fix hides the "getting location" banner 750 ms later.
					handler.postDelayed( hideAppWarningTask, 750);
				}
			}
			
			// Reached without a location, for example after a failed search. It only restores the
			// action-bar button and hides the spinner.
			@Override
			public void onSourceUpdate(LocationSource locationSource, LocationUpdateReason updateReason) {
				ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
				ProgressBar progress = (ProgressBar)actionBar.getCustomView().findViewById( R.id.ab_location_progress );
				progress.setVisibility(View.GONE);
				ImageButton locationButton = (ImageButton)actionBar.getCustomView().findViewById( R.id.ab_location_button );
				locationButton.setVisibility(View.VISIBLE);
			}
		};
	    
		/*!
		 * timezone listener. on autoselect mode, listens for update
		 * 
		 */
		this.timezoneListener = new TimezoneService.Callback() {
			
			// Applies a looked-up zone id to the Time field, the slider and the model through
			// applyTimezone, which also recalculates and hides the timezone banner.
			@Override
			public void onResult(String timeZoneId) {
				time.switchTimezone(timeZoneId);
				machine.setTimeZone(timeZoneId);
				TimeZone tz = TimeZone.getTimeZone(timeZoneId);
				applyTimezone(secondaryLocationText, tz);
			}
			
			@Override
			public void onError(LookupError e) {

				// The failure banner replaces any pending hide and shows for 5000 ms. Its message
				// names the zone still in use by the model, formatted for daylight time at the
				// model's timestamp.
				handler.removeCallbacks(hideTimezoneWarningTask);
				View warning =   getView().findViewById(R.id.timezone_warning_container);
				if (warning != null) {
					warning.getLayoutParams().height  = timezoneWarningHeight;
					warning.requestLayout();
					warning.setVisibility(View.VISIBLE);
					warning.bringToFront();			
					
					long now = SunMoonDataModel.getSharedInstance().getTimestamp();
					TimeZone tz = TimeZone.getTimeZone(SunMoonDataModel.getSharedInstance().getTimeZoneId());
					boolean isDaylight = tz.inDaylightTime( new Date( now)   );
					timezoneName = tz.getDisplayName(isDaylight , TimeZone.SHORT  , getResources().getConfiguration().locale );
					
					((TextView)warning.findViewById(R.id.timezone_warning_text)).setText(   String.format( getResources().getString(  R.string.error_timezone_lookup )   , timezoneName   )   );
					handler.postDelayed(hideTimezoneWarningTask, WARNING_SHOW_MS);
				}

				// The name is cleared after the banner text is built, so the location line shows "
				// tz? " on its next redraw.
				timezoneName = "";
				TimezoneService.LookupError errorVal = TimezoneService.LookupError.SERVICE_DISABLED;
			}
		};
		
		/*!
		 * Elevation results, also passed on to the map fragment
		 * 
		 */
		elevationListener = new ElevationService.ElevationListener() {
			
			
			@Override
			public void onError(ElevationError e) {
				// On failure the elevation text is cleared, the line is redrawn and the error is
				// passed to the map fragment if there is one.
				elevationText = "";
				updateLocationText(secondaryLocationText);

				if (mapFragment != null) {
					mapFragment.onError(e);
				}
				
				ElevationError errorVal = com.pririlix.sunsurveyorcore.services.ElevationService.ElevationError.SERVICE_DISABLED;
			}
			
			@Override
			public void onElevation(Double elevation) {
				// The looked-up elevation is written into the model's location as its altitude, so
				// later calculations at this location use it.
				SunMoonDataModel.getSharedInstance().getLocation().setAltitude(elevation);
						
				elevationText = FormatUtil.formatSignedLength( elevation.doubleValue()  , SettingsManager.getInstance().getUnitSystem());
				updateLocationText(secondaryLocationText);		
				
				if (mapFragment != null) {
					mapFragment.onElevation( elevation );
				}
			}
		};
		
		// The date button opens the picker on the model's timestamp in the model's zone; the last
		// argument here is always false.
		dateButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Time time = new Time();
				time.switchTimezone( SunMoonDataModel.getSharedInstance().getTimeZoneId() ); 
				time.set(   SunMoonDataModel.getSharedInstance().getTimestamp() );
				time.normalize(false);
				DialogHelper.showDateTimePicker( getActivity(), time, false );

			}
		});		
		
		primaryText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				Time time = new Time();
				time.switchTimezone( SunMoonDataModel.getSharedInstance().getTimeZoneId() ); 
				time.set(   SunMoonDataModel.getSharedInstance().getTimestamp() );
				time.normalize(false);
				// The primary label passes true in YEAR span and the secondary label passes true
				// otherwise, so the flag is true for whichever label shows the date.
				DialogHelper.showDateTimePicker( getActivity(), time, machine.getSpan() == Span.YEAR );
				
			}
		});
		
		secondaryText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Time time = new Time();
				time.switchTimezone( SunMoonDataModel.getSharedInstance().getTimeZoneId() ); 
				time.set(   SunMoonDataModel.getSharedInstance().getTimestamp() );
				time.normalize(false);
				DialogHelper.showDateTimePicker( getActivity(), time, machine.getSpan() != Span.YEAR );
				
			}
		});
		
		// Installs the location callback again now that the fragment is fully set up; before
		// onAttach created a listener this would do nothing.
		setLocationListenerCallback();
    }

	
    /*================================================================================
	* 
	* 
	* location logic
	* 
	*================================================================================
	*/	
	private boolean isInitialLocation = true;
    
	
	/**
	 * Only starts with a pager. The first advance comes after 900 ms and each later one after 1200
	 * ms; stopTutorialMode returns to the start page.
	 */
	public void startTutorialMode() {
		
		Logger.log("startTutorialMode: " + ( pager == null  )  );
		if (pager != null) {
			tutorialRunning = true;
			tutorialStartPage = pager.getCurrentItem();
			handler.postDelayed(tutorialAdvanceTask, 900);
		}
	}

    /**
     * Handles app-wide bus events while registered between onResume and onPause.
     */
    @Override
	public void onEvent(EventType type, Object object) {

		switch (type) {
		
		case REFRESH_LOCATION: 
	
			// A refresh request runs the refresh task synchronously when location is enabled, or
			// goes through the denied path otherwise.
			if (LocationAvailability.isLocationEnabled(getActivity())) {
				locationRefreshTask.run();
			}
			else {
				onLocationPermissionDenied();
			}
			
			break;
		
		case ELEVATION_EDIT:
			
			// An edited elevation is fed through elevationListener as if it came from the service,
			// but only when the observer value is set; the map gets the whole selection.
			DialogHelper.ElevationValue val = (ElevationValue) object;
			
			if (elevationListener != null && val.isObserverSet())
				elevationListener.onElevation( val.getObserverElevation() );
			
			if (mapFragment != null) {
				mapFragment.applyDialogSelection(   val  );
			}
			
			break;
				
		case OPEN_LOCATIONS:
			openLocationList();
			break;
			
		case SEARCH_LOCATION_ENTRY:
			onSearchLocationEntry();
			break;
			
		// Shows the spinner in place of the location button before the search starts;
		// LocationSearchTask or onSourceUpdate restores the button.
		case SEARCH_LOCATION_ACTION:
			
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			((ImageButton)actionBar.getCustomView().findViewById( R.id.ab_location_button )).setVisibility(View.GONE);
			((ProgressBar)actionBar.getCustomView().findViewById( R.id.ab_location_progress )).setVisibility(View.VISIBLE);
			
			new LocationSearchTask().execute( (String)object );
			
			break;

		case TIME_NOW:
			
			// Returns to live time only from ADHOC mode; in CLOCK mode the event changes nothing.
			TimeMachine machine = (TimeMachine) getView().findViewById(R.id.time_machine_slider);
			if (machine.getTimeKeepingMode() == TimeKeepingMode.ADHOC) {
				machine.toggleTimeKeepingMode();
			}
			
			break;

		default:
			break;
			
		}
	}
    
    
    /*!
     * Runs on the next onResume
     * 
     */
    private Runnable pendingTask = null;
	
    /**
     * Assumes COMPASS or LIVE mode, where sceneFragment exists. It updates viewMode and shows the
     * upgrade overlay only for LIVE.
     */
    public void setSceneMode(SceneUtils.ViewMode mode) {
		
		sceneFragment.setSceneMode(mode);
		
		viewMode = toSubFragmentForScene(mode);
		if (viewMode == SubFragmentType.LIVE) {
			if (getView().findViewWithTag("lite_upgrade_overlay") != null) {
				getView().findViewWithTag("lite_upgrade_overlay").setVisibility(View.VISIBLE);
			}
		}
		else {
			if (getView().findViewWithTag("lite_upgrade_overlay") != null) {
				getView().findViewWithTag("lite_upgrade_overlay").setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Forwards scrolling to the indicator and keeps the smallest left-hand page index seen during
	 * the gesture.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);	
		
		// Example: a drag that starts on page 3 and is pulled back toward page 2 reports position
		// 2, so pageScrollEnd becomes 2.
		int endMax = Math.min(pageScrollEnd, position );
					
		/*
		 * note: position is the left-ward page
		 * 
		 */
		pageScrollEnd = endMax;				//cache smallest page scrolled here
	}

	/**
	 * The three indices start different from each other, so no wrap happens until a drag sets all
	 * three.
	 */
	private int pageScrollStart = 0;
	private int pageScrollCurrent = -1;
	private int pageScrollEnd = -2;
	/**
	 * Volatile flag that is read and set on the UI thread and cleared by the delayed fade
	 * runnables.
	 */
	private volatile boolean chevronsShowing = false;
	
	/*!
	 * Shows the pager chevrons and fades them out after a delay
	 * 
	 */
	@SuppressLint("NewApi")
	private void showChevronsBriefly() {
		
		// Makes both chevrons fully visible and stops the indicator from fading. After 8000 ms the
		// indicator fades again and each chevron runs a 1500 ms fade-out that stays at the end
		// state.
		final ImageView previousChevron = (ImageView)getView().findViewById(R.id.pager_previous_chevron);
		final ImageView nextChevron = (ImageView)getView().findViewById(R.id.pager_next_chevron);
		
		// Layouts without chevrons skip all of this, and chevronsShowing then stays true because
		// no runnable clears it.
		if (previousChevron != null) {
			previousChevron.setColorFilter(0xFF666666);
			nextChevron.setColorFilter(0xFF666666);
			previousChevron.clearAnimation();
			nextChevron.clearAnimation();
			((UnderlinePageIndicator)pageIndicator).setFades(false);
			
			// Both fade animations are built together the first time, so only the first one needs
			// checking.
			if (previousChevronFade == null) {
				previousChevronFade = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
				previousChevronFade.setDuration(CHEVRON_FADE_DURATION_MS);
				previousChevronFade.setFillAfter(true);
				nextChevronFade = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_fade_out);
				nextChevronFade.setDuration(CHEVRON_FADE_DURATION_MS);
				nextChevronFade.setFillAfter(true);
			}
			
			if (pageIndicator != null) {
				handler.postDelayed( new Runnable() {
					public void run() {
						((UnderlinePageIndicator)pageIndicator).setFades(true);
						chevronsShowing = false;
					}
				}, CHEVRON_FADE_DELAY_MS);
			}
			
			previousChevron.setVisibility(View.VISIBLE);
			previousChevron.setAlpha(1.0f);
			// Alpha is reset to 1 first, because the fill-after fade from the last run leaves the
			// chevron invisible.
			handler.postDelayed( new Runnable() {
				public void run() {
					previousChevron.startAnimation(previousChevronFade);
					chevronsShowing = false;
				}
			}, CHEVRON_FADE_DELAY_MS);
			
			nextChevron.setAlpha(1.0f);
			nextChevron.setVisibility(View.VISIBLE);
			handler.postDelayed( new Runnable() {
				public void run() {
					nextChevron.startAnimation(nextChevronFade);
					chevronsShowing = false;
				}
			}, CHEVRON_FADE_DELAY_MS);
		}
	}
	
	/**
	 * Uses the start, current and end page indices to detect a drag past either end of the pager
	 * and wraps to the other end.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onPageScrollStateChanged(int state) {
		
		switch (state) {
	
			case ViewPager.SCROLL_STATE_DRAGGING:

				// At drag start all three indices are set to the current page; onPageSelected and
				// onPageScrolled then change them if the page moves.
				pageScrollStart = pageScrollCurrent = pageScrollEnd = pager.getCurrentItem();
				
				if (chevronsShowing == false) {
					chevronsShowing = true;
					showChevronsBriefly();
				}
				
				break;
			case ViewPager.SCROLL_STATE_IDLE:       
				
				// The settled pane's key is saved to ApplicationState so onResume can restore it.
				ApplicationState.getInstance().setCurrentPaneKey(    pagerAdapter.paneKeyAt(      pager.getCurrentItem() )   );
							
				/*
				 * When user interaction returns to a single page mode,  
				 * check for scroll overs to also treat as "starts"
				 * 
				 */
				boolean started = pageScrollStart == pageScrollCurrent &&  pageScrollStart == pageScrollEnd;
				// started is true only if the gesture settled where it began without scrolling to
				// a lower page. On the last page that means an overscroll forward; on page 0, an
				// overscroll back.
				boolean lastPage = pageScrollCurrent == pagerAdapter.getCount() -1;
				boolean firstPage = pageScrollCurrent == 0;
				
				boolean lastOver = started && lastPage;
				boolean firstUnder = started && firstPage;	
				
				if (lastOver || firstUnder  ) {
					
					// Example: with 6 panes, an overscroll on index 5 jumps to index 0 and an
					// overscroll on index 0 jumps to index 5.
					final boolean forward = lastPage;
					
					// Posted, so the jump happens after the pager finishes handling the idle
					// state.
					handler.post( new Runnable() {
						public void run() {
							pager.setCurrentItem( forward ? PAGE_FIRST : pagerAdapter.getCount() - 1, true );
						}
					});
				}
				
				break;
		}
		
		pageIndicator.onPageScrollStateChanged(state);
	}

	@Override
	public void onPageSelected(int position) {
		pageIndicator.onPageSelected(position);
		// Records the newly selected page; if a drag moved to another page, started becomes false
		// and no wrap happens.
		pageScrollCurrent = position;
	}

	@Override
	public void willChangeExperience(LocationExperience experience) {
	}

	/**
	 * Shows the new experience's label, selects its info pane and loads its state with reason
	 * INITIAL_EXPERIENCE. The slider is refreshed again 500 ms later.
	 */
	@Override
	public void didChangeExperience(LocationExperience experience) {
		
		Logger.log("InfoPaneFragment.didChangeExperience()");
		if (getView() != null  &&  getView().findViewById(R.id.lite_experience_text) != null) {

			TextView locationLabel = (TextView)getView().findViewById(R.id.lite_experience_text);
			
			// The description is a string resource name looked up at runtime: the panorama
			// location's in street view and the map location's otherwise.
			int id = getResources().getIdentifier(viewMode == SubFragmentType.STREETVIEW ?  experience.getPanoramaLocation().getLocationDescription() :  experience.getMapLocation().getLocationDescription(), "string", getActivity().getPackageName());
			locationLabel.setText( getResources().getString(id) );
		}
		
		selectedPaneKey = ApplicationState.toPaneKey(experience.getSelectedInfoPanel());
		
		if (pager != null && pagerAdapter != null) {
			pager.setCurrentItem( pagerAdapter.indexOfPane(selectedPaneKey), true );
		}

		// INITIAL_EXPERIENCE keeps isInitialLocation true in the observer, so existing texts are
		// reused instead of triggering new lookups.
		loadSavedState(   LocationUpdateReason.INITIAL_EXPERIENCE );
		handler.postDelayed( new Runnable() {
			public void run() {
				refreshTimeMachine();
			}
		}, 500); 	
	}
}
