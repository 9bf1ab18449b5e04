/*
 * Reads the application's manifest meta-data through the package manager and exposes it as flags
 * and strings through a shared instance. getInstance creates the instance on first use. As long as
 * no Bundle has been loaded, it also calls loadMetaData, which gets the Bundle from readMetaData
 * and copies each key into static fields. The getters only return those fields, so every instance
 * sees the same values. Keys starting with dontShow are negated into visibility flags, so an
 * absent key means the item is shown once meta-data was read; if it could not be read, every flag
 * stays false and every string null.
 */
package de.norlalin.htd.android.lib.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import de.norlalin.htd.android.lib.util.AppLog;

public final class AppMetaConfig {
	
	/**
	 * All values are static and keep Java defaults (false, null) until a Bundle has been read
	 * successfully.
	 */
	private static boolean vbaVisible;
	private static boolean psaVisible;
	private static boolean hsmVisible;
	private static boolean stmVisible;
	private static boolean lnpVisible;
	private static boolean datenLoeschenVisible;
	private static boolean preferencesVisible;
	private static boolean maxUmstiegeVisible;
	private static boolean regionswahlVisible;
	private static boolean showTopseller;
	private static boolean showDialogTextBeforeBuyFromInfo;
	private static boolean showHsmLiveButton;
	private static boolean mobilEinschraenkungenVisible;
	private static boolean assignToken;
	private static boolean downloadStyling;
	
	private static String propertyId;
	private static String targetUrl;
	private static String finishButtonIntentPackage;
	private static String finishButtonIntentClass;
	private static String tmsv;
	private static String mainMenuOrder;
	private static String drawerMenuOrder;
	private static String fingerprintUse;
	
    /**
     * Stays null while reading fails, so the next getInstance call tries again.
     */
    private static Bundle metaData;
    
    private static AppMetaConfig instance;

	public static AppMetaConfig getInstance(final Context context) {
		if (instance == null) {
			instance = new AppMetaConfig();
		}
    
    	// This is checked separately from instance, so a call with a null Context, which yields no
    	// Bundle, does not stop a later call with a valid Context from loading the values.
    	if (metaData == null) {
    		loadMetaData(context);
    	}
		
		return instance;
	}
	
	private static void loadMetaData(final Context context) {
    	
    	metaData = readMetaData(context);
        
        if (metaData != null) {
            // Bundle.getBoolean returns false for a missing key, so with no dontShowVBA entry this
            // flag becomes true; with dontShowVBA set to true it becomes false.
            vbaVisible = !metaData.getBoolean("dontShowVBA");
            psaVisible = !metaData.getBoolean("dontShowPSA");
            hsmVisible = !metaData.getBoolean("dontShowHSM");
            stmVisible = !metaData.getBoolean("dontShowStM");
            lnpVisible = !metaData.getBoolean("dontShowLNP");
            datenLoeschenVisible = !metaData.getBoolean("dontShowDatenLoeschen");
            preferencesVisible = !metaData.getBoolean("dontShowPreferences");
            maxUmstiegeVisible = !metaData.getBoolean("dontShowMaxUmstiege");
            regionswahlVisible = !metaData.getBoolean("dontShowRegionswahl");
            // Unlike the dontShow keys, these are read as they are, so a missing key leaves the
            // feature off.
            showTopseller = metaData.getBoolean("showTopseller", false);
            showDialogTextBeforeBuyFromInfo = metaData.getBoolean("showDialogTextBeforeBuyFromInfo");
            showHsmLiveButton = metaData.getBoolean("showHsmLiveButton");
            mobilEinschraenkungenVisible = !metaData.getBoolean("dontShowMobilEinschraenkungen");
            assignToken = metaData.getBoolean("assignToken");
            downloadStyling = metaData.getBoolean("downloadStyling");
            // getString returns null for any key that is missing from the manifest.
            propertyId = metaData.getString("propertyId");
            targetUrl = metaData.getString("targetUrl");
            finishButtonIntentPackage = metaData.getString("finishButtonIntentPackage");
            finishButtonIntentClass = metaData.getString("finishButtonIntentClass");
            tmsv = metaData.getString("tmsv");
            mainMenuOrder = metaData.getString("mainMenuOrder");
            drawerMenuOrder = metaData.getString("drawerMenuOrder");
            // This key is read under a qualified name, unlike the plain keys above.
            fingerprintUse = metaData.getString("de.norlalin.FingerprintUse");
        }
    }
    
    private static Bundle readMetaData(final Context context) {
    	Bundle result = null;
    	
    	// With a null Context nothing is read and null is returned, leaving metaData unset.
    	if (context != null) {
    		try {
    			final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    			// Can be null when the manifest declares no meta-data; loadMetaData then skips
    			// every assignment.
    			result = appInfo.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                // The error is logged and swallowed; the caller gets a null Bundle instead of an
                // exception.
                AppLog.error(AppMetaConfig.class.getName(), "Application with the given package name cannot be found on the system");
                e.printStackTrace();
            }
    	}
    	
    	return result;
    }

	public boolean isVbaVisible() {
		return vbaVisible;
	}

	public boolean isPsaVisible() {
		return psaVisible;
	}

	public boolean isHsmVisible() {
		return hsmVisible;
	}

	public boolean isStmVisible() {
		return stmVisible;
	}

	public boolean isLnpVisible() {
		return lnpVisible;
	}

	public boolean isDatenLoeschenVisible() {
		return datenLoeschenVisible;
	}

	public boolean isPreferencesVisible() {
		return preferencesVisible;
	}

	public boolean isMaxUmstiegeVisible() {
		return maxUmstiegeVisible;
	}

	public boolean isRegionswahlVisible() {
		return regionswahlVisible;
	}

	public boolean isShowTopseller() {
		return showTopseller;
	}

	public boolean isShowDialogTextBeforeBuyFromInfo() {
		return showDialogTextBeforeBuyFromInfo;
	}

	public boolean isShowHsmLiveButton() {
		return showHsmLiveButton;
	}

	public boolean isMobilEinschraenkungenVisible() {
		return mobilEinschraenkungenVisible;
	}

	public boolean isAssignToken() {
		return assignToken;
	}

	public boolean isDownloadStyling() {
		return downloadStyling;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public String getFinishButtonIntentPackage() {
		return finishButtonIntentPackage;
	}

	public String getFinishButtonIntentClass() {
		return finishButtonIntentClass;
	}

	public String getTmsv() {
		return tmsv;
	}

	public String getMainMenuOrder() {
		return mainMenuOrder;
	}

	public String getDrawerMenuOrder() {
		return drawerMenuOrder;
	}

	public String getFingerprintUse() {
		return fingerprintUse;
	}
}
