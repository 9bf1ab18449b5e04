/*
 * Builds account web-view and registration URLs from a settable API base, and picks the terms link
 * from an override or the current kvpId. All state is static and shared, so setApiBaseUrl and
 * setOverrideUrl change what every later call returns.
 */
package de.norlalin.htd.android.lib.api;

import android.text.TextUtils;

import de.norlalin.htd.android.lib.util.Counters;

import java.util.Locale;

public final class WebUrls {
    private static String overrideUrl;
    private static String apiBaseUrl = "https://accounts.example/";
    private static String termsUrl = "https://secureapp.operator-one.example/app_abo_agb_wechsel.html";
    private static String tariffUrl = "http://www.operator-two.example/32707.html#55";

    public static String getOrderUrl() {
        // In an English locale this gives the base followed by /api/oauth/web-view/en/order.
        return WebUrls.apiBaseUrl + "/api/oauth/web-view/" + WebUrls.getLanguagePath() + "order";
    }

    public static String getRegisterUrl() {
        return WebUrls.apiBaseUrl + "/api/oauth/user/register";
    }

    public static String getSubscriptionsUrl() {
        return WebUrls.apiBaseUrl + "/api/oauth/web-view/" + WebUrls.getLanguagePath() + "subscriptions";
    }

    public static String getProfileUrl() {
        return WebUrls.apiBaseUrl + "/api/oauth/web-view/" + WebUrls.getLanguagePath() + "profile";
    }

    /**
     * Returns the override URL if set, otherwise the terms URL of the current project.
     */
    public static String getTermsUrl() {
        // An override wins; otherwise kvpId 44 gives the terms page, 57 the tariff page and any
        // other value an empty string.
        return TextUtils.isEmpty(WebUrls.overrideUrl) ? Counters.kvpId == 44 ? WebUrls.termsUrl: Counters.kvpId == 57 ?
                WebUrls.tariffUrl : "" : WebUrls.overrideUrl;
    }

    /**
     * A null or empty override restores the kvpId-based choice in getTermsUrl.
     */
    public static void setOverrideUrl(String aUrl) {
        WebUrls.overrideUrl = aUrl;
    }

    public static void setApiBaseUrl(String aBaseUrl) {
        WebUrls.apiBaseUrl = aBaseUrl;
    }

    private static String getLanguagePath() {
        // Only English maps to en/; every other language, e.g. fr, falls back to de/.
        return Locale.getDefault().getLanguage().equals("en") ? "en/" : "de/";
    }
}
