package com.dorrevan.lite.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import app.prefs.AppPreferenceKeys;
import stubs.web.ElevationStubServer;
import stubs.web.TimezoneStubServer;

/**
 * The start command: launches the app's start activity in Robolectric (the host), runs the given
 * steps as a person would, and after each step prints the visible texts of the window and of the
 * widgets on the home screen, and writes a PNG of the window to target/start/. Not a test; the
 * normal test run leaves it out.
 *
 * It does the device's part as well: the app's content providers are created when it starts; an
 * activity of the app that the current one starts becomes the current window, and when it
 * finishes the one below gets restart, start, its result and resume; intents to other apps are
 * printed; alarms that have come due fire; services the app starts run; a widget whose provider
 * names a configuration activity opens it first, as a launcher does.
 *
 * Steps (program arguments, or the system property "steps" with steps separated by ';'):
 *   tap ID                  click the view with that id name (in the topmost window that has it)
 *   text TEXT...            click the visible view showing that text (a button, a list choice, a row)
 *   item ID N               click row N of that list
 *   swipe ID left|right     drag a finger across that view
 *   drawer ID               pick the drawer item with that id name (nav_map, nav_ephemeris, ...)
 *   drawer close            close the open drawer with a tap beside it
 *   type ID TEXT...         set the text of a field
 *   back                    press back
 *   wait MS                 let that much time pass (real time too, for the threads of the app)
 *   location LAT LON [ALT]  give the device a location fix (GPS and network, once a second for 3 s)
 *   sensor TYPE X Y Z       send a sensor reading; TYPE is accel, magnetic, rotation or a number
 *   view URI [MIME]         send a VIEW intent, as the system would, to the activity that takes it
 *   broadcast ACTION CLASS  send a broadcast with that action to that receiver class
 *   widget CLASS            add an app widget of that provider class
 * Options: -Dstart.activity=CLASS (default MainDrawerActivity), -Dstart.permissions=deny,
 * -Dstart.playservices=present (report Google Play services present through Robolectric's
 * shadows-playservices, which that option puts on the class path; by default they are missing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    private static final String DEFAULT_ACTIVITY = "com.dorrevan.lite.app.MainDrawerActivity";

    /** An activity on the back stack, with the intent that started it. */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final boolean forResult;
        /** The widget whose configuration this screen is, or 0. */
        final int widgetId;

        Screen(ActivityController<? extends Activity> controller, Intent intent, boolean forResult, int widgetId) {
            this.controller = controller;
            this.intent = intent;
            this.forResult = forResult;
            this.widgetId = widgetId;
        }
    }

    private final List<Screen> screens = new ArrayList<>();
    private Activity activity;
    /** The widgets on the home screen, and the provider of each widget id. */
    private final List<Integer> widgets = new ArrayList<>();
    private final Map<Integer, String> widgetProviders = new HashMap<>();
    private int nextWidgetId = 1;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int nextStartId = 1;
    private Bitmap frame;
    private static final long FRAME_MS = 16;
    private int stepNumber = 0;
    private final File outDir = new File("target/start");

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("steps", String.join(" ", args).replace(" ; ", ";"));
        }
        Result result = new JUnitCore().run(StartApp.class);
        boolean failed = false;
        for (Failure failure : result.getFailures()) {
            // shadows-playservices 4.12.2 lacks the reset(ClassTracker) that Robolectric 4.18.1
            // calls after the run; the run itself is done by then.
            if (failure.getException() instanceof AbstractMethodError
                    && String.valueOf(failure.getMessage()).contains("shadows.gms")) {
                continue;
            }
            failed = true;
            System.out.println("START FAILED: " + failure.getTrace());
        }
        System.exit(failed ? 1 : 0);
    }

    @Test
    public void run() throws Exception {
        outDir.mkdirs();
        createProviders();
        preparePlayServices();
        prepareDevice();
        startStandIns();
        String activityClass = System.getProperty("start.activity", DEFAULT_ACTIVITY);
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), activityClass);
        startScreen(launch, false, 0);
        idle(0);
        report("start " + activity.getClass().getSimpleName());

        for (String step : parseSteps(System.getProperty("steps", ""))) {
            runStep(step.trim().split("\\s+"));
            report(step.trim());
        }
    }

    private static List<String> parseSteps(String steps) {
        List<String> list = new ArrayList<>();
        for (String s : steps.split(";")) {
            if (!s.trim().isEmpty()) {
                list.add(s);
            }
        }
        return list;
    }

    private void runStep(String[] w) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        switch (w[0]) {
            case "tap":
                findView(w[1]).performClick();
                break;
            case "text":
                clickText(String.join(" ", Arrays.copyOfRange(w, 1, w.length)));
                break;
            case "item":
                clickItem(findView(w[1]), Integer.parseInt(w[2]));
                break;
            case "swipe":
                swipe(findView(w[1]), "left".equals(w[2]));
                break;
            case "drawer":
                if ("close".equals(w[1])) {
                    // As a person closes it: a tap on the dimmed screen beside the open drawer.
                    View drawer = activity.findViewById(id("drawer_layout"));
                    long t = SystemClock.uptimeMillis();
                    float x = drawer.getWidth() - 10, y = drawer.getHeight() / 2f;
                    drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                    drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                    break;
                }
                NavigationView nav = activity.findViewById(id("nav_view"));
                nav.getMenu().performIdentifierAction(id(w[1]), 0);
                break;
            case "type":
                ((TextView) findView(w[1])).setText(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "back": {
                // As the system does: the back key goes to the top window's focused views, then
                // to onBackPressed (the app's: back opens the drawer; with it open, back leaves).
                Dialog dialog = topDialog();
                KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                if (dialog != null) {
                    dialog.dispatchKeyEvent(down);
                    dialog.dispatchKeyEvent(up);
                } else {
                    activity.dispatchKeyEvent(down);
                    activity.dispatchKeyEvent(up);
                }
                break;
            }
            case "wait":
                idle(Long.parseLong(w[1]));
                return;
            case "location": {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(w[1]));
                location.setLongitude(Double.parseDouble(w[2]));
                if (w.length > 3) {
                    location.setAltitude(Double.parseDouble(w[3]));
                }
                location.setAccuracy(5);
                // Like a receiver that has a fix: GPS and network report it, once a second for 3 s.
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                for (int i = 0; i < 3; i++) {
                    location.setTime(System.currentTimeMillis());
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(lm).simulateLocation(location);
                    Location network = new Location(location);
                    network.setProvider(LocationManager.NETWORK_PROVIDER);
                    shadowOf(lm).simulateLocation(network);
                    idle(1000);
                }
                break;
            }
            case "sensor": {
                SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                Sensor sensor = sm.getDefaultSensor(sensorType(w[1]));
                float[] values = new float[w.length - 2];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Float.parseFloat(w[i + 2]);
                }
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setValues(values).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
                break;
            }
            case "view": {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (w.length > 2) {
                    intent.setDataAndType(Uri.parse(w[1]), w[2]);
                } else {
                    intent.setData(Uri.parse(w[1]));
                }
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(w[1]);
                intent.setComponent(new ComponentName(context, w[2]));
                context.sendBroadcast(intent);
                break;
            }
            case "widget":
                addWidget(new ComponentName(context, w[1]));
                break;
            default:
                System.out.println("unknown step: " + w[0]);
        }
        idle(0);
    }

    /**
     * Lets time pass as on a device: the main looper runs, the display draws a frame every 16 ms
     * (drawing runs the view animations and settles scrolling, such as a closing drawer), the
     * device does its part (see deviceWork), and the app's own threads get the same real time.
     */
    private void idle(long ms) {
        long realStart = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idle();
        deviceWork();
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            drawFrame();
            deviceWork();
            long ahead = t + FRAME_MS - (System.nanoTime() - realStart) / 1_000_000;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        drawFrame();
        shadowOf(Looper.getMainLooper()).idle();
        deviceWork();
    }

    /**
     * The device's part, until nothing is left to do: due alarms fire, started services run,
     * started activities open, and finished ones close.
     */
    private void deviceWork() {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = true;
        while (busy) {
            busy = fireDueAlarms() | runStartedServices(app) | openStartedActivities(app) | closeFinishedActivity();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean fireDueAlarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager alarms = shadowOf(am);
        boolean fired = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            long now = wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= now) {
                alarms.fireAlarm(alarm);
                fired = true;
            }
        }
        return fired;
    }

    /** Runs the services the app started: one instance a class, destroyed once it stops itself. */
    @SuppressWarnings("unchecked")
    private boolean runStartedServices(Application app) {
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null || !app.getPackageName().equals(component.getPackageName())) {
                System.out.println("service of another app: " + describe(intent));
                continue;
            }
            String name = component.getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            lastStartIds.put(name, nextStartId);
            service.withIntent(intent).startCommand(0, nextStartId++);
            ran = true;
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = Shadow.extract(entry.getValue().get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
        return ran;
    }

    /** Activities of this app that were started open over the current one; other intents are printed. */
    private boolean openStartedActivities(Application app) {
        boolean opened = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            Intent intent = started.intent;
            if (intent.getComponent() == null) {
                for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
                    if (app.getPackageName().equals(info.activityInfo.packageName)) {
                        intent.setClassName(app, info.activityInfo.name);
                        break;
                    }
                }
            }
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                System.out.println("intent to another app: " + describe(intent));
                continue;
            }
            startScreen(intent, started.requestCode >= 0, 0);
            opened = true;
        }
        return opened;
    }

    /** As Android does: the current activity pauses, the new one starts and resumes, the old one stops. */
    @SuppressWarnings("unchecked")
    private void startScreen(Intent intent, boolean forResult, int widgetId) {
        Screen below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null) {
            below.controller.pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Screen screen = new Screen(Robolectric.buildActivity(cls, intent).setup(), intent, forResult, widgetId);
            screens.add(screen);
            activity = screen.controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            below.controller.stop();
        }
        System.out.println("opened " + activity.getClass().getSimpleName());
    }

    /**
     * When the current activity has finished: it pauses, the one below restarts, starts, gets its
     * result and resumes, and the finished one stops and is destroyed. A widget configuration that
     * ends with RESULT_OK puts its widget on the home screen; otherwise the launcher drops it.
     */
    private boolean closeFinishedActivity() {
        if (activity == null || !activity.isFinishing()) {
            return false;
        }
        Screen top = screens.get(screens.size() - 1);
        ShadowActivity finished = shadowOf(activity);
        if (top.widgetId != 0) {
            if (finished.getResultCode() == Activity.RESULT_OK) {
                widgets.add(top.widgetId);
            } else {
                System.out.println("widget " + top.widgetId + " not added (configuration cancelled)");
            }
        }
        if (screens.size() == 1) {
            System.out.println("the app has closed (" + activity.getClass().getSimpleName() + " finished)");
            screens.remove(top);
            top.controller.pause().stop().destroy();
            activity = null;
            return true;
        }
        top.controller.pause();
        screens.remove(top);
        Screen below = screens.get(screens.size() - 1);
        below.controller.restart();
        if (top.forResult) {
            shadowOf(below.controller.get()).receiveResult(top.intent, finished.getResultCode(), finished.getResultIntent());
        }
        below.controller.resume();
        top.controller.stop().destroy();
        activity = below.controller.get();
        System.out.println("back to " + activity.getClass().getSimpleName());
        return true;
    }

    /**
     * As a launcher adds a widget: it binds a new widget id to the provider, and opens the
     * configuration activity that the provider's info names, with that id; without one the system
     * sends the provider its first update.
     */
    private void addWidget(ComponentName provider) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int widgetId = nextWidgetId++;
        widgetProviders.put(widgetId, provider.getClassName());
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(widgetId, provider);
        String configure = null;
        ActivityInfo info = context.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA);
        try (XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG && "appwidget-provider".equals(xml.getName())) {
                    configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
                }
            }
        }
        if (configure != null) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context, configure)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Its result goes to the launcher (see closeFinishedActivity), not to the app below.
            startScreen(intent, false, widgetId);
            return;
        }
        widgets.add(widgetId);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    /** Creates the content providers of the manifest, as Android does when the app's process starts. */
    @SuppressWarnings("unchecked")
    private static void createProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n    ").append(key).append(" = ")
                        .append(value instanceof Intent ? describe((Intent) value)
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }
        }
        return text.toString();
    }

    private void drawFrame() {
        if (activity == null) {
            return;
        }
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                    frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }
    }

    /** Clicks the visible view that shows the text: the clickable view around it, or its list row. */
    private void clickText(String text) {
        for (View root : windows()) {
            View view = findShown(root, v -> v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText())));
            if (view == null) {
                continue;
            }
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
                if (v.isClickable()) {
                    v.performClick();
                    return;
                }
            }
            throw new IllegalArgumentException("nothing to click around the text " + text);
        }
        throw new IllegalArgumentException("no visible text " + text);
    }

    /** Clicks row N of a list (a ListView or a RecyclerView), scrolling it into view first. */
    private void clickItem(View view, int position) {
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.setSelection(position);
            idle(0);
            View row = list.getChildAt(position - list.getFirstVisiblePosition());
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(position);
            idle(FRAME_MS);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            throw new IllegalArgumentException("not a list: " + view);
        }
    }

    /** A finger drag across the middle of the view, from 80% to 20% of its width (left) or back. */
    private void swipe(View view, boolean left) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View root = view.getRootView();
        float y = at[1] + view.getHeight() / 2f;
        float from = at[0] + view.getWidth() * (left ? 0.8f : 0.2f);
        float to = at[0] + view.getWidth() * (left ? 0.2f : 0.8f);
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        int moves = 10;
        for (int i = 1; i <= moves; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            float x = from + (to - from) * i / moves;
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, to, y, 0));
        idle(600);
    }

    private static int sensorType(String name) {
        switch (name) {
            case "accel":
                return Sensor.TYPE_ACCELEROMETER;
            case "magnetic":
                return Sensor.TYPE_MAGNETIC_FIELD;
            case "rotation":
                return Sensor.TYPE_ROTATION_VECTOR;
            default:
                return Integer.parseInt(name);
        }
    }

    /**
     * The device's part: the clock shows the real time, the user grants the permissions the app
     * asks for (unless start.permissions=deny), and the phone has a compass and these sensors
     * (Robolectric's sensor manager starts with none).
     */
    private static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        if (!"deny".equals(System.getProperty("start.permissions"))) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Starts the stand-ins of the time zone and elevation web services (stubs/web) on free local
     * ports and points the app's settings at them; the elevation stand-in answers 35 m everywhere.
     */
    private static void startStandIns() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPreferenceKeys.KEY_TIMEZONE_SERVICE_URL, new TimezoneStubServer().getBaseUrl())
                .putString(AppPreferenceKeys.KEY_ELEVATION_SERVICE_URL, new ElevationStubServer(35).getBaseUrl()).commit();
    }

    /**
     * Reports Google Play services present through shadows-playservices when it is on the class
     * path (the start command's profile adds it), unless start.playservices=missing.
     */
    private static void preparePlayServices() {
        if ("missing".equals(System.getProperty("start.playservices"))) {
            System.out.println("Google Play services: reported missing");
            return;
        }
        try {
            Class<?> api = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Object shadow = Shadow.extract(api.getMethod("getInstance").invoke(null));
            Class<?> shadowClass = Class.forName("org.robolectric.shadows.gms.common.ShadowGoogleApiAvailability");
            shadowClass.getMethod("setIsGooglePlayServicesAvailable", int.class).invoke(shadow, 0);
            System.out.println("Google Play services: reported present (shadows-playservices)");
        } catch (ReflectiveOperationException | ClassCastException e) {
            System.out.println("Google Play services: reported missing (shadows-playservices not on the class path)");
        }
    }

    private int id(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        if (id == 0) {
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    private Dialog topDialog() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(0);
    }

    /** The current activity's shown dialogs, top first. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context owner = d.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (d.isShowing() && d.getWindow() != null && (owner == activity || !(owner instanceof Activity))
                    && !dialogs.contains(d)) {
                dialogs.add(d);
            }
        }
        return dialogs;
    }

    /** Views of the visible windows, top first: the current activity's dialogs, then the activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (activity == null) {
            return roots;
        }
        for (Dialog d : dialogs()) {
            roots.add(d.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private View findView(String name) {
        int id = id(name);
        for (View root : windows()) {
            View v = findShown(root, view -> view.getId() == id);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("no visible view named " + name);
    }

    /** The first shown view that matches (several views may share an id, e.g. the tutorials' buttons). */
    private static View findShown(View view, Predicate<View> matches) {
        if (!view.isShown()) {
            return null;
        }
        if (matches.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void report(String step) throws Exception {
        ++stepNumber;
        System.out.println("=== step " + stepNumber + ": " + step);
        List<View> roots = windows();
        for (View root : roots) {
            printTexts(root, true);
        }
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        for (int widgetId : widgets) {
            View widget = shadowOf(widgetManager).getViewFor(widgetId);
            System.out.println("  [widget " + widgetId + " " + widgetProviders.get(widgetId) + "]");
            if (widget != null) {
                printTexts(widget, false);
                roots.add(0, widget);
            }
        }
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int w = Math.max(1, decor.getWidth());
        int h = Math.max(1, decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            if (root == decor) {
                continue;
            }
            if (root.getWidth() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            canvas.drawColor(0x66000000);
            int save = canvas.save();
            canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restoreToCount(save);
        }
        File file = new File(outDir, String.format("step%02d.png", stepNumber));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- " + file.getPath());
    }

    /** Prints the texts that show; in a window, only those on the screen (not a pager's next page). */
    private void printTexts(View view, boolean inWindow) {
        // Visibility down from the root: a widget's view is on no window of this app.
        if (view.getVisibility() != View.VISIBLE || (inWindow && !view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String idName = "";
                if (view.getId() != View.NO_ID) {
                    try {
                        idName = view.getResources().getResourceEntryName(view.getId()) + ": ";
                    } catch (RuntimeException e) {
                        idName = "";
                    }
                }
                System.out.println("  " + idName + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), inWindow);
            }
        }
    }
}
