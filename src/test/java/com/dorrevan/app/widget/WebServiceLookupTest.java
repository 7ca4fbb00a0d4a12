/*
 * Tests the time zone and elevation lookups against local stub servers. setUp writes the stubs'
 * URLs into the preferences, reloads the settings singleton so it reads them, and clears both
 * services' caches so each test starts without remembered answers. One test drives the widget
 * configuration screen with a failing zone server. The others call the services directly, with
 * callbacks that write into one-element arrays, and wait through await until a value appears.
 * tearDown stops both servers.
 */
package com.dorrevan.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pririlix.sunsurveyorcore.services.ElevationService;
import com.pririlix.sunsurveyorcore.services.StoredLocation;
import com.pririlix.sunsurveyorcore.services.TimezoneService;
import com.pririlix.sunsurveyorlite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.prefs.AppPreferenceKeys;
import app.prefs.SettingsManager;
import stubs.web.ElevationStubServer;
import stubs.web.TimezoneStubServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceLookupTest {

    private Context ctx;
    private TimezoneStubServer timezoneServer;
    private ElevationStubServer elevationServer;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        timezoneServer = new TimezoneStubServer();
        elevationServer = new ElevationStubServer(35);
        // commit writes synchronously, so the URLs are stored before reloadPreferences reads them
        // on the next line.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(AppPreferenceKeys.KEY_TIMEZONE_SERVICE_URL, timezoneServer.getBaseUrl())
                .putString(AppPreferenceKeys.KEY_ELEVATION_SERVICE_URL, elevationServer.getBaseUrl()).commit();
        SettingsManager.getInstance().reloadPreferences(PreferenceManager.getDefaultSharedPreferences(ctx));
        TimezoneService.clearCache();
        ElevationService.clearCache();
    }

    @After
    public void tearDown() {
        timezoneServer.stop();
        elevationServer.stop();
    }

    /**
     * Polls up to 200 times 25 ms, about 5 seconds, idling the main looper so callbacks can run.
     * On timeout it returns quietly, and the caller's assertion reports the failure.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /**
     * Configures a new widget the way the location list would: it passes a stored location as JSON
     * under the "LocationTime" extra and returns the time zone row.
     */
    private TextView configureWidgetAt(double latitude, double longitude) throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        int widgetId = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(SunWidget.class, R.layout.widget_sun_2x3_layout);
        Intent start = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(ctx, WidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, start).setup().get();
        Location place = new Location("");
        place.setLatitude(latitude);
        place.setLongitude(longitude);
        Intent data = new Intent().putExtra("LocationTime", new StoredLocation(place, "Place", "").toJson().toString());
        activity.onActivityResult(WidgetConfigureActivity.REQUEST_LOCATION_LIST, Activity.RESULT_OK, data);
        return activity.findViewById(R.id.location_time_zone);
    }

    @Test
    public void failedLookupLeavesTheZoneUnset() throws Exception {
        timezoneServer.setFailing(true);
        TextView zone = configureWidgetAt(35.68, 139.77);
        // The zone row's text right after the location is set; with the server failing, it should
        // never change.
        String unset = zone.getText().toString();
        // This is a fixed wait of 40 times 25 ms with no condition, because the expected outcome
        // is that nothing changes.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(unset, zone.getText().toString());
    }

    @Test
    public void nearbyPointReusesTheLastZoneAndAFarOneIsLookedUp() throws Exception {
        final String[] zone = new String[1];
        TimezoneService service = new TimezoneService(new TimezoneService.Callback() {
            public void onResult(String zoneId) { zone[0] = zoneId; }
            public void onError(TimezoneService.LookupError error) { }
        }, "");
        // The first lookup goes to the stub and leaves London as the service's last answer.
        service.getTimezone(51.5074, -0.1278);
        await(() -> zone[0] != null);
        // Cleared so that the next assertion sees only the next callback.
        zone[0] = null;
        // about 5 km north: answered at once, without a lookup
        service.getTimezone(51.55, -0.1);
        // No await is needed: the nearby point's zone is passed to the callback during getTimezone
        // itself.
        assertEquals("Europe/London", zone[0]);
        zone[0] = null;
        // Paris is far from the last point, so it needs a real lookup and a wait.
        service.getTimezone(48.8566, 2.3522);
        await(() -> zone[0] != null);
        assertEquals("Europe/Paris", zone[0]);
    }

    @Test
    public void elevationNoDataIsNoResult() throws Exception {
        final ElevationService.ElevationError[] error = new ElevationService.ElevationError[1];
        ElevationService service = new ElevationService(new ElevationService.ElevationListener() {
            public void onElevation(Double elevation) { }
            public void onError(ElevationService.ElevationError errorCode) { error[0] = errorCode; }
        }, "");
        // The stub answers with no elevation. The service reports NO_RESULT through onError rather
        // than calling onElevation.
        elevationServer.setMetres(null);
        service.getElevation(10.0, 10.0);
        await(() -> error[0] != null);
        assertEquals(ElevationService.ElevationError.NO_RESULT, error[0]);
    }
}
