package de.norlalin.htd.android.lib.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.annotation.NonNull;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.ipsi.IpsiChecker;

import java.util.Arrays;
import java.util.List;

/**
 * Provides the server URLs used by the app, based on the configured or stored server.
 */
public final class ServerUrls {

    /**
     * Empty means not resolved yet; resolveBaseUrl fills it on first use.
     */
    private static String baseUrl = "";
    private static List serverUrls;

    public static String getDataPortalUrl() {
        return ServerUrls.getPortalsUrl() + "/dataportal";
    }

    public static String getEntitlementUrl() {
        return ServerUrls.getPortalsUrl() + "/entitlement";
    }

    /**
     * The web page for registering new users.
     *
     * @return the registration URL of the active KVP, rebased onto the current server.
     */
    public static String getRegistrationUrl() {
        Context context = AppContext.getContext();
        SharedPreferences prefs = GlobalSettings.getPrefs();

        int kvpID = prefs.getInt("ACTIVE_KVP", 0);
        KvpRecord tariff = DbHandler.getInstance(context).getTarif(kvpID);
        // Fallback when no tariff or tariff base URL is stored for the active KVP.
        String url = "https://www.tickets.example/";
        if (tariff != null) {
            if (tariff.getBaseUrl() != null)
                url = tariff.getBaseUrl();
        }

        // The ipsi resource URL overrides any tariff URL.
        if (IpsiChecker.isIpsi(context)) {
            url = context.getString(R.string.registration_url_ipsi);
        }

        Uri uri = Uri.parse(url);
        String baseUrlStr = ServerUrls.toBaseUrl(uri);

        // Swaps only the scheme and host for the current server, keeping the path of the
        // registration URL.
        if (!ServerUrls.resolveBaseUrl().equals(baseUrlStr)) {
            url = url.replace(baseUrlStr, ServerUrls.resolveBaseUrl());
        }

        return url;
    }

    /**
     * Resolves once per process and caches the result in baseUrl.
     */
    private static String resolveBaseUrl() {
        if (StringUtils.isEmpty(ServerUrls.baseUrl)) {
           String url = ServerUrls.getConfiguredUrl();
           if (url == null)
               url = "https://www.tickets.example";
           // On test hosts a server chosen and stored earlier wins over the configuration;
           // otherwise the configured URL overwrites the stored one.
           if (ServerUrls.hasDevHost(url) || ServerUrls.hasBetaHost(url))
               //Test server: prefer the server URL stored in SharedPreferences.
               ServerUrls.loadBaseUrl(url);
           else
               //Save server URL provided by configuration.
               ServerUrls.saveBaseUrl(url);
        }
        return ServerUrls.baseUrl;
    }

    private static String getPortalsUrl() {
        return ServerUrls.resolveBaseUrl() + "/portals";
    }

    /**
     * Appends the given server URLs to the stored server list.
     */
    public static void saveServerUrls(String... urls) {

        // Appends to any stored list; entries are joined with ";" so a stored empty list yields a
        // leading empty entry.
        String list = ServerUrls.readPref("serverUrlList");
        for (String s : urls) {
            // Semicolons are the list separator, so they are replaced inside URLs.
            s = s.replace(";", ":");
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://" + s;
            list = new StringBuilder(list).append(";").append(s).toString();
        }

        // commit writes synchronously, so the list is stored before returning.
        GlobalSettings.getPrefs().edit().putString("serverUrlList", list).commit();
    }

    /**
     * Get the stored list of servers, storing a default list if none exists yet.
     *
     * @return returns the entire list
     */
    public static List getServerUrls() {

        String list = ServerUrls.readPref("serverUrlList");

        // Splitting a list saved from empty keeps its leading empty string as the first entry.
        if (!list.equals("")) {
            serverUrls = Arrays.asList(list.split(";"));
        } else {
            String[] listArray = {
                    "https://beta.tickets.example",
                    "https://test.tickets.example",
                    "https://dev.tickets.example",
                    "https://vendor-dev.example"};
            serverUrls = Arrays.asList(listArray);
            // The defaults are stored so the next call reads them back from preferences.
            ServerUrls.saveServerUrls(listArray);
        }

        return serverUrls;
    }

    private static String readPref(String key) {
        return GlobalSettings.getPrefs().getString(key, "");
    }

    /**
     * Uses the server URL stored in preferences; if none is stored, stores the scheme and host of the given URL.
     */
    public static void loadBaseUrl(String url) {
        // Only the scheme and host are stored when nothing is stored yet.
        if (StringUtils.isEmpty(ServerUrls.readPref("serverUrl")))
            ServerUrls.saveBaseUrl(ServerUrls.toBaseUrl(Uri.parse(url)));
        else
            ServerUrls.baseUrl = ServerUrls.readPref("serverUrl");
    }

    public static void saveBaseUrl(String url) {
        // Preference is written before the cached value so both match after return.
        GlobalSettings.getPrefs().edit().putString("serverUrl", url).commit();
        ServerUrls.baseUrl = url;
    }

    /**
     * Check if used server is a beta host.
     *
     * @return true if beta server
     */
    public static boolean isBeta() { return ServerUrls.hasBetaHost(resolveBaseUrl()); }

    /**
     * Check if used server is a dev host.
     *
     * @return true if dev server
     */
    public static boolean isDev() { return ServerUrls.hasDevHost(resolveBaseUrl()); }

    /**
     * Tests whether the configured server is a test system rather than production.
     *
     * @return true, if the configured server is a beta or dev host
     */
    public static boolean isTestServer() {
        // Reads the configuration, not the resolved server, so a server chosen on a test build
        // does not change the result.
        String url = ServerUrls.getConfiguredUrl();
        return ServerUrls.hasBetaHost(url) || ServerUrls.hasDevHost(url);
    }

    private static boolean hasBetaHost(String url) {
        // Plain substring match, so any URL containing these hosts counts.
        return (url != null) && ((url.contains("tvm.tickets.example") || url.contains("beta.tickets.example")));
    }

    private static boolean hasDevHost(String url) {
        return (url != null) && ((url.contains("evm.tickets.example") || url.contains("dev.tickets.example")));
    }

    /**
     * Check whether API is used by beta server.
     */
    public static boolean isBetaApi() {
        // Substring checks against the resolved server, unlike isBeta, which also accepts the tvm
        // host.
        return ServerUrls.resolveBaseUrl().contains("beta.tickets");
    }

    /**
     * Check if dev REST API is used.
     */
    public static boolean isDevApi() {
        return ServerUrls.resolveBaseUrl().contains("dev.tickets");
    }

    /**
     * Check whether API is used by production server.
     */
    public static boolean isProduction() {
        // Exact prefix, so an http scheme or another host is not production.
        return ServerUrls.resolveBaseUrl().startsWith("https://www.tickets.example");
    }

    /**
     * Server URL taken from the app configuration.
     */
    private static String getConfiguredUrl() {
        return AppMetaConfig.getInstance(AppContext.getContext()).getTargetUrl();
    }

    @NonNull
    private static String toBaseUrl(Uri uri) {
        return uri.getScheme() + "://" + uri.getHost();
    }
}
