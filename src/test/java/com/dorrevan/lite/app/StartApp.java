package com.dorrevan.lite.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start command: launches the app's start activity in Robolectric (the host), runs the given
 * steps as a person would, and after each step prints the visible texts of the window and writes
 * a PNG of it to target/start/. Not a test; the normal test run leaves it out.
 *
 * Steps (program arguments, or the system property "steps" with steps separated by ';'):
 *   tap ID                  click the view with that id name (in the topmost window that has it)
 *   drawer ID               pick the drawer item with that id name (nav_map, nav_ephemeris, ...)
 *   type ID TEXT...         set the text of a field
 *   back                    press back
 *   wait MS                 let that much time pass
 *   location LAT LON [ALT]  give the device a location fix (GPS and network, once a second for 3 s)
 *   sensor TYPE X Y Z       send a sensor reading; TYPE is accel, magnetic, rotation or a number
 *   view URI [MIME]         send a VIEW intent, as the system would, to the activity that takes it
 *   broadcast ACTION CLASS  send a broadcast with that action to that receiver class
 *   widget CLASS            add an app widget of that provider class (the system's update follows)
 * Options: -Dstart.activity=CLASS (default MainDrawerActivity), -Dstart.permissions=deny,
 * -Dstart.playservices=missing
 * (report Google Play services missing; by default they are reported present when Robolectric's
 * shadows-playservices is on the class path).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    private static final String DEFAULT_ACTIVITY = "com.dorrevan.lite.app.MainDrawerActivity";

    private Activity activity;
    private View widgetView;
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
        preparePlayServices();
        prepareDevice();
        String activityClass = System.getProperty("start.activity", DEFAULT_ACTIVITY);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(activityClass);
        activity = Robolectric.buildActivity(cls).setup().get();
        idle(0);
        report("start " + cls.getSimpleName());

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
            case "drawer":
                NavigationView nav = activity.findViewById(id("nav_view"));
                nav.getMenu().performIdentifierAction(id(w[1]), 0);
                break;
            case "type":
                ((TextView) findView(w[1])).setText(String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                break;
            case "back": {
                // As the system does: the back key goes to the top window's views first
                // (an open drawer closes), then to onBackPressed.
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
                List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(intent, 0);
                if (targets.isEmpty()) {
                    System.out.println("no activity takes " + intent);
                    break;
                }
                intent.setClassName(context, targets.get(0).activityInfo.name);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> target = (Class<? extends Activity>) Class.forName(targets.get(0).activityInfo.name);
                activity = Robolectric.buildActivity(target, intent).setup().get();
                break;
            }
            case "broadcast": {
                Intent intent = new Intent(w[1]);
                intent.setComponent(new ComponentName(context, w[2]));
                context.sendBroadcast(intent);
                break;
            }
            case "widget": {
                @SuppressWarnings("unchecked")
                Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) Class.forName(w[1]);
                int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(provider, android.R.layout.simple_list_item_1);
                idle(0);
                widgetView = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId);
                break;
            }
            default:
                System.out.println("unknown step: " + w[0]);
        }
        idle(0);
    }

    /**
     * Lets time pass as on a device: the main looper runs, and the display draws a frame every
     * 16 ms (drawing runs the view animations and settles scrolling, such as a closing drawer).
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        for (long t = 0; t < ms; t += FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
            drawFrame();
        }
        drawFrame();
        shadowOf(Looper.getMainLooper()).idle();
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
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR,
                Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE}) {
            shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
        }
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
            throw new IllegalArgumentException("no id named " + name);
        }
        return id;
    }

    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** Views of the visible windows, top first: shown dialogs, then the activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.getWindow() != null) {
                roots.add(d.getWindow().getDecorView());
            }
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private View findView(String name) {
        int id = id(name);
        for (View root : windows()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        throw new IllegalArgumentException("no visible view named " + name);
    }

    private void report(String step) throws Exception {
        ++stepNumber;
        System.out.println("=== step " + stepNumber + ": " + step);
        List<View> roots = windows();
        if (widgetView != null) {
            roots.add(0, widgetView);
        }
        for (View root : roots) {
            printTexts(root);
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

    private void printTexts(View view) {
        if (!view.isShown()) {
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
                printTexts(group.getChildAt(i));
            }
        }
    }
}
