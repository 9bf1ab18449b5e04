/*
 * Static helpers around one preference store, which getPrefs obtains from EncryptedPreferences
 * under the name "HTD", plus small string and number utilities. Most settings are single keys with
 * fixed defaults. logout resets database credentials and clears several keys in one commit, then
 * resets notifications, process state, encryption credentials and push topics. The sversion check
 * compares a digest of a candidate with the stored SVERSION_CODE, and getVersionCallback wraps
 * that check in a StringFilter.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import de.norlalin.htd.android.lib.callback.StringFilter;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.analytics.AnalyticsManager;
import de.norlalin.htd.android.lib.messages.PushManager;
import de.norlalin.htd.android.lib.network.EncryptionManager;
import de.norlalin.sys4.lib.Md5Digest;

public class GlobalSettings {

    public final static String[] TICKET_FIELD_NAMES = {
            "ts", "area", "time", "users", "comf", "qual",
            "vfd", // Valid for day
            "from", "to",
            "zone",
            "ident",
            "route"};


    public static int defaultCountB = 10;
    public static int defaultCountC = 10;
    public static int defaultCountD = 10;
    public static int defaultCountE = 10;

    /**
     * @return the aktivKvp
     */
    public static int getActiveKvp() {
        // Returns -1 when nothing has been stored.
        return getPrefs().getInt("ACTIVE_KVP", -1);
    }

    /**
     * @param context the context
     * @param aktKvp  the aktivKvp to set
     */
    public static void setActiveKvp(Context context, int aktKvp) {

        AppLog.error("EjcGlobal", "setAktivKvp: " + aktKvp);

        SharedPreferences.Editor ed = getPrefs().edit();

        try {
            ed.putInt("ACTIVE_KVP", aktKvp);
            // The catch covers only a NumberFormatException from the version lookup; ACTIVE_KVP
            // was already put, so it is still committed without a version.
            ed.putString("ACTIVE_TM_VERSION", KvpConfig2.getInstance(context).getKvpVersion());
        } catch (NumberFormatException nfe) {
            AppLog.error("EjcGlobal", "NumberFormatException in storeTarif");
        }

        ed.commit();
    }

    /**
     * Prefixes the string with its length padded to two digits, so "abc" becomes "03abc". A length
     * of 123 gives a three-digit prefix and is not truncated.
     */
    public static String toLengthPrefixed(String string) {
        int len = string.length();
        return zeroPad(len, 2) + string;
    }

    private static String zeroPad(int value, int digits) {
        String ret = Integer.toString(value);
        while (ret.length() < digits)
            ret = "0" + ret;
        return ret;
    }

    /**
     * Floor of the base-2 logarithm by repeated halving: 10 becomes 5, 2, 1, giving 3. Zero or
     * negative input is logged and returns 0.
     */
    public static int log2(long value) {
        int exponent = 0;
        if (value > 0) {
            while (value != 1) {
                value /= 2;
                exponent++;
            }
        } else {
            AppLog.error("EjcGlobal", "getLog2 mit ungültigem 'value' aufgerufen!");
        }
        return exponent;
    }

    public static String zeroPadInt(int value, int len) {
        return padLeft(Integer.toString(value), len);
    }

    /**
     * Pads with '0' up to len characters; longer values come back unchanged.
     */
    public static String padLeft(String value, int len) {
        while (value.length() < len)
            value = "0" + value;
        return value;
    }

    /**
     * Doubles res until its single bit is also set in value, so the result is the index of the
     * lowest set bit. For 12 (binary 1100), res goes 1, 2, 4 and log2(4) gives 2; for 8 it gives
     * 3. Values below 1 return 0.
     */
    public static int log2Ceil(long value) {
        if (value >= 1) {
            long res = 1;
            while ((res & value) != res) {
                res *= 2;
            }
            return log2(res);
        } else {
            return 0;
        }
    }

    /**
     * Content and attribute values are inserted exactly as given. Attributes are written only when
     * both arrays are non-null and of equal length; otherwise all of them are left out.
     */
    public static String buildElement(String tag, String content, String[] attrKeys,
                                         String[] attrValues) {
        String ret = "<" + tag;

        if (attrKeys != null && attrValues != null && attrKeys.length == attrValues.length)
            for (int i = 0; i < attrKeys.length; i++)
                ret += " " + attrKeys[i] + "=\"" + attrValues[i] + "\"";

        ret += ">";

        if (content != null)
            ret += content;

        ret += "</" + tag + ">";

        return ret;
    }

    /**
     * Accepts whatever Integer.parseInt accepts, so "-5" counts as numeric, while "3.0", "",
     * values outside int range and null do not.
     */
    public static boolean isNumeric(String string) {
        try {

            Integer.parseInt(string);
            return true;

        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Splits the stored dotted version over a default of 1.0.0, and parts that fail to parse keep
     * their default. "2.x" gives 2.0.0, and an empty setting gives 1.0.0. The stored value must
     * have at most three parts, since a fourth would index past the array.
     */
    public static int[] getTariffVersion(Context context) {
        String string = getPrefs().getString("TARIF_STRUKTUR_VERSION", "");
        String[] versions = string.split("\\.");

        int[] ver = new int[3];
        ver[0] = 1;
        ver[1] = 0;
        ver[2] = 0;

        for (int i = 0; i < versions.length; i++)
            try {
                ver[i] = Integer.parseInt(versions[i]);
            } catch (NumberFormatException nfe) {
                AppLog.error("EjcGlobal", "Illegal TARIF_STRUKTUR_VERSION TARIF_STRUKTUR_VERSION");
            }

        return ver;
    }


    public static boolean[] getBooleanArray(Context context, String tag,
                                            String defaultVal) {
        // Boolean.parseBoolean never throws, so any token other than "true" in any letter case
        // becomes false: "true, no,TRUE" gives true, false, true.
        String flagString = getPrefs().getString(tag, defaultVal);

        String[] tmp = flagString.split(",");

        boolean[] retVal = new boolean[tmp.length];

        for (int i = 0; i < retVal.length; i++) {
            try {
                retVal[i] = Boolean.parseBoolean(tmp[i].trim());
            } catch (Exception e) {
                retVal[i] = true;
            }
        }

        return retVal;
    }

    /**
     * VBA Layout as default to use
     */
    public static boolean isDefaultVbaLayout(FragmentActivity context) {
        try {
            // If the key holds a non-int value, getInt throws, the key is overwritten with 1 and
            // true is returned.
            int check = getPrefs().getInt("_DEFAULT_VBA_LAYOUT", 1);
            return check == 1;
        } catch (Exception e) {
            SharedPreferences.Editor ed = getPrefs().edit();
            ed.putInt("_DEFAULT_VBA_LAYOUT", 1);
            ed.commit();
            return true;
        }

    }

    /**
     * Every helper here goes through this call, so AppContext must supply a context before any
     * setting is read or written.
     */
    public static SharedPreferences getPrefs() {
        return EncryptedPreferences.getInstance(AppContext.getContext(), "HTD",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the name's position in this local list; both "ts" and any unknown name give 0.
     */
    public static int indexOfTicketField(String fieldName) {
        String[] fieldStrings = {"ts", "area", "time", "user", "comf", "qual",
                "vfd", "von", "nach", "in", "ident", "route"};
        for (int i = 0; i < fieldStrings.length; i++) {
            if (fieldName.compareTo(fieldStrings[i]) == 0)
                return i;
        }
        return 0;
    }

    public static void setTurnOffRequestsEncoding(
            boolean turnOffRequestsEncoding) {
        // apply writes asynchronously, whereas setActiveKvp and logout use commit, which writes
        // before returning.
        getPrefs().edit().putBoolean("TURN_OFF_REQUESTS_ENCODING", turnOffRequestsEncoding).apply();
    }

    public static boolean isTurnOffRequestsEncoding() {
        return getPrefs().getBoolean("TURN_OFF_REQUESTS_ENCODING", false);
    }


    public static void storePin(String pin) {
        pinEditor(pin).apply();
    }

    private static SharedPreferences.Editor pinEditor(String pin) {
        return getPrefs().edit().putString("STORED_PIN", pin);
    }

    public static String getSversionCode() {
        return getPrefs().getString("SVERSION_CODE", "");
    }

    /**
     * Checks whether a sversion attribute should be accepted.
     *
     * @param sversion the version attribute to check
     * @return {@code true} if it's okay to use this attribute, {@code false} otherwise
     */
    public static boolean isSversionValid(String sversion) {
        // Null or empty candidates are rejected before any digest is computed.
        return !StringUtils.isNullOrEmpty(sversion)
                && new Md5Digest(sversion).getHash().equals(getSversionCode());
    }

    public static StringFilter getVersionCallback() {
        return new ServerVersionChecker();
    }

    /**
     * Without an application context nothing is cleared. The preference keys are committed
     * synchronously before the in-memory managers are reset.
     */
    public static void logout() {

        Context context = AppContext.getContext();
        if (context == null)
            return;

        DbHandler.getInstance(context).resetCredentials();

        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putString("REG_MOB", "");
        ed.putString("STORED_PIN", "");
        ed.putString("SVERSION_CODE", "");
        ed.putInt("NOTI_NUM_ACTIVE_TICKETS", 0);
        ed.remove("LOGPAY_REGISTERED");

        ed.commit();



        NotificationHandler.getInstance(AppContext.getContext()).cancelAll();

        ProcessDataHandler.setLogpayState(LogPayStatus.UNKNOWN);
        ProcessDataHandler.reset();
        EncryptionManager.getInstance().clearCredentials();

        AnalyticsManager.getInstance().trackEvent( "logout" );

        PushManager.getInstance().unsubscribeTopics();
    }

    public static void setLocalBrightness(float brightness) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putFloat("_LOCAL_BRIGHTNESS_", brightness);
        ed.apply();
    }

    public static float getLocalBrightness(float default_value) {
        return getPrefs().getFloat("_LOCAL_BRIGHTNESS_", default_value);
    }

    public static void enableFlag(String property) {
        SharedPreferences.Editor ed = getPrefs().edit();
        ed.putBoolean(property, true);
        ed.apply();
    }

    public static boolean isFlagSet(String property) {
        return getPrefs().getBoolean(property, false);
    }

    public static void clearFlag(String property) {
        getPrefs().edit().putBoolean(property, false).apply();
    }

    public static String getSessionToken(Context context) {

        String sessionToken = null;
        // The text is read only when the meta config enables the dialog. An empty text is turned
        // into null, so callers see null whether the option is off or the text is empty.
        if (AppMetaConfig.getInstance(context).isShowDialogTextBeforeBuyFromInfo()) {
            sessionToken = KvpConfig2.getInstance(context).getTextBeforeBuyFromInfo();

            if (StringUtils.isNullOrEmpty(sessionToken) || StringUtils.isNullOrEmpty(sessionToken)) {
                sessionToken = null;
            }
        }

        return sessionToken;
    }


    public static void setFingerprintEnabled(boolean state) {
        SharedPreferences.Editor ed = getPrefs().edit();
        // Both fingerprint accessors must use this exact key string, or stored values are no
        // longer found.
        ed.putBoolean("USE_FINGERPTINT", state);
        ed.apply();
    }

    public static boolean isFingerprintEnabled() {
        return getPrefs().getBoolean("USE_FINGERPTINT", false);
    }

    /**
     * True for packages under de.norlalin except the test packages, or when a fingerprint setting
     * is configured.
     */
    public static boolean isDeHanseApp( Context context ) {
        return startsWithDeNorlalin(context) || hasConfigValue(context);
    }

    private static boolean startsWithDeNorlalin(Context context) {
        // The test exclusion is a prefix match, so it also excludes longer package names such as
        // "de.norlalin.testing".
        return context.getPackageName().startsWith( "de.norlalin" ) && !context.getPackageName().startsWith( "de.norlalin.test" );
    }

    private static boolean hasConfigValue(Context context) {
        return !TextUtils.isEmpty( AppMetaConfig.getInstance(context).getFingerprintUse() );
    }

}
