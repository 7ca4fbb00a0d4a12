/*
 * Runs the app's home-screen widgets from a background IntentService: onHandleIntent routes each
 * incoming action string to a handler. The handlers refresh widgets, restore their look, open
 * configuration or mode selection, launch the app, or finish a location request. A refresh walks
 * every id of every class in widgetClasses and updates fixed-location widgets at once. If any GPS
 * widget qualifies, it asks for one location, through either the Google fused provider or the
 * platform LocationManager. Each request is paired with a 30-second RTC alarm that delivers a
 * cancel action; the result handlers cancel that timeout, and the cancel handlers remove the
 * outstanding updates. The GoogleApiClient and the flags googleAvailable and fusedCallbackPending
 * are shared between the worker thread and the connection callbacks.
 */
package com.dorrevan.lite.app.widget;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.Time;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pririlix.sunsurveyorcore.utility.LocationAvailability;
import com.dorrevan.lite.app.MainDrawerActivity;

import logging.Logger;

public class WidgetIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Action strings matched in onHandleIntent; the same strings are used here to build the
     * service's own location callback and timeout PendingIntents, so changing one changes both
     * sides.
     */
    public static final String restoreAppearanceAction = "com.dorrevan.action.WIDGET_RESTORE_APPEARANCE";
    public static final String refreshAllAction = "com.dorrevan.action.WIDGET_REFRESH_ALL";
    public static final String refreshAllMidnightAction = "com.dorrevan.action.WIDGET_REFRESH_ALL_MIDNIGHT";
    public static final String modeSelectAction = "com.dorrevan.action.WIDGET_MODE_SELECT";
    public static final String modeSelectNoRestoreAction = "com.dorrevan.action.WIDGET_MODE_SELECT_NO_RESTORE";
    public static final String locationResolutionCancelAction = "com.dorrevan.action.LOCATION_RESOLUTION_CANCEL";
    public static final String locationResolutionFusedCancelAction = "com.dorrevan.action.LOCATION_RESOLUTION_FUSED_CANCEL";
    public static final String locationResolutionCallbackAction = "com.dorrevan.action.LOCATION_RESOLUTION_CALLBACK";
    public static final String locationResolutionFusedCallbackAction = "com.dorrevan.action.LOCATION_RESOLUTION_FUSED_CALLBACK";
    public static final String refreshAllClickAction = "com.dorrevan.action.WIDGET_REFRESH_ALL_CLICK";

    public static final String configureAction = "com.dorrevan.action.WIDGET_ACTION_CONFIGURE";
    public static final String launchAppAction = "com.dorrevan.action.LAUNCH_APP";

    /**
     * Every widget provider class the service manages. Refresh, restore and widget counting only
     * see ids belonging to classes in this array. Restore takes the first class in this order
     * whose ids contain the requested id.
     */
    public static final Class[] widgetClasses = new Class[] {
            Sun2x2Widget.class,
            Sun1x1Widget.class,
            SunWidget.class,

            Moon1x1Widget.class,
            Moon2x2Widget.class,
            MoonPhase2x2Widget.class,
            MoonWidget.class,

            SunMoon1x1Widget.class,
            SunMoon2x1Widget.class,
    };

    /**
     * When true, cached fixes are never used and every refresh requests a new location, just as a
     * click does.
     */
    private static boolean forceLocationUpdates = false;

    /**
     * Set when fused updates should be removed but the client is not yet connected; onConnected
     * checks it and removes them then.
     */
    private volatile boolean fusedCallbackPending = false;
    private GoogleApiClient googleApiClient;
    /**
     * Written by the connection callbacks and read on the IntentService worker thread; volatile
     * makes those writes visible across the threads. It stays false until the asynchronous connect
     * succeeds.
     */
    private volatile boolean googleAvailable = false;

    public WidgetIntentService() {
        super("WidgetIntentService");
    }
    
    /**
     * Sums the deployed ids across all widgetClasses; a null id array counts as 0. For example,
     * two Sun2x2 widgets and one MoonWidget give 3.
     */
    private static int countWidgets(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        int count = 0;
        
        for (Class cls : widgetClasses) {
            int[] ids = awm.getAppWidgetIds(new ComponentName(context, cls));
            count += ids == null ? 0 : ids.length;
        }
        
        return count;
    }
    
    private void handleConfigureIntent(Intent intent) {
        Logger.log("WidgetIntentService.handleConfigureIntentAction()");

        // Without extras nothing is started. A missing EXTRA_APPWIDGET_ID yields getInt's default
        // of 0, which is still passed on.
        if (intent.getExtras() != null) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            Intent configIntent = new Intent(this, WidgetConfigureActivity.class);
            // NEW_TASK is needed because the activity is started from a service context, not from
            // an activity; CLEAR_TASK with it replaces any existing task for the activity.
            configIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            startActivity(configIntent);
        }
    }

    private void handleFusedLocationResolutionCancel() {
        Logger.log("WidgetIntentService.handleFusedLocationResolutionCancelIntentAction(): timed out. removing outstanding callbacks..");

        // Updates can only be removed through a connected client. Otherwise the flag defers
        // removal to onConnected, since connect() runs asynchronously.
        if (googleApiClient != null && googleAvailable) {
            Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): presumably got new location, removing requested updates..");
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient,
                    WidgetPendingIntents.getFusedLocationIntent(this)
            );
        }
        else {
            // not connected yet; updates are removed in onConnected()
            fusedCallbackPending = true;
        }

        // Cancelling the fused PendingIntent and clearing the pending request run whether or not
        // removal succeeded, so a late fix has no live intent to arrive through. The widgets are
        // then told no location is available.
        WidgetPendingIntents.getFusedLocationIntent(this).cancel();
        WidgetPendingIntents.clearPendingLocationRequest(this);
        WidgetPendingIntents.onLocationUnavailable(this);
    }

    private void handleFusedLocationResolution(Intent intent) {
        Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction()");

        // The timeout and request bookkeeping are cleared first, so a later timeout alarm cannot
        // report "unavailable" after a good fix was delivered.
        WidgetPendingIntents.cancelLocationRequestIntent(this);
        WidgetPendingIntents.cancelLocationTimeoutIntent(this);
        WidgetPendingIntents.clearPendingLocationRequest(this);

        // Rebuilding the timeout's PendingIntent with FLAG_CANCEL_CURRENT and then cancelling it
        // invalidates the one held by the 30-second alarm. The intent must match the one built in
        // requestFusedLocationUpdates (same action, class and request code 0) for this to take
        // effect.
        Intent cancelIntent = new Intent(locationResolutionFusedCancelAction);
        cancelIntent.setClass(this, WidgetIntentService.class);
        PendingIntent cancel = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        cancel.cancel();

        // Fused updates were requested with a repeating interval, so they keep arriving until
        // removed here. If the client is not connected yet, onConnected does the removal.
        if (googleApiClient != null && googleAvailable) {
            Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): presumably got new location, removing requested updates..");
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient,
                    WidgetPendingIntents.getFusedLocationIntent(this)
            );
        }
        else {
            fusedCallbackPending = true;
        }

        // Three outcomes: a result with a last location reports it; a result without one, or no
        // result at all, reports the location as unavailable.
        if (LocationResult.hasResult(intent)) {
            LocationResult lr = LocationResult.extractResult(intent);
            Location location = lr.getLastLocation();

            if (location != null) {
                Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): has new location");
                WidgetPendingIntents.onLocationReceived(this, location);
            }
            else {
                Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): has result, but no location");
                WidgetPendingIntents.onLocationUnavailable(this);
            }
        }
        else {
            Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): no result delivered!");
            WidgetPendingIntents.onLocationUnavailable(this);
        }
    }

    private void handleLaunchApp() {
        Logger.log("WidgetIntentService.handleLaunchAppIntentAction()");

        Intent startIntent = new Intent(this, MainDrawerActivity.class);
        // CLEAR_TASK together with NEW_TASK starts the main activity in a fresh task; NEW_TASK is
        // required when starting from a service.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(startIntent);
    }

    private void handleLocationResolutionCancel() {
        Logger.log("WidgetIntentService.handleLocationResolutionCancelIntentAction(): timed out. removing outstanding callbacks..");

        // This must equal the callback intent built in requestLocationUpdates (same class, action
        // and request code 0). Only then do removeUpdates and cancel act on the outstanding
        // single-update request.
        Intent refreshIntent = new Intent(this, WidgetIntentService.class);
        refreshIntent.setAction(locationResolutionCallbackAction);
        PendingIntent callbackIntent = PendingIntent.getService(this, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        LocationManager lm  = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(callbackIntent);
        callbackIntent.cancel();

        // Runs after the request is removed, so the widgets waiting for a fix are released with
        // "unavailable" instead of waiting forever.
        WidgetPendingIntents.cancelLocationTimeoutIntent(this);
        WidgetPendingIntents.onLocationUnavailable(this);
    }

    private void handleLocationResolution(Intent intent) {
        Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): presumably got new location, removing requested updates..");

        WidgetPendingIntents.cancelLocationRequestIntent(this);
        WidgetPendingIntents.cancelLocationTimeoutIntent(this);
        WidgetPendingIntents.clearPendingLocationRequest(this);

        AppWidgetManager awm = AppWidgetManager.getInstance(this);

        // A provider-disabled broadcast carries KEY_PROVIDER_ENABLED = false. hasExtra guards the
        // default of true, so only an explicit false reaches this branch.
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED) && intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true) == false) {
            Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): location updates are disabled...");
            WidgetPendingIntents.onLocationUnavailable(this);
        }
        else if (intent.hasExtra("location")) {
            Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): has new Location.");
            Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            WidgetPendingIntents.onLocationReceived(this, location);
        }
    }

    private void handleModeSelect(Intent intent, boolean allowRestoreAppearance) {
        Logger.log("WidgetIntentService.handleModeSelectIntentAction()");
        // Without extras the id falls back to INVALID_APPWIDGET_ID, which is passed to
        // showModeSelect unchanged.
        int appWidgetId = intent.getExtras() != null ? intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) : AppWidgetManager.INVALID_APPWIDGET_ID;
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        WidgetPendingIntents.showModeSelect(this, awm, appWidgetId, allowRestoreAppearance);
    }

    /**
     * The manager and ids are ignored: any onUpdate for any widget only schedules one update with
     * the argument 1.
     */
    public static void handleOnUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Logger.log("WidgetIntentService.handleOnUpdate(): scheduling update...");
        WidgetPendingIntents.scheduleUpdate(context, 1);
    }

    private void handleRefreshIntent(Intent intent) {
        Logger.log("WidgetIntentService.handleRefreshIntentAction()");

        // The scheduled refresh is cancelled first; scheduleNextRefresh at the end sets the next
        // one, so handling a refresh early does not leave two pending.
        WidgetPendingIntents.cancelRefreshIntent(this);

        boolean isClick = refreshAllClickAction.equals(intent.getAction());
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        // A single location request serves all GPS widgets, so this only records whether at least
        // one GPS widget can use location.
        boolean hasAnyGPSAndHasPermission = false;

        for (Class widgetClass : widgetClasses) {
            int[] appWidgetIds = awm.getAppWidgetIds(new ComponentName(this, widgetClass));

            for (int appWidgetId : appWidgetIds) {
                WidgetPrefs.LocationSourceType sourceType = WidgetPrefs.getLocationSourceType(this, appWidgetId);

                // Source types other than GPS and FIXED match no case, and their widgets are left
                // untouched.
                switch (sourceType) {
                    case GPS: {
                        boolean hasFinePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                        // A GPS widget waits for a fix only with fine-location permission and
                        // location enabled. Otherwise it is drawn without a location, and it does
                        // not count toward starting a request.
                        if (hasFinePermission && LocationAvailability.isLocationEnabled(this)) {
                            Logger.log("WidgetIntentService.handleRefreshIntentAction(): GPS: will request location " + appWidgetId);
                            WidgetPendingIntents.updateAwaitingLocation(this, awm, appWidgetId);
                            hasAnyGPSAndHasPermission = true;
                        }
                        else {
                            Logger.log("WidgetIntentService.handleRefreshIntentAction(): GPS: !NO GPS! " + appWidgetId);
                            WidgetPendingIntents.updateWithoutLocation(this, awm, appWidgetId);
                        }
                        break;
                    }

                    case FIXED: {
                        Logger.log("WidgetIntentService.handleRefreshIntentAction(): FIXED: updating immediately " + appWidgetId);
                        WidgetPendingIntents.updateWidget(widgetClass, this, awm, appWidgetId);
                        break;
                    }
                }
            }
        }

        Logger.log("WidgetIntentService.handleRefreshIntentAction(): hasAnyGPSAndHasPermission: " + hasAnyGPSAndHasPermission + " google available: " + googleAvailable);

        if (hasAnyGPSAndHasPermission) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            // The fused API is used only when the preference is on (default true) and the client
            // has already connected. During the first intent after creation, connect() may not
            // have finished, so the platform LocationManager path is taken instead.
            if (sharedPref.getBoolean("gen_location_use_google_fused_location_api", true) && googleAvailable) {
                requestFusedLocationUpdates(isClick);
            }
            else {
                requestLocationUpdates(isClick);
            }
        }

        // Runs whether or not a location was requested, so periodic refreshes continue even when
        // every widget is fixed or GPS is unavailable.
        WidgetPendingIntents.scheduleNextRefresh(this);
    }

    private void handleRestoreAppearance(Intent intent) {
        Logger.log("WidgetIntentService.handleRestoreAppearanceIntentAction()");

        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        Class widgetContainerClass = null;

        if (intent.getExtras() != null) {
            final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            for (Class widgetClass : widgetClasses) {
                int[] appWidgetIds = awm.getAppWidgetIds(new ComponentName(this, widgetClass));

                for (int id : appWidgetIds) {
                    if (id == appWidgetId) {
                        widgetContainerClass = widgetClass;
                        break;
                    }
                }

                if (widgetContainerClass != null) {
                    Logger.log("WidgetIntentService.handleRestoreAppearanceIntentAction(): found className for widget: " + widgetContainerClass.getName());
                    WidgetPendingIntents.updateWidget(widgetContainerClass, this, awm, appWidgetId);
                    break;
                }
            }
        }
    }

    public static void onWidgetDisabled(final Context context) {
        int deployedWidgetCount = countWidgets(context);
        Logger.log("WidgetIntentService.onWidgetDisabled(): deployed widgets: " + deployedWidgetCount);

        if (deployedWidgetCount == 0) {
            Logger.log("WidgetIntentService.onWidgetDisabld(): removing all oustanding intents");
            WidgetPendingIntents.cancelRefreshIntent(context);
            WidgetPendingIntents.cancelLocationTimeoutIntent(context);
            WidgetPendingIntents.cancelLocationRequestIntent(context);
            WidgetPendingIntents.cancelUpdateIntent(context);
        }
    }

    private void requestLocationUpdates(boolean isClick) {
        Logger.log("WidgetIntentService.requestLocationUpdates(): force new: " + isClick);

        Time mTime = new Time(Time.getCurrentTimezone());
        mTime.setToNow();

        long now = System.currentTimeMillis();
        // 35 minutes, i.e. 1000 * 60 * 35 = 2,100,000 ms. A cached fix younger than this can be
        // used without a new request.
        long maxAge = 1000 * 60 * 35;
        long age = 0;
        LocationManager lm  = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Location lastGPSLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location lastNetworkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location lastPassiveLocation = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

        Location location = null;

        // If a passive fix exists, it alone decides: one 10 minutes old (600,000 < 2,100,000 ms)
        // is used, but a stale one leaves location null, and the GPS and network fixes are then
        // not checked.
        if (lastPassiveLocation != null) {
            age = now - lastPassiveLocation.getTime();

            Logger.log("WidgetIntentService.requestLocationUpdate():  last Passive Update: " + age);

            if (age < maxAge) {
                location = lastPassiveLocation;
            }
        }
        else {
            if (lastGPSLocation != null) {
                age = now - lastGPSLocation.getTime();

                Logger.log("WidgetIntentService.requestLocationUpdate():  last GPS Update: " + age);

                if (age < maxAge) {
                    location = lastGPSLocation;
                }
            }

            // Example: GPS 20 minutes old and network 5 minutes old, both under 35 minutes. The
            // network fix has the later time, so it replaces the GPS fix.
            if (lastNetworkLocation != null) {
                age = now - lastNetworkLocation.getTime();

                Logger.log("WidgetIntentService.requestLocationUpdate():  last Network Update: " + age);

                // prefer the network fix only when it is fresh and newer than the GPS fix
                if (age < maxAge && (location == null || lastNetworkLocation.getTime() > location.getTime())) {
                    location = lastNetworkLocation;
                }
            }
        }

        // A click or forceLocationUpdates bypasses the cached fix and always asks for a new one
        // when possible. The logged age is the age of the last provider checked, not necessarily
        // of the fix chosen.
        if (location != null && !isClick && !forceLocationUpdates) {
            Logger.log("WidgetIntentService.requestLocationUpdate(): last location time seconds ago: (passive/cached):" + (age / 1000.0f));
            WidgetPendingIntents.onLocationReceived(this, location);
        } else {
            // Requesting needs location enabled and at least one of the GPS or network providers
            // enabled. Otherwise the widgets are told at once that no location is available.
            boolean gotHwLocationProvider = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean canGetLocationAndLocationManagerPossible = LocationAvailability.isLocationEnabled(this) && gotHwLocationProvider;

            if (canGetLocationAndLocationManagerPossible) {
                Logger.log("WidgetIntentService.requestLocationUpdate(): need to get new location. forced? " + (forceLocationUpdates || isClick));
                Intent refreshIntent = new Intent(this, WidgetIntentService.class);
                refreshIntent.setAction(locationResolutionCallbackAction);
                // FLAG_UPDATE_CURRENT keeps one PendingIntent per action, so
                // handleLocationResolutionCancel can rebuild the same intent to remove this
                // request.
                PendingIntent callbackIntent = PendingIntent.getService(this, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
                criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);

                // One fix is delivered to the callback action and the request then ends; the alarm
                // below bounds the wait if no fix comes.
                lm.requestSingleUpdate(criteria, callbackIntent);

                Intent cancelIntent = new Intent(locationResolutionCancelAction);
                cancelIntent.setClass(this, WidgetIntentService.class);
                PendingIntent cancel = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // The cancel action fires 30,000 ms after now. RTC alarms do not wake a sleeping
                // device, so the timeout may be delivered later than that.
                am.set(AlarmManager.RTC, mTime.toMillis(false) + locationTimeoutMillis, cancel);
            }
            else {
                Logger.log("WidgetIntentService.requestLocationUpdate(): location updates are disabled, or location not possible...");
                WidgetPendingIntents.onLocationUnavailable(this);
            }
        }
    }

    /**
     * The 30-second limit on waiting for a fix, used for the timeout alarms of both location
     * paths.
     */
    private static final int locationTimeoutMillis = 1000 * 30;
    /**
     * Same 35-minute freshness limit as maxAge in requestLocationUpdates, used for the fused last
     * location.
     */
    private static final long maxLocationAgeMillis = 1000 * 60 * 35;

    private void requestFusedLocationUpdates(boolean isClick) {
        Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): force new: " + isClick);

        Time mTime = new Time(Time.getCurrentTimezone());
        mTime.setToNow();

        long now = System.currentTimeMillis();

        FusedLocationProviderApi flpa = LocationServices.FusedLocationApi;
        Location lastLocation = null;

        // googleApiClient is connected here, because this method is only reached when
        // googleAvailable is true. The last location may still be null.
        lastLocation = flpa.getLastLocation(googleApiClient);

        long age = 0;
        Location location = null;

        if (lastLocation != null) {
            age = now - lastLocation.getTime();

            Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): last location Update: " + age);

            if (age < maxLocationAgeMillis) {
                location = lastLocation;
            }
        }

        if (location != null && !isClick && !forceLocationUpdates) {
            Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): last location time seconds ago: (passive/cached):" + (age / 1000.0f));
            WidgetPendingIntents.onLocationReceived(this, location);
        } else {
            boolean canGetLocation = LocationAvailability.isLocationEnabled(this);

            if (canGetLocation) {
                Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): need to get new location. forced? " + (forceLocationUpdates || isClick));

                // Updates repeat every 10 s (at most every 5 s) until
                // handleFusedLocationResolution or its timeout removes them; each delivery arrives
                // as the fused callback action.
                LocationRequest lr = new LocationRequest();
                lr.setInterval(1000 * 10);
                lr.setFastestInterval(1000 * 5);
                lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                flpa.requestLocationUpdates(
                        googleApiClient,
                        lr,
                        WidgetPendingIntents.getFusedLocationIntent(this)
                );

                Intent cancelIntent = new Intent(locationResolutionFusedCancelAction);
                cancelIntent.setClass(this, WidgetIntentService.class);
                // FLAG_CANCEL_CURRENT replaces any earlier timeout PendingIntent, so only the
                // alarm set by the latest request can deliver the cancel action.
                PendingIntent cancel = PendingIntent.getService(this, 0, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.RTC, mTime.toMillis(false) + locationTimeoutMillis, cancel);
            }
            else {
                Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI():  location updates are disabled, or location not possible...");
                WidgetPendingIntents.onLocationUnavailable(this);
            }
        }
    }

    /**
     * Interruption ends the pause early and is otherwise ignored.
     */
    private void pauseBriefly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {}
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.log("WidgetIntentService.onConnected(): google play services AVAILABLE");

        googleAvailable = true;

        // Completes a removal that a resolution or cancel handler deferred because the client was
        // not connected at the time.
        if (fusedCallbackPending && googleApiClient != null) {
            Logger.log("WidgetIntentService.onConnected(): removing fused location API updates!");
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleApiClient,
                    WidgetPendingIntents.getFusedLocationIntent(this)
            );
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.log("WidgetIntentService.onConnectionFailed(): google play services _NOT_ AVAILABLE");
        // With the flag false, later refreshes use the platform LocationManager, and fused
        // removals are deferred to onConnected.
        googleAvailable = false;
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.log("WidgetIntentService.onConnectionSuspended(): google play services _NOT_ AVAILABLE");
        googleAvailable = false;
    }

    @Override
    public void onDestroy() {
        // The client lives only as long as this service instance. The next instance creates and
        // connects a new one in onHandleIntent.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.log("WidgetIntentService.onStartCommand(): google play services check");

        // Intents are handled one at a time on the worker thread. Only the first one creates and
        // starts connecting the client; its callbacks set googleAvailable later.
        if (googleApiClient == null) {
            Logger.log("WidgetIntentService.onStartCommand(): google play services check: creating client.");

            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();
        }

        if (intent != null) {
            final String action = intent.getAction();
            Logger.log("WidgetIntentService.onHandleIntent(): " + intent.getAction());

            // Configure first redraws the widget in its normal appearance, then opens the
            // configuration screen.
            if (configureAction.equals(action)) {
                handleRestoreAppearance(intent);
                handleConfigureIntent(intent);
            }
            else if (restoreAppearanceAction.equals(action)) {
                handleRestoreAppearance(intent);
            }
            else if (modeSelectNoRestoreAction.equals(action) || modeSelectAction.equals(action)) {
                handleModeSelect(intent, modeSelectAction.equals(action));
            }
            else if (refreshAllClickAction.equals(action)) {
                // A click also passes its action to handleRefreshIntent, which treats it as a
                // forced location request.
                WidgetPendingIntents.onRefreshClicked(this);
                WidgetPendingIntents.cancelRefreshIntent(this);
                handleRefreshIntent(intent);
            }
            else if (refreshAllAction.equals(action) || refreshAllMidnightAction.equals(action)) {
                handleRefreshIntent(intent);
            }
            else if (locationResolutionFusedCancelAction.equals(action)) {
                // During these pauses the asynchronous connect may complete, which decides whether
                // fused updates are removed at once or deferred to onConnected.
                pauseBriefly(1000);
                handleFusedLocationResolutionCancel();
            }
            else if (locationResolutionFusedCallbackAction.equals(action)) {
                pauseBriefly(250);
                handleFusedLocationResolution(intent);
            }
            else if (locationResolutionCallbackAction.equals(action)) {
                handleLocationResolution(intent);
            }
            else if (locationResolutionCancelAction.equals(action)) {
                handleLocationResolutionCancel();
            }
            else if (launchAppAction.equals(action)) {
                handleLaunchApp();
            }
        }
    }
}
