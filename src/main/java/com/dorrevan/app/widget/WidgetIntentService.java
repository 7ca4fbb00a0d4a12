/*
 * Drives the home screen widgets: it routes widget actions either statically from a caller's
 * context or inside this foreground IntentService, refreshes every provider listed in
 * WIDGET_CLASSES, and resolves a location for GPS widgets. A refresh draws FIXED widgets from
 * stored data and passes GPS widgets to updateWaitingForResolutionWidget. It then reuses a cached
 * location younger than MAX_LOCATION_AGE_MS, or asks the fused provider or LocationManager for one
 * and arms a 30-second RTC alarm whose cancel action draws the widgets without a location if
 * nothing arrives. The location reply comes back as another intent to this service; its handler
 * cancels the pending timeout and pushes the location to all widgets. The Play services client
 * connects lazily on the first handled intent, and its callbacks set googleApiAvailable and
 * fusedCancelPending, which the handlers read. Later refreshes go through WorkManager from Android
 * S on, and through WidgetUpdateHelper alarms below it.
 */
package com.dorrevan.app.widget;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.pririlix.sunsurveyorcore.utility.LocationAvailability;
import com.dorrevan.app.widget.worker.DummyWidgetsWorker;
import com.dorrevan.app.widget.worker.RefreshWidgetsFromStoredDataWorker;
import com.dorrevan.app.widget.worker.RefreshWidgetsWorker;
import com.dorrevan.lite.app.MainDrawerActivity;

import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Foreground intent service that refreshes the home screen widgets, resolving the device location either through
 * the {@link LocationManager} or through the Google Play Services fused location API.
 */
public class WidgetIntentService
		extends IntentService
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Action strings are matched with equals() in both handleBroadcastIntentAction and
	 * onHandleIntent, so a renamed value must also change wherever the matching intents and
	 * PendingIntents are built.
	 */
	public static final String ACTION_LAUNCH_APP = "com.dorrevan.action.LAUNCH_APP";		//user clicked to launch app
	public static final String ACTION_WIDGET_RESTORE_APPEARANCE = "com.dorrevan.action.WIDGET_RESTORE_APPEARANCE";
	public static final String ACTION_WIDGET_REFRESH_ALL = "com.dorrevan.action.WIDGET_REFRESH_ALL";
	public static final String ACTION_WIDGET_REFRESH_ALL_MIDNIGHT = "com.dorrevan.action.WIDGET_REFRESH_ALL_MIDNIGHT";
	public static final String ACTION_WIDGET_MODE_SELECT = "com.dorrevan.action.WIDGET_MODE_SELECT";
	public static final String ACTION_WIDGET_MODE_SELECT_NO_RESTORE = "com.dorrevan.action.WIDGET_MODE_SELECT_NO_RESTORE";
	/**
	 * The four location actions come in pairs: CALLBACK delivers a location and CANCEL is the
	 * 30-second timeout. The plain pair serves the LocationManager path and the FUSED pair serves
	 * the Play services path.
	 */
	public static final String ACTION_LOCATION_RESOLUTION_CANCEL = "com.dorrevan.action.LOCATION_RESOLUTION_CANCEL";
	public static final String ACTION_LOCATION_RESOLUTION_FUSED_CANCEL = "com.dorrevan.action.LOCATION_RESOLUTION_FUSED_CANCEL";
	public static final String ACTION_LOCATION_RESOLUTION_CALLBACK = "com.dorrevan.action.LOCATION_RESOLUTION_CALLBACK";
	public static final String ACTION_LOCATION_RESOLUTION_FUSED_CALLBACK = "com.dorrevan.action.LOCATION_RESOLUTION_FUSED_CALLBACK";
	public static final String ACTION_WIDGET_REFRESH_ALL_CLICK = "com.dorrevan.action.WIDGET_REFRESH_ALL_CLICK";	//user has just clicked in the widget to manually refresh
	public static final String ACTION_WIDGET_ACTION_CONFIGURE = "com.dorrevan.action.WIDGET_ACTION_CONFIGURE";	//user wants to configure the widget

	/**
	 * Every lookup, count and refresh loop walks this array, so a widget provider missing from it
	 * is never found, counted or refreshed. Array order decides which class getAppWidgetClass
	 * returns first.
	 */
	public static final Class[] WIDGET_CLASSES = new Class[]{
			com.dorrevan.app.widget.Sun2x2Widget.class,
			Sun1x1Widget.class,
			com.dorrevan.app.widget.SunWidget.class,
			com.dorrevan.app.widget.Moon1x1Widget.class,
			com.dorrevan.app.widget.Moon2x2Widget.class,
			MoonPhase2x2Widget.class,
			com.dorrevan.app.widget.MoonWidget.class,
			SunMoon1x1Widget.class,
			com.dorrevan.app.widget.SunMoon2x1Widget.class,
			MilkyWayWidget.class
	};
	//how far to go back when grabbing a location.
	private static final long MAX_LOCATION_AGE_MS = 1000 * 60 * 5 * 7; // 5 minutes * 7 = 35 minutes...
	private static final int LOCATION_TIMEOUT_MS = 30 * 1000; //if we do a full location get, how long to wait...
	//when set, a fresh location is requested even if a recent cached one exists
	private static boolean forceLocationUpdate = false;
	/**
	 * Created and connected on the first onHandleIntent call and disconnected in onDestroy, so it
	 * lives as long as one run of the service.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Set only by the connection callbacks. While it is false, refreshes use LocationManager and
	 * removals of fused updates are deferred through fusedCancelPending.
	 */
	private volatile boolean googleApiAvailable = false;
	/**
	 * Records that fused updates could not be removed because the client was not connected;
	 * onConnected performs the removal once the connection succeeds.
	 */
	private volatile boolean fusedCancelPending = false;
	/**
	 * The same id is used for every startForeground call, so repeated calls reuse one notification
	 * instead of stacking new ones.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 10001;


	/**
	 * Public entry point to the worker schedule; below Android S the call does nothing, because
	 * enqueueRefreshWorkers checks the version.
	 */
	public static void scheduleRefreshWorkers(Context ctx)
	{
		enqueueRefreshWorkers(ctx);
	}

	/**
	 * Enqueues three unique jobs: a DummyWidgetsWorker job, a stored-data redraw, and a periodic
	 * location refresh. All use KEEP, so repeated calls leave pending work in place and do not
	 * push its timing back.
	 */
	private static void enqueueRefreshWorkers(Context ctx)
	{
		// Older versions get no WorkManager jobs here; handleRefreshIntentAction schedules alarms
		// for them through WidgetUpdateHelper instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			Logger.log("WidgetIntentService.enqueueRefreshWorkers(): initial dummy work job");
			OneTimeWorkRequest oneTimeDummyWorkRequest =
					new OneTimeWorkRequest.Builder(DummyWidgetsWorker.class)
							.setInitialDelay(5000, TimeUnit.DAYS)
							.setInputData(new Data.Builder()
							           .putBoolean("forced", true)
							           .build())
							.build();
			// With ExistingWorkPolicy.KEEP, a request is ignored while work under the same unique
			// name is still pending, so only the first call after the previous job finishes takes
			// effect.
			WorkManager.getInstance(ctx).enqueueUniqueWork(
					DummyWidgetsWorker.UNIQUE_WORK_NAME,
					ExistingWorkPolicy.KEEP,
					oneTimeDummyWorkRequest);


			//refresh the widgets from the stored data in 330 seconds
			Logger.log("WidgetIntentService.enqueueRefreshWorkers(): setting stored data refresh job");
			OneTimeWorkRequest oneTimeUpdate =
					new OneTimeWorkRequest.Builder(RefreshWidgetsFromStoredDataWorker.class)
							.setInitialDelay(330,
							   TimeUnit.SECONDS)
							.setInputData(new Data.Builder()
									   .putString("source", WidgetIntentService.class.getSimpleName())
									   .build())
							.build();

			WorkManager.getInstance(ctx).enqueueUniqueWork(
					RefreshWidgetsFromStoredDataWorker.UNIQUE_WORK_NAME,
					ExistingWorkPolicy.KEEP,
					oneTimeUpdate);


			//periodic refresh work with location updates
			Logger.log("WidgetIntentService.enqueueRefreshWorkers(): setting periodic gps refresh job: 30 min");
			// Repeats every 30 minutes and carries forced=false. The click and delete paths in
			// handleBroadcastIntentAction pass forced=true to the same worker class.
			PeriodicWorkRequest periodicRequest =
					new PeriodicWorkRequest.Builder(RefreshWidgetsWorker.class,
							       30,
							       TimeUnit.MINUTES
							)
							.setInputData(new Data.Builder()
									   .putString("source", WidgetIntentService.class.getSimpleName())
									   .putBoolean("forced", false)
									   .build())
							.build();

			// KEEP on periodic work keeps an existing schedule, so calling this after every
			// refresh does not restart the 30-minute cycle.
			WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
					RefreshWidgetsWorker.UNIQUE_WORK_NAME,
					ExistingPeriodicWorkPolicy.KEEP,
					periodicRequest);
		}
	}


	/**
	 * The name passed to IntentService labels its single worker thread, which runs onHandleIntent
	 * for one intent at a time.
	 */
	public WidgetIntentService()
	{
		super("WidgetIntentService");
	}


	/**
	 * Asks AppWidgetManager for the ids of each class in WIDGET_CLASSES and returns the first
	 * class whose ids contain appWidgetId. For ids that no longer exist it returns null, so
	 * callers must handle null.
	 */
	public static Class getAppWidgetClass(Context context, int appWidgetId)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		//get all the different widget classes & their instances.
		for (Class widgetClass : WIDGET_CLASSES)
		{
			final ComponentName componentName = new ComponentName(context, widgetClass);
			int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
			for (int id : widgetIds)
			{
				if (id == appWidgetId)
				{
					return widgetClass;
				}
			}
		}

		Logger.log("WidgetIntentService.getAppWidgetClass: couldn't get class for ID: " + appWidgetId);
		return null;
	}


	/**
	 * Adds up the installed instances of every widget class; for example, two Sun1x1Widget
	 * instances and one MoonWidget give 3.
	 */
	private static int countDeployedWidgets(Context ctx)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
		int activeWidgetCount = 0;
		int[] idsForWidget;
		int i;
		for (Class widgetClass : WIDGET_CLASSES)
		{
			i = 0;
			idsForWidget = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, widgetClass));
			// A null id array counts as zero, so the sum never throws for a provider with no
			// instances.
			if (idsForWidget != null)
			{
				i = idsForWidget.length;
			}
			activeWidgetCount += i;
		}

		return activeWidgetCount;
	}


	/**
	 * Handles widget actions directly in the caller's context without starting the service; only
	 * the refresh-click and delete cases hand work off, either to a worker or to a foreground
	 * start of this service. ACTION_WIDGET_REFRESH_ALL and the location actions are not matched
	 * here.
	 */
	public static void handleBroadcastIntentAction(Context ctx, Intent intent)
	{
		// A null intent is ignored, so callers can pass a receiver's intent straight through.
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		Logger.log("WidgetIntentService.handleBroadcastIntentAction(): " + intent.getAction());
		// The widget is redrawn from stored data before the configuration screen opens, so it
		// shows normal content again, not a transient state.
		if (ACTION_WIDGET_ACTION_CONFIGURE.equals(action))
		{
			handleRestoreAppearanceIntentAction(ctx, intent);
			handleConfigureIntentAction(ctx, intent);
		}
		else if (ACTION_WIDGET_RESTORE_APPEARANCE.equals(action))
		{
			handleRestoreAppearanceIntentAction(ctx, intent);
		}
		else if (ACTION_WIDGET_MODE_SELECT_NO_RESTORE.equals(action))
		{
			handleModeSelectIntentAction(ctx, intent, false);
		}
		else if (ACTION_WIDGET_MODE_SELECT.equals(action))
		{
			handleModeSelectIntentAction(ctx, intent, true);
		}
		else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_REFRESH_ALL_CLICK.equals(action))
		{
			Logger.log("WidgetIntentService.handleBroadcastIntentAction(): enqueing intent to refresh all");
			// From Android S on, a forced one-time RefreshWidgetsWorker request replaces the
			// foreground service start; RUN_AS_NON_EXPEDITED_WORK_REQUEST makes the request still
			// run, non-expedited, if the expedited quota is used up.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				Logger.log("WidgetIntentService using RefreshWidgetsWorker to refresh...");
				OneTimeWorkRequest oneTimRequest =
						new OneTimeWorkRequest.Builder(RefreshWidgetsWorker.class)
								.setInputData(new Data.Builder()
										   .putString("source", "WidgetIntentService")
										   .putBoolean("forced", true)
										   .build())
								.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
								.build();
				WorkManager.getInstance(ctx).enqueue(oneTimRequest);
			}
			else
			{
				// Before S the refresh runs in this service, which is started as a foreground
				// service and must call startForeground soon; onStartCommand takes care of that.
				ctx.startForegroundService(WidgetUpdateHelper.createRefreshAllIntent(ctx));
			}
		}
		else if (ACTION_LAUNCH_APP.equals(action))
		{
			handleRestoreAppearanceIntentAction(ctx, intent);
			handleLaunchAppIntentAction(ctx);
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		{
			// Deleting one widget triggers the same forced refresh as a manual click, so the
			// remaining widgets are redrawn.
			Logger.log("WidgetIntentService.handleBroadcastIntentAction(): widget deleted, enqueing intent to refresh all");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				Logger.log("WidgetIntentService using RefreshWidgetsWorker to refresh...");
				OneTimeWorkRequest oneTimRequest =
						new OneTimeWorkRequest.Builder(RefreshWidgetsWorker.class)
								.setInputData(new Data.Builder()
										   .putString("source", "WidgetIntentService")
										   .putBoolean("forced", true)
										   .build())
								.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
								.build();
				WorkManager.getInstance(ctx).enqueue(oneTimRequest);
			}
			else
			{
				ctx.startForegroundService(WidgetUpdateHelper.createRefreshAllIntent(ctx));
			}
		}
		else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(action))
		{
			Logger.log("WidgetIntentService.handleBroadcastIntentAction(): widget options changed.");
			// Changed widget options only trigger a redraw from stored data; no location is
			// requested.
			handleRestoreAppearanceIntentAction(ctx, intent);
		}
	}


	/**
	 * Broadcast Intent handler for specific widgets: opens the configuration screen.
	 *
	 * @param ctx
	 * @param intent
	 */
	public static void handleConfigureIntentAction(Context ctx, Intent intent)
	{
		// Does nothing when the intent has no extras. Bundle.getInt returns 0 when the widget id
		// extra is missing, so the configuration screen then receives id 0.
		Logger.log("WidgetIntentService.handleConfigureIntentAction()");
		if (intent.getExtras() != null)
		{
			int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

			final Intent lAppIntent = new Intent(ctx, com.dorrevan.app.widget.WidgetConfigureActivity.class);
			// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
			// together with it makes the configuration screen start in a fresh task.
			lAppIntent.addFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_CLEAR_TASK
			);
			lAppIntent.putExtra(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					widgetId
			);
			ctx.startActivity(lAppIntent);
		}
	}


	//timeout of a fused location request: drop the callback and remove the updates, or defer the removal until the client connects
	private void handleFusedLocationResolutionCancelIntentAction()
	{
		Logger.log("WidgetIntentService.handleFusedLocationResolutionCancelIntentAction(): timed out. removing outstanding callbacks..");

		// Location updates can only be removed through a connected client; otherwise the removal
		// is deferred until onConnected runs.
		if (googleApiClient != null && googleApiAvailable)
		{
			Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): presumably got new location, removing requested updates..");
			//noinspection MissingPermission
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, WidgetUpdateHelper.getFusedLocationCallbackIntent(this));
		}
		else
		{
			fusedCancelPending = true;
		}

		// Cancels the fused callback PendingIntent after the removal, so a location that arrives
		// after the timeout is no longer delivered to this service.
		WidgetUpdateHelper.getFusedLocationCallbackIntent(this).cancel();
		// Without a location, all GPS widgets are redrawn in their no-GPS state.
		WidgetUpdateHelper.updateNoGpsWidgets(this);
	}


	private void handleFusedLocationResolutionIntentAction(Intent intent)
	{
		// Cancels the LocationManager timeout, the LocationManager callback and the fused intent
		// before using the result, so a late timeout cannot overwrite the widgets with the no-GPS
		// state.
		Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction()");
		WidgetUpdateHelper.cancelLocationCancelIntents(this);
		WidgetUpdateHelper.cancelLocationResolutionCallbackIntents(this);
		WidgetUpdateHelper.cancelFusedLocationIntent(this);
		//release the pending fused location timeout intent.
		final Intent cancelPendingIntent = new Intent(WidgetIntentService.ACTION_LOCATION_RESOLUTION_FUSED_CANCEL);
		cancelPendingIntent.setClass(this, WidgetIntentService.class);

		// Built with the same action, class and request code 0 as the timeout alarm in
		// requestFusedLocationUpdates, so it matches that alarm's PendingIntent;
		// FLAG_CANCEL_CURRENT plus cancel() makes the pending alarm deliver nothing.
		final PendingIntent lIntent =
				PendingIntent.getForegroundService(this,
						0,
						cancelPendingIntent,
						PendingIntent.FLAG_CANCEL_CURRENT
								| PendingIntent.FLAG_MUTABLE
				);

		lIntent.cancel();

		//also remove the intent from the location API
		if (googleApiClient != null && googleApiAvailable)
		{
			Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): presumably got new location, removing requested updates..");
			//noinspection MissingPermission
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, WidgetUpdateHelper.getFusedLocationCallbackIntent(this));
		}
		else
		{
			fusedCancelPending = true;
		}

		// A callback without a LocationResult, or with a null last location, still redraws the
		// widgets through updateNoGpsWidgets, so widgets never stay in the waiting state.
		if (LocationResult.hasResult(intent))
		{
			final LocationResult locationResult = LocationResult.extractResult(intent);
			Location loc = locationResult.getLastLocation();
			if (loc != null)
			{
				Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): has new location");
				WidgetUpdateHelper.updateAllWidgetsWithLocation(this, loc);
			}
			else
			{
				Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): has result, but no location");
				WidgetUpdateHelper.updateNoGpsWidgets(this);
			}
		}
		else
		{
			Logger.log("WidgetIntentService.handleFusedLocationResolutionIntentAction(): no result delivered!");
			WidgetUpdateHelper.updateNoGpsWidgets(this);
		}
	}


	public static void handleLaunchAppIntentAction(Context ctx)
	{
		// Opens the main activity; it is reached both from the broadcast path, after a stored-data
		// redraw, and from onHandleIntent.
		Logger.log("WidgetIntentService.handleLaunchAppIntentAction()");
		//well, normal behavior--just launch the app.
		final Intent lAppIntent = new Intent(ctx, MainDrawerActivity.class);
		// REORDER_TO_FRONT brings an existing MainDrawerActivity forward instead of stacking a
		// second copy.
		lAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		lAppIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		ctx.startActivity(lAppIntent);
	}


	@SuppressLint("NewApi")
	private void handleLocationResolutionCancelIntentAction()
	{
		// Fires when no LocationManager fix arrived within the 30 seconds set in
		// requestLocationUpdates.
		Logger.log("WidgetIntentService.handleLocationResolutionCancelIntentAction(): timed out. removing outstanding callbacks..");
		final Intent callbackIntent = new Intent(this, WidgetIntentService.class);
		callbackIntent.setAction(WidgetIntentService.ACTION_LOCATION_RESOLUTION_CALLBACK);
		// Rebuilds the callback PendingIntent with the same class, action and request code 0 used
		// for requestSingleUpdate; FLAG_UPDATE_CURRENT returns that same token, so removeUpdates
		// matches the original registration.
		final PendingIntent lIntent =
				PendingIntent.getForegroundService(this,
						0,
						callbackIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_MUTABLE
				);

		//remove updates so we don't eat batt.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The single-update request is removed before the token is cancelled, because a cancelled
		// token no longer matches the registration.
		lm.removeUpdates(lIntent);

		lIntent.cancel();

		//we now won't have a location.  Go through and trigger an intent with the available data.
		WidgetUpdateHelper.cancelLocationResolutionCallbackIntents(this);
		// Without a location, all GPS widgets are redrawn in their no-GPS state.
		WidgetUpdateHelper.updateNoGpsWidgets(this);
	}


	private void handleLocationResolutionIntentAction(Intent intent)
	{
		Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): presumably got new location, removing requested updates..");
		// The timeout and callback intents are cancelled first, so this location is handled once
		// and the 30-second timeout cannot fire afterwards.
		WidgetUpdateHelper.cancelLocationCancelIntents(this);
		WidgetUpdateHelper.cancelLocationResolutionCallbackIntents(this);
		WidgetUpdateHelper.cancelFusedLocationIntent(this);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// The default of true means only an explicit false for KEY_PROVIDER_ENABLED counts as
		// disabled; a missing extra falls through to the location check.
		if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED) && intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, true) == false)
		{
			Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): location updates are disabled...");

			WidgetUpdateHelper.updateNoGpsWidgets(this);
		}
		else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED))
		{
			// When neither extra is present, no widget is redrawn and they keep their current
			// state.
			Logger.log("WidgetIntentService.handleLocationResolutionIntentAction(): has new Location.");

			WidgetUpdateHelper.updateAllWidgetsWithLocation(this, (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED));
		}
	}


	/**
	 * Broadcast Intent handler for specific widgets
	 *
	 * @param ctx
	 * @param intent
	 * @param doConfigure
	 */
	public static void handleModeSelectIntentAction(Context ctx, Intent intent, boolean doConfigure)
	{
		// Without extras the widget id stays 0, which is passed on as is.
		Logger.log("WidgetIntentService.handleModeSelectIntentAction()");
		int widgetId = 0;
		if (intent.getExtras() != null)
		{
			widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		}

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

		// doConfigure is true for ACTION_WIDGET_MODE_SELECT and false for the NO_RESTORE variant.
		WidgetUpdateHelper.updateModeSelectWidget(
			ctx,
			appWidgetManager,
			widgetId,
			doConfigure
		);

	}


	public static void handleOnUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Neither appWidgetManager nor appWidgetIds is used; the work is deferred to
		// WidgetUpdateHelper.scheduleRefreshAll, which covers every widget, not only the ids
		// passed in.
		Logger.log("WidgetIntentService.handleOnUpdate(): scheduling update...");
		WidgetUpdateHelper.scheduleRefreshAll(ctx, 1);
	}


	@Override
	public void onConnected(Bundle connectionHint)
	{
		Logger.log("WidgetIntentService.onConnected(): google play services AVAILABLE");
		// connect() in onHandleIntent returns before the connection completes, so this flag may
		// still be false while the first intent is handled, and that refresh then uses
		// LocationManager.
		googleApiAvailable = true;

		// Performs a removal of fused updates that a handler deferred because the client was not
		// yet connected.
		if (fusedCancelPending && googleApiClient != null)
		{
			Logger.log("WidgetIntentService.onConnected(): removing fused location API updates!");
			//noinspection MissingPermission
			LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, WidgetUpdateHelper.getFusedLocationCallbackIntent(this));
		}
	}


	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Logger.log("WidgetIntentService.onConnectionFailed(): google play services _NOT_ AVAILABLE");
		// A failed connection sends every later refresh of this service run to the LocationManager
		// path.
		googleApiAvailable = false;
	}


	@Override
	public void onConnectionSuspended(int cause)
	{
		Logger.log("WidgetIntentService.onConnectionSuspended(): google play services _NOT_ AVAILABLE");
		// A suspended connection is treated like a failure until onConnected sets the flag again.
		googleApiAvailable = false;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		try
		{
			// Redelivery must be set before any intent is handled so that it applies to every
			// start of this service.
			setIntentRedelivery(true);  //will redeliver if the service is killed, before stopping itself

			// Errors are logged and not rethrown, so onCreate still completes; onStartCommand
			// tries startForeground again for each intent.
			showForegroundNotification();
		}
		catch (Exception pEx)
		{
			Logger.log("WidgetIntentService: Error in onCreate: " + pEx.getMessage());
		}
	}


	@Override
	public void onDestroy()
	{
		// Ends the Play services connection made in onHandleIntent, which also drops its callbacks
		// into this instance.
		if (googleApiClient != null)
		{
			googleApiClient.disconnect();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the IntentService worker thread, one intent at a time, so the long-running
		// location steps here do not block the main thread.
		Logger.log("WidgetIntentService.onHandleIntent(): google play services check");

		// The client is built once per service instance; onDestroy clears the connection.
		if (googleApiClient == null)
		{
			Logger.log("WidgetIntentService.onHandleIntent(): google play services check: creating client.");
			googleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
			googleApiClient.connect();
		}

		if (intent != null)
		{
			final String action = intent.getAction();
			Logger.log("WidgetIntentService.onHandleIntent(): " + intent.getAction());
			if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_ACTION_CONFIGURE.equals(action))
			{
				handleRestoreAppearanceIntentAction(this, intent);
				handleConfigureIntentAction(this, intent);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_RESTORE_APPEARANCE.equals(action))
			{
				handleRestoreAppearanceIntentAction(this, intent);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_MODE_SELECT_NO_RESTORE.equals(action))
			{
				handleModeSelectIntentAction(this, intent, false);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_MODE_SELECT.equals(action))
			{
				handleModeSelectIntentAction(this, intent, true);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_REFRESH_ALL_CLICK.equals(action))
			{
				// A manual refresh first cancels the pending appearance-restore and refresh
				// intents, so they cannot fire during the new refresh.
				WidgetUpdateHelper.cancelRestoreAppearanceIntents(this);
				WidgetUpdateHelper.cancelRefreshIntents(this);
				handleRefreshIntentAction(intent);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_REFRESH_ALL.equals(action)
				|| com.dorrevan.app.widget.WidgetIntentService.ACTION_WIDGET_REFRESH_ALL_MIDNIGHT.equals(action))
			{
				// The midnight action is handled exactly like a plain refresh; neither forces a
				// new location.
				handleRefreshIntentAction(intent);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_LOCATION_RESOLUTION_FUSED_CANCEL.equals(action))
			{
				// The pause runs after the connect() call above, which gives the client time to
				// report before the handler checks googleApiAvailable.
				sleepMillis(1000);
				handleFusedLocationResolutionCancelIntentAction();
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_LOCATION_RESOLUTION_FUSED_CALLBACK.equals(action))
			{
				// A shorter pause is used before handling a delivered fused location, for the same
				// connection check.
				sleepMillis(250);
				handleFusedLocationResolutionIntentAction(intent);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_LOCATION_RESOLUTION_CALLBACK.equals(action))
			{
				handleLocationResolutionIntentAction(intent);
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_LOCATION_RESOLUTION_CANCEL.equals(action))
			{
				handleLocationResolutionCancelIntentAction();
			}
			else if (com.dorrevan.app.widget.WidgetIntentService.ACTION_LAUNCH_APP.equals(action))
			{
				handleLaunchAppIntentAction(this);
			}
		}

		// true removes the notification; the next queued intent shows it again in onStartCommand.
		stopForeground(true);
	}


	@Override
	public int onStartCommand(@Nullable Intent intent, int flags, int startId)
	{
		// Runs on the main thread when each start arrives, before onHandleIntent, so every
		// foreground start gets its startForeground call in time.
		Logger.log("WidgetIntentService.onStartCommand()");
		try
		{
			if (intent != null)
			{
				Logger.log("WidgetIntentService.onStartCommand(): intent: " + intent.getAction());
				// Null intents skip the notification but still reach IntentService, which queues
				// them.
				showForegroundNotification();
			}
			return super.onStartCommand(intent, flags, startId);
		}
		catch (Exception pEx)
		{
			Logger.log("WidgetIntentService.onStartCommand(): Error in onStartCommand: " + pEx.getMessage());
			// The intent is still queued; with intent redelivery on, the system restarts the
			// service and redelivers it if the service is killed.
			return super.onStartCommand(intent, flags, startId);
		}
	}


	/**
	 * Refreshes all widgets: fixed location widgets from stored data, GPS widgets by requesting a location.
	 *
	 * @param intent
	 */
	private void handleRefreshIntentAction(Intent intent)
	{
		// Redraws every widget by its stored location type, requests one shared location if any
		// GPS widget can use it, and then schedules the next refresh.
		Logger.log("WidgetIntentService.handleRefreshIntentAction()");
		//first, cancel all outstanding refresh alarms
		WidgetUpdateHelper.cancelRefreshIntents(this);

		//a manual refresh always asks for a new location
		final boolean forceLocationRefresh = ACTION_WIDGET_REFRESH_ALL_CLICK.equals(intent.getAction());

		// Only a click forces a fresh location; a periodic or midnight refresh may reuse a fix
		// younger than 35 minutes.
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		// One flag for all widgets, so at most one location request is made per refresh, no matter
		// how many GPS widgets exist.
		boolean hasAnyGPSAndHasPermission = false;

		int[] appWidgetIds;
		for (Class widgetClass : WIDGET_CLASSES)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, widgetClass));

			for (int appWidgetId : appWidgetIds)
			{
				// Each widget carries its own location type, so one refresh can mix FIXED and GPS
				// widgets.
				WidgetPreferenceStore.LocationType locationType = WidgetPreferenceStore.getLocationType(this, appWidgetId);

				switch (locationType)
				{
					case GPS:
					{

						// Precedence is (no coarse and no fine permission) or location switched
						// off. Example: coarse granted, fine denied and location on make the test
						// false, so the widget waits for a location.
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED //if we don't have runtime location access
								&& ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								|| !LocationAvailability.isLocationEnabled(this))
						{
							Logger.log("WidgetIntentService.handleRefreshIntentAction(): GPS: !NO GPS! " + appWidgetId);
							WidgetUpdateHelper.updateNoGpsWidget(this, appWidgetManager, appWidgetId);
						}
						else
						{
							Logger.log("WidgetIntentService.handleRefreshIntentAction(): GPS: will request location " + appWidgetId);
							// The widget shows its waiting state until the location callback or
							// the timeout redraws it.
							WidgetUpdateHelper.updateWaitingForResolutionWidget(this, appWidgetManager, appWidgetId);
							hasAnyGPSAndHasPermission = true;
						}
						break;
					}
					case FIXED:
					{
						Logger.log("WidgetIntentService.handleRefreshIntentAction(): FIXED: updating immediately " + appWidgetId);
						// FIXED widgets are drawn at once from stored data and never wait for a
						// location.
						WidgetUpdateHelper.updateWidgetFromStoredData(widgetClass, this, appWidgetManager, appWidgetId);
						break;
					}
					default:
					{
						// Other location types are left untouched by a refresh.
						break;
					}
				}
			}
		}
		Logger.log("WidgetIntentService.handleRefreshIntentAction(): hasAnyGPSAndHasPermission: "+hasAnyGPSAndHasPermission+" google available: "+googleApiAvailable);
		//only request a location when a GPS widget needs one
		if (hasAnyGPSAndHasPermission)
		{
			// The fused provider is used only when the preference, which defaults to true, is on
			// and the client is currently connected; otherwise LocationManager is used.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("gen_location_use_google_fused_location_api", true) && googleApiAvailable)
			{
				requestFusedLocationUpdates(this, forceLocationRefresh);
			}
			else
			{
				requestLocationUpdates(this, forceLocationRefresh);
			}
		}
		//finally, reschedule the next refresh
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Rescheduling runs on every refresh, even when no location was requested.
			enqueueRefreshWorkers(this);
		}
		else
		{
			WidgetUpdateHelper.scheduleRefreshAlarms(this);
		}
	}


	/**
	 * Broadcast Intent handler for specific widgets
	 *
	 * @param ctx
	 * @param intent
	 */
	public static void handleRestoreAppearanceIntentAction(Context ctx, Intent intent)
	{
		// Looks up the widget's class the same way getAppWidgetClass does and redraws only that
		// widget from stored data; an unknown id or missing extras redraw nothing.
		Logger.log("WidgetIntentService.handleRestoreAppearanceIntentAction()");
		Class widgetClass;
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

		if (intent.getExtras() != null)
		{
			// A missing id extra reads as 0.
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			widgetClass = null;
			//get all the different widget classes & their instances.
			for (Class wc : WIDGET_CLASSES)
			{
				final ComponentName componentName = new ComponentName(ctx, wc);
				int[] widgetIds = appWidgetManager.getAppWidgetIds(componentName);
				for (int id : widgetIds)
				{
					if (id == appWidgetId)
					{
						widgetClass = wc;
						// Leaves only the inner id loop; the check below then redraws and returns,
						// so later classes are not scanned.
						break;
					}
				}

				if (widgetClass != null)
				{
					Logger.log("WidgetIntentService.handleRestoreAppearanceIntentAction(): found className for widget: " + widgetClass.getName());
					WidgetUpdateHelper.updateWidgetFromStoredData(widgetClass, ctx, appWidgetManager, appWidgetId);
					return;
				}
			}
		}
	}


	public static void onWidgetDisabled(Context context)
	{
		//When the user removes a widget, check the total count to see if we have 0 instances; if so, stop, otherwise continue
		int widgetCount = countDeployedWidgets(context);

		// Runs after a widget is removed and acts only when no instance of any widget class is
		// left.
		Logger.log("WidgetIntentService.onWidgetDisabled(): deployed widgets: " + widgetCount);
		// With widgets still present, all scheduled refreshes stay in place.
		if (widgetCount == 0)
		{
			//remove any outstanding intents we have
			Logger.log("WidgetIntentService.onWidgetDisabld(): removing all oustanding intents");
			WidgetUpdateHelper.cancelRefreshIntents(context);
			WidgetUpdateHelper.cancelLocationResolutionCallbackIntents(context);
			WidgetUpdateHelper.cancelLocationCancelIntents(context);
			WidgetUpdateHelper.cancelMidnightUpdateIntents(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				Logger.log("WidgetIntentService.onWidgetDisabld(): cancelling outstanding WorkManager jobs");
				// The three unique work names enqueued by enqueueRefreshWorkers are passed here,
				// so the names in both places must stay in step.
				WorkManager.getInstance(context).cancelUniqueWork(
						DummyWidgetsWorker.UNIQUE_WORK_NAME
				);
				WorkManager.getInstance(context).cancelUniqueWork(
						RefreshWidgetsFromStoredDataWorker.UNIQUE_WORK_NAME
				);
				WorkManager.getInstance(context).cancelUniqueWork(RefreshWidgetsWorker.UNIQUE_WORK_NAME);
			}
		}
	}


	//uses a recent cached fused location if there is one; otherwise requests updates and sets a timeout alarm
	@SuppressLint({"NewApi", "MissingPermission"})
	private void requestFusedLocationUpdates(Context ctx, boolean forceNewLocation)
	{

		// Uses the fused provider's last known location when it is fresh and nothing forces a new
		// one; otherwise it requests updates through the fused callback intent and arms a
		// 30-second timeout.
		Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): force new: " + forceNewLocation);
		final Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();

		long millis = System.currentTimeMillis();

		Location lastLoc;

		long age = 0;


		FusedLocationProviderApi api = LocationServices.FusedLocationApi;
		//noinspection MissingPermission
		lastLoc = api.getLastLocation(googleApiClient);
		// Example: a fix taken 20 minutes ago gives age 1,200,000 ms, below the 2,100,000 ms
		// limit, so it is kept; a 40-minute-old fix is dropped.
		if (lastLoc != null)
		{
			age = millis - lastLoc.getTime();
			Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): last location Update: " + age);
			if (age >= MAX_LOCATION_AGE_MS)
			{
				lastLoc = null;
			}
		}

		if (lastLoc != null)
		{
			// A forced refresh skips a fresh cached fix and falls through to a new request.
			if (!forceNewLocation && !forceLocationUpdate)
			{
				//just work in seconds.
				Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): last location time seconds ago: (passive/cached):" + (age / 1000f));
				WidgetUpdateHelper.updateAllWidgetsWithLocation(ctx, lastLoc);
				return;
			}
		}

		//so if we didn't have a location or our cached one is too old
		if (LocationAvailability.isLocationEnabled(ctx))
		{
			Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI(): need to get new location. forced? " + (forceLocationUpdate || forceNewLocation));
			// Asks for updates every 10 seconds and at most every 5 seconds; the callback handler
			// removes the updates after the first delivery.
			LocationRequest lr = new LocationRequest();
			lr.setInterval(10000);
			lr.setFastestInterval(5000);
			lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

			//noinspection MissingPermission
			api.requestLocationUpdates(googleApiClient, lr, WidgetUpdateHelper.getFusedLocationCallbackIntent(ctx));

			final Intent cancelPendingIntent = new Intent(WidgetIntentService.ACTION_LOCATION_RESOLUTION_FUSED_CANCEL);
			cancelPendingIntent.setClass(ctx, WidgetIntentService.class);

			final PendingIntent lIntent =
					PendingIntent.getForegroundService(ctx,
							0,
							cancelPendingIntent,
							PendingIntent.FLAG_CANCEL_CURRENT
									| PendingIntent.FLAG_MUTABLE
					);

			final AlarmManager mgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
			// RTC does not wake the device, so the timeout fires no sooner than 30 seconds after
			// now, possibly later while the device sleeps.
			mgr.set(
					AlarmManager.RTC,
					30000 + t.toMillis(false),		//timeout on no return from the result
					lIntent
			);
		}
		else
		{
			Logger.log("WidgetIntentService.requestLocationUpdatesFusedLocationAPI():  location updates are disabled, or location not possible...");
			// With location switched off, GPS widgets are redrawn in their no-GPS state and no
			// request or timeout is made.
			WidgetUpdateHelper.updateNoGpsWidgets(ctx);
		}
	}


	@SuppressLint({"NewApi", "MissingPermission"})
	private void requestLocationUpdates(Context ctx, boolean forceNewLocation)
	{
		// Chooses a cached LocationManager fix no older than 35 minutes, or requests a single
		// update with a 30-second timeout.
		Logger.log("WidgetIntentService.requestLocationUpdates(): force new: " + forceNewLocation);
		final Time t = new Time(Time.getCurrentTimezone());
		t.setToNow();

		long millis = System.currentTimeMillis();

		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Location lastLoc;
		// Each provider's last known fix is read; any of them may be null.
		Location lastGPSLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		Location lastNetworkLoc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Location lastPassiveLoc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

		//a passive location is used alone; otherwise the newer of the GPS and network locations.
		//locations which are too old are dropped.
		long age = 0;
		// A passive fix, when present, decides alone: if it is 40 minutes old it becomes null, and
		// the GPS and network fixes are not consulted.
		if (lastPassiveLoc != null)
		{
			age = millis - lastPassiveLoc.getTime();
			Logger.log("WidgetIntentService.requestLocationUpdate():  last Passive Update: " + age);
			if (age >= MAX_LOCATION_AGE_MS)
			{
				lastPassiveLoc = null;
			}

			// age keeps the value of the last fix checked, which is what the log below reports.
			lastLoc = lastPassiveLoc;
		}
		else
		{
			if (lastGPSLoc != null)
			{
				age = millis - lastGPSLoc.getTime();
				Logger.log("WidgetIntentService.requestLocationUpdate():  last GPS Update: " + age);
				if (age >= MAX_LOCATION_AGE_MS)
				{
					lastGPSLoc = null;
				}
			}

			if (lastNetworkLoc != null)
			{
				age = millis - lastNetworkLoc.getTime();
				Logger.log("WidgetIntentService.requestLocationUpdate():  last Network Update: " + age);
				// The network fix gives way to GPS when it is too old or not newer. Example: GPS
				// 10 minutes old, network 3 minutes old keeps the network fix; network 40 minutes
				// old yields the GPS fix.
				if (age >= MAX_LOCATION_AGE_MS
						|| lastGPSLoc != null && lastNetworkLoc.getTime() <= lastGPSLoc.getTime())
				{
					lastNetworkLoc = lastGPSLoc;
				}
			}
			else
			{
				// With no network fix, the GPS fix, possibly null, is used.
				lastNetworkLoc = lastGPSLoc;
			}

			lastLoc = lastNetworkLoc;
		}

		// A null lastLoc here means no usable cached fix, so a new one must be requested.
		if (lastLoc != null)
		{
			if (!forceNewLocation && !forceLocationUpdate)
			{
				//just work in seconds.
				Logger.log("WidgetIntentService.requestLocationUpdate(): last location time seconds ago: (passive/cached):" + (age / 1000f));
				WidgetUpdateHelper.updateAllWidgetsWithLocation(ctx, lastLoc);
				return;
			}
		}

		//so if we didn't have a location or our cached one is too old, get a location
		boolean isLocationAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Requires the system location switch and at least one of the GPS or network providers to
		// be enabled.
		if (LocationAvailability.isLocationEnabled(ctx) && isLocationAvailable)
		{
			Logger.log("WidgetIntentService.requestLocationUpdate(): need to get new location. forced? " + (forceLocationUpdate || forceNewLocation));
			Intent intent = new Intent(ctx, WidgetIntentService.class);
			intent.setAction(WidgetIntentService.ACTION_LOCATION_RESOLUTION_CALLBACK);
			// Request code 0 with this action must match the PendingIntent rebuilt in
			// handleLocationResolutionCancelIntentAction, so removeUpdates can find the request.
			PendingIntent lIntent =
					PendingIntent.getForegroundService(
							ctx,
							0,
							intent,
							PendingIntent.FLAG_UPDATE_CURRENT
								| PendingIntent.FLAG_MUTABLE
					);

			final Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
			criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
			criteria.setVerticalAccuracy(Criteria.ACCURACY_MEDIUM);
			// A coarse, medium-accuracy fix with no power limit; the result arrives as
			// ACTION_LOCATION_RESOLUTION_CALLBACK.
			lm.requestSingleUpdate(criteria, lIntent);
			//timeout alarm in case no location comes back
			intent = new Intent(ctx, WidgetIntentService.class);
			intent.setAction(ACTION_LOCATION_RESOLUTION_CANCEL);
			lIntent =
				PendingIntent.getForegroundService(
						ctx,
					0,
					intent,
					PendingIntent.FLAG_CANCEL_CURRENT
							| PendingIntent.FLAG_MUTABLE
				);
			final AlarmManager mgr = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);
			// Same 30-second RTC timeout as the fused path; it ends in
			// handleLocationResolutionCancelIntentAction when no fix arrives.
			mgr.set(
					AlarmManager.RTC,
					30000 + t.toMillis(false),		//timeout on no return from the result
					lIntent
			);
		}
		else
		{
			Logger.log("WidgetIntentService.requestLocationUpdate(): location updates are disabled, or location not possible...");
			// Location is off or no provider is enabled, so widgets get the no-GPS state at once.
			WidgetUpdateHelper.updateNoGpsWidgets(ctx);
		}
	}


	private void showForegroundNotification()
	{
		// Called from both onCreate and onStartCommand, so the channel setup must work when
		// repeated.
		Logger.log("WidgetIntentService.onCreate(): creating notification and calling startForeground.");
		final String NOTIFICATION_CHANNEL_ID = "sun_surveyor_channel_01";
		final int notificationId = FOREGROUND_NOTIFICATION_ID;

		CharSequence name = "Sun Surveyor Notification Channel";
		int importance = NotificationManager.IMPORTANCE_LOW;

		// Notification channels exist only from Android O on; creating one with an existing id
		// leaves the existing channel in place.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}

		Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setContentTitle("Updating widgets...")
				.setSmallIcon(com.pririlix.sunsurveyorlite.R.drawable.ic_launcher)
				.setContentText("Widget Update running")
				.build();

		// From Android Q on, the location service type is declared so the service can use location
		// while in the foreground.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
		{
			startForeground(
					notificationId,
					notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
			);
		}
		else
		{
			startForeground(notificationId, notification);
		}
	}


	/**
	 * An interrupt ends the pause early and is otherwise ignored, so the handler continues either
	 * way.
	 */
	private void sleepMillis(long millis)
	{
		try
		{
			//wait for it to get picked up...
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * Follows the same steps as handleRefreshIntentAction, but takes the context and the force
	 * flag from the caller, so no intent action is needed.
	 */
	public void refreshAllWidgets(Context ctx, boolean forceLocationRefresh)
	{
		//first, cancel all outstanding refresh alarms...
		WidgetUpdateHelper.cancelRefreshIntents(ctx);

		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

		boolean hasAnyGPSAndHasPermission = false;

		int[] appWidgetIds;
		for (Class widgetClass : WIDGET_CLASSES)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, widgetClass));

			for (int appWidgetId : appWidgetIds)
			{
				WidgetPreferenceStore.LocationType locationType = WidgetPreferenceStore.getLocationType(ctx, appWidgetId);

				// There is no default branch, so types other than GPS and FIXED are left
				// untouched, as in handleRefreshIntentAction.
				switch (locationType)
				{
					case GPS:
					{

						if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED //if we don't have runtime location access
								&& ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
								|| !LocationAvailability.isLocationEnabled(ctx))
						{
							Logger.log("WidgetIntentService.handleRefreshIntentAction(): GPS: !NO GPS! " + appWidgetId);
							WidgetUpdateHelper.updateNoGpsWidget(ctx, appWidgetManager, appWidgetId);
						}
						else
						{
							Logger.log("WidgetIntentService.handleRefreshIntentAction(): GPS: will request location " + appWidgetId);
							WidgetUpdateHelper.updateWaitingForResolutionWidget(ctx, appWidgetManager, appWidgetId);
							hasAnyGPSAndHasPermission = true;
						}
						break;
					}
					case FIXED:
					{
						Logger.log("WidgetIntentService.handleRefreshIntentAction(): FIXED: updating immediately " + appWidgetId);
						WidgetUpdateHelper.updateWidgetFromStoredData(widgetClass, ctx, appWidgetManager, appWidgetId);
						break;
					}
				}
			}
		}
		Logger.log("WidgetIntentService.handleRefreshIntentAction(): hasAnyGPSAndHasPermission: "+hasAnyGPSAndHasPermission+" google available: "+googleApiAvailable);
		//only request a location when a GPS widget needs one
		if (hasAnyGPSAndHasPermission)
		{
			// The fused choice depends on this instance's googleApiAvailable, so an instance whose
			// client never connected always uses LocationManager.
			if (PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("gen_location_use_google_fused_location_api", true) && googleApiAvailable)
			{
				requestFusedLocationUpdates(ctx, forceLocationRefresh);
			}
			else
			{
				requestLocationUpdates(ctx, forceLocationRefresh);
			}
		}
		//finally, reschedule the next refresh
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// Rescheduling here uses this service as the context, not ctx.
			enqueueRefreshWorkers(this);
		}
		else
		{
			WidgetUpdateHelper.scheduleRefreshAlarms(this);
		}
	}


	/**
	 * Redraws every widget of every listed class from stored data, including GPS widgets, without
	 * requesting a location or rescheduling anything.
	 */
	public void refreshFromStoredData(Context ctx)
	{
		Logger.log("WidgetIntentService.handleRefreshFromStoredDataAction(): refreshing all from stored data.");

		int[] appWidgetIds;
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);

		for (Class wc : WIDGET_CLASSES)
		{
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx, wc));
			for (int appWidgetId : appWidgetIds)
			{
				WidgetUpdateHelper.updateWidgetFromStoredData(wc, ctx, appWidgetManager, appWidgetId);
			}
		}
	}
}
