/*
 * Helpers that read a string, long or int from a JSON object and return a caller-supplied default
 * instead of throwing. The nested variants look in jsonObject[tag][valueName], and the "2"
 * variants look in jsonObject[valueName]. Any JSONException, such as a missing key, missing tag or
 * a value that cannot be converted, is passed to AppLog.debug and the default is kept.
 */
package de.norlalin.htd.android.lib.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * For {"a":{"b":"x"}}, passing tag "a" and valueName "b" returns "x". If "a" or "b" is
     * missing, the method returns defaultVal.
     */
    public static String getNestedString(JSONObject jsonObject, String tag, String valueName, String defaultVal) {

        String out = defaultVal;
        try {
            out = jsonObject.getJSONObject(tag).getString(valueName);
            // A value whose text is exactly "null" is treated as absent and replaced by the
            // default, so callers never receive that literal string.
            if (out.compareTo("null") == 0) {
                out = defaultVal;
            }

        } catch (JSONException e) {
            AppLog.debug(JsonUtil.class.getName(), "valueName: " + valueName + " - " + e.getMessage());
        }

        return out;
    }

    /**
     * Starts from defaultVal and overwrites it only when both the nested object and the value can
     * be read as a long.
     */
    public static long getNestedLong(JSONObject jsonObject, String tag, String valueName, long defaultVal) {
        long out = defaultVal;
        try {
            out = jsonObject.getJSONObject(tag).getLong(valueName);
        } catch (JSONException e) {
            AppLog.debug(JsonUtil.class.getName(), "valueName: " + valueName + " - " + e.getMessage());
        }

        return out;
    }

    /**
     * Same lookup as getNestedLong, but the value is read with getInt.
     */
    public static int getNestedInt(JSONObject jsonObject, String tag, String valueName, int defaultVal) {
        int out = defaultVal;
        try {
            out = jsonObject.getJSONObject(tag).getInt(valueName);
        } catch (JSONException e) {
            AppLog.debug(JsonUtil.class.getName(), "valueName: " + valueName + " - " + e.getMessage());
        }

        return out;
    }

    /**
     * Flat version of getNestedString: it reads valueName directly from jsonObject, and the text
     * "null" again falls back to defaultVal.
     */
    public static String getString2(JSONObject jsonObject, String valueName, String defaultVal) {

        String out = defaultVal;
        try {
            out = jsonObject.getString(valueName);
            if (out.compareTo("null") == 0) {
                out = defaultVal;
            }

        } catch (JSONException e) {
            AppLog.debug(JsonUtil.class.getName(), "valueName: " + valueName + " - " + e.getMessage());
        }

        return out;
    }

    /**
     * Returns defaultVal unless jsonObject[valueName] can be read as a long.
     */
    public static long getLong2(JSONObject jsonObject, String valueName, long defaultVal) {
        long out = defaultVal;
        try {
            out = jsonObject.getLong(valueName);
        } catch (JSONException e) {
            AppLog.debug(JsonUtil.class.getName(), "valueName: " + valueName + " - " + e.getMessage());
        }

        return out;
    }

    /**
     * Returns defaultVal unless jsonObject[valueName] can be read as an int.
     */
    public static int getInt2(JSONObject jsonObject, String valueName, int defaultVal) {
        int out = defaultVal;
        try {
            out = jsonObject.getInt(valueName);
        } catch (JSONException e) {
            AppLog.debug(JsonUtil.class.getName(), "valueName: " + valueName + " - " + e.getMessage());
        }

        return out;
    }
}
