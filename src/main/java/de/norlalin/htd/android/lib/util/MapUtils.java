package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import de.norlalin.htd.android.lib.logpay.settings.model.IdentityDocumentNames;

/**
 * Display names for the server's control-medium keys (KM_*).
 */
public final class MapUtils {

    /** The language of the device, taken when the class loads. */
    public static final String LANGUAGE = Locale.getDefault().getLanguage();

    private MapUtils() {
    }

    /**
     * A copy of the map, in its order, whose values are the app's names for the keys in German,
     * or in English for "en"; a key the app has no name for keeps the server's value.
     */
    public static Map<Object, Object> translate(Map<?, ?> data, String language) {
        Map<Object, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String name = ("de".equals(language) || "en".equals(language))
                    ? IdentityDocumentNames.getDisplayName(String.valueOf(e.getKey()), language) : null;
            result.put(e.getKey(), name != null ? name : e.getValue());
        }
        return result;
    }
}
