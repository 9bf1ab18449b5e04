/*
 * Builds one shared instance on first use. That instance reads or creates the stored device id and
 * reads the package's version name, version code and label once. Later getters return these cached
 * values, while device name, OS version and structure version are read again on each call.
 * clearData wipes the stored id and drops the instance, so the next getInstance makes a new random
 * id.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import de.norlalin.htd.android.lib.config.AppMetaConfig;

import java.util.UUID;

/**
 * The device and app data every dataportal request carries. The device id is made once per
 * installation and kept until the user deletes the app's data.
 */
public final class DeviceInfo {

    private static final String PREFS = "HTD_DEVICE";
    private static final String KEY_ID = "deviceId";
    /**
     * Kept for the life of the process; it is replaced only after clearData.
     */
    private static DeviceInfo instance;

    private final String deviceId;
    private final String versionName;
    private final int versionCode;
    private final String appName;
    /**
     * Usually the application context (see getInstance); kept so getStructureVersion can reach the
     * meta config later.
     */
    private final Context appContext;

    private DeviceInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        // On first run, or after clearData, a random UUID becomes the id. commit writes it
        // synchronously, so it is stored before the constructor returns.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        deviceId = id;
        appContext = context;

        String name = "";
        int code = 0;
        // If the package lookup fails, the error is logged, the version name stays empty and the
        // version code stays 0, for example "(0)" in the version text.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            name = info.versionName != null ? info.versionName : "";
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.error("DeviceInfo", "package info: " + e.getMessage());
        }
        versionName = name;
        versionCode = code;
        ApplicationInfo appInfo = context.getApplicationInfo();
        appName = String.valueOf(context.getPackageManager().getApplicationLabel(appInfo));
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            // Uses the application context when there is one, so the cached instance does not keep
            // an activity. A context passed in later calls is ignored.
            instance = new DeviceInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Forgets the device id; the next request gets a new one. */
    public static synchronized void clearData(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        // Dropping the instance is needed because the old instance would otherwise keep returning
        // the cached old id.
        instance = null;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** The id the control code of a ticket is bound to. */
    public String getSerialNumber() {
        // The same value as getDeviceId, so clearData also changes the id a ticket is bound to.
        return deviceId;
    }

    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceType() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        return versionName;
    }

    /** The version of the app that carries the library: its version code. */
    public String getExternalVersion() {
        // A version code of 42 gives "42".
        return String.valueOf(versionCode);
    }

    public String getAppName() {
        return appName;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public int getBuildNumber() {
        return versionCode;
    }

    /** "versionName (versionCode)", shown on the splash screen. */
    public String getVersionText() {
        // Version name "2.3" with code 57 gives "2.3 (57)".
        return versionName + " (" + versionCode + ")";
    }

    /** The tariff structure version the app is built for (meta tmsv). */
    public String getStructureVersion() {
        // Not cached here; looked up through the meta config on each call.
        return AppMetaConfig.getInstance(appContext).getTmsv();
    }
}
