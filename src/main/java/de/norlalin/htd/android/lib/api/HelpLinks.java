package de.norlalin.htd.android.lib.api;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Locale;

public final class HelpLinks {

    private static String cachedBaseUrl = null;
    private static String cachedKvpId = null;

    /**
     * Maps a menu title to its URL.
     */
    public static String getMenuUrl(String title) {
        // An unknown title returns an empty string.
        String menuId = "";
        Context context = AppContext.getContext();
        String fAQ = context.getText(R.string.menu_FAQ).toString();
        String kontakt = context.getText(R.string.menu_Kontakt).toString();
        String impressum = context.getText(R.string.menu_Impressum).toString();
        String dS = context.getText(R.string.menu_DS).toString();
        String aGB = context.getText(R.string.menu_AGB).toString();
        if (fAQ.equals(title)) {
            menuId = HelpLinks.getFaqUrl();
        } else if (kontakt.equals(title)) {
            menuId = SupportLinks.getSupportUrl();
        } else if (impressum.equals(title)) {
            menuId = HelpLinks.getImprintUrl();
        } else if (dS.equals(title)) {
            menuId = HelpLinks.getPrivacyUrl();
        } else if (aGB.equals(title)) {
            menuId = HelpLinks.getAgbUrl();
        }
        return menuId;
    }

    /**
     * Fetch the current help URL of this client.
     *
     * @return a String value containing the help URL extracted from the registration URL.
     */
    private static String getHelpBaseUrl() {
        String url = ServerUrls.getRegistrationUrl();
        if (!StringUtils.isEmpty(url)) {
            // Cuts after the first "/x/" and appends the KVP id; without "/x/" indexOf gives -1,
            // so the first two characters are kept.
            url = url.substring(0, url.indexOf("/x/") + 3) + HelpLinks.getKvpId();
        } else {
            url = "https://www.tickets.example/";
        }
        return url;
    }

    /**
     * Fetch the current help URL of this client with the language path appended.
     */
    static String getLocalizedBaseUrl() {
        // Example: base ".../x/12" with English gives ".../x/12/en/".
        return HelpLinks.getHelpBaseUrl() + "/" + Locale.getDefault().getLanguage() + "/";
    }

    /**
     * Fetch the base URL for the terms and conditions of the current area/client.
     *
     * @return the registration URL without its "register.flow" part.
     */
    private static String getTermsBase() {
        String url = ServerUrls.getRegistrationUrl();
        if (!StringUtils.isEmpty(url))
            url = url.replace("register.flow", "");
        else
            url = "https://www.tickets.example/";
        return url;
    }

    /**
     * Build the URL for showing the FAQ information page.
     *
     * @return a String value containing the URL for FAQ information.
     */
    public static String getFaqUrl() {
        return "https://www.tickets.example/faq/";
    }

    /**
     * Build the URL for showing the imprint information page.
     *
     * @return a String value containing the URL for the imprint.
     */
    public static String getImprintUrl() {
        return "https://www.tickets.example/impressum/";
    }

    /**
     * Build the URL for showing the privacy information page.
     *
     * @return a String value containing the URL for the privacy of the current area/client.
     */
    private static String getPrivacyUrl() {
        String url;
        // kvpId 6013 gets its own privacy page regardless of the help base.
        if (Counters.kvpId == 6013) {
            url = "https://operator-three.example/datenschutz";
        } else if (HelpLinks.getHelpBaseUrl().equals("https://www.tickets.example/")) {
            url = "https://www.tickets.example/";
        } else {
            url = HelpLinks.getLocalizedBaseUrl() + "datenschutz.html";
        }
        return url;
    }

    /**
     * Build the URL for showing the terms/conditions information page.
     *
     * @return a String value containing the URL for the terms/conditions of the current area/client.
     */
    private static String getAgbUrl() {
        String url;
        if (HelpLinks.getHelpBaseUrl().equals("https://www.tickets.example/")) {
            url = "https://www.tickets.example/";
        } else {
            url = HelpLinks.getTermsBase() + "agb.html";
        }
        return url;
    }

    /**
     * @return the active KVP id from preferences, or the "pkvp" config item if none is set.
     */
    private static int getKvpId() {
        // 0 means no active KVP is set.
        int id = 0;
        try {
            id = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", 0);
        } catch (NumberFormatException e) {
        }
        if (id == 0) {
            DbHandler dbHandler = DbHandler.getInstance(AppContext.getContext());
            // Throws NumberFormatException if the "pkvp" config item is missing or not a number.
            id = Integer.parseInt(dbHandler.getConfigItem("pkvp"));
        }
        return id;
    }
}
