/*
 * Resolves the support URL by falling back in order: first the REFTYPE_SUPPORT reference from
 * KvpConfig2, then the entry for the current kvpId in the support_links.properties asset, then
 * kontakt.html under the localized help base. A null or empty result at any step moves on to the
 * next.
 */
package de.norlalin.htd.android.lib.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.KvpConfig2;

import java.io.IOException;
import java.util.Properties;

public final class SupportLinks {

    public static String getSupportUrl() {
        String url = SupportLinks.getSavedSupportUrl();
        if (TextUtils.isEmpty(url)) {
            url = SupportLinks.getPropertiesSupportUrl();
            if (TextUtils.isEmpty(url)) {
                url = SupportLinks.getDefaultSupportUrl();
            }
        }
        return url;
    }

    private static String getSavedSupportUrl() {
        KvpConfig2 kvpConfig = KvpConfig2.getInstance(AppContext.getContext());
        return kvpConfig.getReferenceUrl("REFTYPE_SUPPORT");
    }

    private static String getPropertiesSupportUrl() {
        Properties properties = new Properties();
        try {
            // If the asset cannot be opened, the stack trace is printed and the empty Properties
            // yields null, which falls through to the default.
            properties.load(AppContext.getContext().getAssets().open("support_links.properties"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Keyed by kvpId as a decimal string.
        return (String) properties.get(String.valueOf(Counters.kvpId));
    }

    @NonNull
    private static String getDefaultSupportUrl() {
        return HelpLinks.getLocalizedBaseUrl() + "kontakt.html";
    }
}
