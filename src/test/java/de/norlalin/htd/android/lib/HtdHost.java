package de.norlalin.htd.android.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import replacement.ReplacementServer;

/** HTDActivity started as another app starts it, with its start-up update run against the replacement server. */
public final class HtdHost {

    private HtdHost() {
    }

    /**
     * Runs the main looper until the requests under way (and those their replies start) have ended
     * and their replies are handled: quiet for 4 looks in a row, as a task just handed to a worker
     * does not count as active yet.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0, quiet = 0; i < 400 && quiet < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(25);
        }
    }

    /**
     * The library keeps its context, preferences, database, tariff and configuration in statics
     * for the life of the app's process; Robolectric gives each test a new application in the same
     * JVM. This drops them, as a new process would, and points the library at this test's application.
     */
    public static void newProcess() throws Exception {
        // requests the last test left running (and the next ones their answers start) end first,
        // else they would answer into this test's statics
        settle();
        // set first: a late reply that asks for the preferences while they are dropped gets this test's
        AppContext.setApplication(RuntimeEnvironment.getApplication());
        String[][] statics = {{"util.EncryptedPreferences", "instances"}, {"database.DbHandler", "instance"},
                {"database.DbHandler", "appContext"}, {"util.KvpConfig2", "instance"}, {"util.KvpConfig2", "context"},
                {"util.NotificationHandler", "instance"}, {"network.EncryptionManager", "instance"},
                {"util.DeviceInfo", "instance"}, {"FragmentFactory", "appContext"}, {"FragmentFactory", "preferenceHelper"},
                {"FragmentFactory", "selection"}, {"config.AppMetaConfig", "metaData"}, {"api.ServerUrls", "baseUrl"},
                {"adapter.LocationTracker", "prefs"}};
        for (String[] s : statics) {
            Field field = Class.forName("de.norlalin.htd.android.lib." + s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map) field.get(null)).clear();
            } else {
                field.set(null, field.getType() == String.class ? "" : null);
            }
        }
        Counters.kvpId = 0;
        Counters.pvId = 0;
        ProcessDataHandler.consumeErrorMessage();
    }

    /** Runs the main looper (network tasks answer on it) until the condition holds, at most 30 s. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent launchIntent(int kvp, int startFunction) {
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), HTDActivity.class);
        ExternalConnector connector = new ExternalConnector();
        connector.setStartFunction(startFunction);
        launch.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
        launch.putExtra("setInitialKvp", kvp);
        return launch;
    }

    /** The splash HTDActivity starts for the intent (not yet run). */
    static SplashActivity splashOf(HTDActivity host) {
        ShadowActivity.IntentForResult splash = shadowOf(host).peekNextStartedActivityForResult();
        return Robolectric.buildActivity(SplashActivity.class, splash.intent).setup().get();
    }

    /** HTDActivity after its start-up update for the region, showing the screen of the start function. */
    static HTDActivity start(int kvp, int startFunction) throws Exception {
        return start(launchIntent(kvp, startFunction));
    }

    /** HTDActivity started with the intent, after its start-up update. */
    public static HTDActivity start(Intent launch) throws Exception {
        ReplacementServer.start();
        HTDActivity host = Robolectric.buildActivity(HTDActivity.class, launch).setup().get();
        SplashActivity splash = splashOf(host);
        idleUntil(splash::isFinishing);
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, shadowOf(splash).getResultCode(), new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** HTDActivity as the system makes it anew from its saved state (after a rotation, or after the process ended). */
    public static HTDActivity recreate(HTDActivity host) {
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(host, saved);
        HTDActivity again = Robolectric.buildActivity(HTDActivity.class, host.getIntent()).setup(saved).get();
        shadowOf(Looper.getMainLooper()).idle();
        return again;
    }

    /**
     * Searches the region list for the text, taps its one hit and waits until that region is active
     * in its colour and the download it started has ended (a working dialog stands until then).
     */
    public static void searchAndPick(HTDActivity host, String text, int kvp, String colour) throws Exception {
        RegionSelectFragment regions = (RegionSelectFragment) screen(host);
        ListView list = regions.getView().findViewById(R.id.main_listview);
        ((EditText) regions.getView().findViewById(R.id.frag_list_edittext)).setText(text);
        regions.getView().findViewById(R.id.btn_suche).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        idleUntil(() -> GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1) == kvp
                && StyleHelper.getButtonColor(host) == Color.parseColor(colour));
        settle();
    }

    /** The device's last known GPS position, with the location permission granted. */
    public static void position(Context context, double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    public static Fragment screen(Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((HTDActivity) host).getSupportFragmentManager().findFragmentById(R.id.main_view_group);
    }

    /** Clicks the row of a menu list (main menu or drawer) whose action is the given MenuBuilder number. */
    static void clickMenuAction(ListView list, int action) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((HashMap) list.getAdapter().getItem(i)).get("action").equals(action)) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + action);
    }
}
