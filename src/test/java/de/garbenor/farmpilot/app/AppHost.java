package de.garbenor.farmpilot.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.garbenor.farmpilot.server.LocalTls;
import de.garbenor.farmpilot.server.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for a run of the app: the replacement server on 127.0.0.1 (HTTPS, as the
 * app asks for), the runtime permissions the app asks for granted (as a user allows them), the
 * device's id, the memory class of the heap, the server URL setting pointing at it, the launcher
 * activity started through the manifest's launcher intent, the services the app starts, the
 * connectivity broadcast and the main looper.
 */
public class AppHost {

    private static ReplacementServer server;

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<? extends Activity> activity;

    public static synchronized ReplacementServer server() throws Exception {
        if (server == null) {
            Path store = LocalTls.keyStore(Paths.get("target", "tls"));
            System.setProperty("javax.net.ssl.trustStore", store.toAbsolutePath().toString());
            System.setProperty("javax.net.ssl.trustStorePassword", LocalTls.PASSWORD);
            server = new ReplacementServer(Paths.get("stubs", "server", "data"))
                    .start(0, LocalTls.serverContext(store));
        }
        return server;
    }

    public AppHost() throws Exception {
        org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
        // The user allows what the app asks for (location, storage, camera, SMS).
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.SEND_SMS);
        // The device's own id (ANDROID_ID), which a device always has.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "3f2a9c6e1b7d4e05");
        // As on a device, the memory class is the heap the app's runtime may grow to.
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryClass((int) (Runtime.getRuntime().maxMemory() / 1024 / 1024));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_android_deployment_target_override", server().getHostAndPort())
                .putLong("pref_key_last_app_update_check", System.currentTimeMillis())
                .commit();
    }

    /** Intervals of two seconds, offline and from the server, so that positions and machine values go out soon. */
    public AppHost shortIntervals() throws Exception {
        server().getState().remoteSettings.addProperty("updateIntervalSeconds", 2);
        server().getState().remoteSettings.addProperty("recordingIntervalSeconds", 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pref_logging_offline_position_recording_intervall", 2).commit();
        return this;
    }

    /** Feeds one GPS fix, taken now, through Android's location manager, as the device would. */
    public void gps(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(4f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @SuppressWarnings("unchecked")
    public AppHost start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(cls, launch).setup();
        runServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return this;
    }

    /** Creates and starts each service the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            if (component == null) continue;
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Runs the main looper and the app's clock (so that its alarms and delayed work come due),
     * letting background threads work, until done or the real time is up.
     */
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            runServices();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /**
     * Runs until done, sending the ping broadcast that the app's ping alarm would send (the alarm,
     * set from the uninstrumented Calendar clock, does not come due in a run): again each time the
     * server has answered one, or three seconds on (the app drops a ping while its queue waits on
     * other work), while the app merges no update (a ping met then ignores its notice).
     */
    public boolean pingUntil(BooleanSupplier done, long millis) throws Exception {
        java.util.List<String> commands = server().commands;
        int[] answered = {-1};
        long[] sent = {0};
        return runUntil(() -> {
            int pings;
            synchronized (commands) {
                pings = java.util.Collections.frequency(commands, "PingApp");
            }
            if ((pings != answered[0] || System.currentTimeMillis() - sent[0] > 3000)
                    && !AppStatus.getInstance().isUnprocessedIncrementalUpdate()) {
                answered[0] = pings;
                sent[0] = System.currentTimeMillis();
                app.sendBroadcast(new Intent("farmpilot.ping"));
            }
            return done.getAsBoolean();
        }, millis);
    }

    /** A private field of the replacement server's command handler (what the server stored). */
    @SuppressWarnings("unchecked")
    public static <T> T serverField(String name) throws Exception {
        java.lang.reflect.Field more = server().getClass().getDeclaredField("more");
        more.setAccessible(true);
        Object handler = more.get(server());
        java.lang.reflect.Field field = handler.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(handler);
    }

    public Activity activity() {
        return activity.get();
    }

    /** Re-creates the activity, as the system does when the screen turns. */
    public void recreate() {
        activity.recreate();
    }

    /** Logs in through the login dialog that a new user is shown; true once connected. */
    public boolean login(String user, String password) throws Exception {
        if (!runUntil(() -> fragment("LoginFragment") != null, 15000)) return false;
        android.view.View view = fragment("LoginFragment").getView();
        ((android.widget.EditText) view.findViewById(R.id.textUsername)).setText(user);
        ((android.widget.EditText) view.findViewById(R.id.textPassword)).setText(password);
        view.findViewById(R.id.loginFragment_buttonSaveName).performClick();
        ReplacementServer server = server();
        return runUntil(() -> AppStatus.getInstance().getTerminalGuid() != null && server.commands.contains("Connect"), 60000);
    }

    /**
     * Waits for the notice that new task data was loaded (it comes once the task set's additions
     * are in) and closes it with OK if it still shows, as the user does; false if none came.
     */
    public boolean closeTaskDataNotice(long millis) throws Exception {
        String[] texts = {app.getString(R.string.alertNewTaskDataLoaded), app.getString(R.string.alertNewTaskDataLoadedWithoutExtras)};
        android.app.Dialog[] notice = new android.app.Dialog[1];
        if (!runUntil(() -> {
            for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
                android.view.View root = dialog.getWindow().getDecorView();
                if (withText(root, texts[0]) != null || withText(root, texts[1]) != null) notice[0] = dialog;
            }
            return notice[0] != null;
        }, millis)) return false;
        if (notice[0].isShowing()) {
            withText(notice[0].getWindow().getDecorView(), app.getString(R.string.alertOk)).performClick();
        }
        return runUntil(() -> !notice[0].isShowing(), 2000);
    }

    /** The first view under root that shows the text, or null. */
    public static android.view.View withText(android.view.View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = withText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The fragment shown under the tag, or null. */
    public androidx.fragment.app.Fragment fragment(String tag) {
        return ((androidx.fragment.app.FragmentActivity) activity()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Saves a PNG of the activity's window (native graphics) and returns its file. */
    public java.io.File screenshot(String name) throws Exception {
        android.view.View root = activity().getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        java.io.File file = new java.io.File("target", name).getAbsoluteFile();
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
