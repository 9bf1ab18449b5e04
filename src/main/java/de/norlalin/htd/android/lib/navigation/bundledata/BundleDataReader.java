/*
 * Reads typed values from a Bundle that may be null, falling back to a default when the Bundle is
 * null or lacks the key. Every getter checks containsKey first, so no Bundle method is ever called
 * on null.
 */
package de.norlalin.htd.android.lib.navigation.bundledata;

import android.os.Bundle;

import java.io.Serializable;

final class BundleDataReader {

    static boolean containsKey(String key, Bundle bundle) {
        return bundle != null && bundle.containsKey(key);
    }

    /**
     * A missing key or a null Bundle reads as 0.
     */
    static int getInt(String key, Bundle bundle) {
        return getIntOrDefault(key, bundle, 0);
    }

    static int getIntOrDefault(String key, Bundle bundle, int defaultValue) {
        return containsKey(key, bundle)
                ?
                bundle.getInt(key, defaultValue)
                :
                defaultValue;
    }

    /**
     * A missing key reads as an empty string rather than null.
     */
    static String getString(String key, Bundle bundle) {
        return getStringOrDefault(key, bundle, "");
    }

    static String getStringOrDefault(String key, Bundle bundle, String defaultValue) {
        // If the key exists but holds null, Bundle.getString with a default still returns that
        // default.
        return containsKey(key, bundle)
                ?
                bundle.getString(key, defaultValue)
                :
                defaultValue;
    }

    static Serializable getSerializable(String key, Bundle bundle) {
        return containsKey(key, bundle)
                ?
                bundle.getSerializable(key)
                :
                null;
    }

}
