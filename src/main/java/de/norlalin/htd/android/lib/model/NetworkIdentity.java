/*
 * Reads the device's mobile country and network codes from the resource configuration, together
 * with header-enrichment values kept in preferences, and renders them as one XML element. The
 * MSISDN is rewritten into a national or 00-prefixed form during rendering.
 */
package de.norlalin.htd.android.lib.model;

import android.content.SharedPreferences;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.io.Serializable;

/**
 * identify details of user network
 */
public class NetworkIdentity implements Serializable {
    private int mcc = 0;
    private int mnc = 0;
    private boolean heStatus = false;
    private String msisdn = "";
    private String country = "";
    private String operator = "";

    /**
     * get networkinformation
     *
     * @param resources
     */
    public NetworkIdentity(Resources resources) {
        mcc = resources.getConfiguration().mcc;           // may be 0
        mnc = resources.getConfiguration().mnc;           // may be 0
        if (mnc == 65535) {
            mnc = 0;                                                         // may be MNC_ZERO --> 0
        }

        SharedPreferences prefs = GlobalSettings.getPrefs();
        heStatus = prefs.getBoolean("HE_STATUS", false);
        // Number, country and operator are only read when HE_STATUS is true; otherwise they stay
        // empty strings.
        if (heStatus) {
            msisdn = prefs.getString("HE_MSISDN", "");
            country = prefs.getString("HE_COUNTRY", "");
            operator = prefs.getString("HE_OPERATOR", "");
        }
    }

    public boolean isHeStatus() {
        return heStatus;
    }

    /**
     * Example: "491701234" starts with 49, so the first "49" becomes "0", giving "01701234";
     * "431701234" gets "00" in front, giving "00431701234". An empty number yields "00".
     */
    public String getNationalMsisdn() {
        if (msisdn.startsWith("49")) {
            return msisdn.replaceFirst("49", "0"); // GERMAN extension
        }
        return "00" + msisdn; // used with INTERNATIONAL extension 00 + countryCode + number without countryCode
    }

    /**
     * @return xml string representing the object
     */
    public String toXml() {
        // Output takes the form <network msisdn="…" country="…" operator="…" mcc="0" mnc="0"
        // ></network>, with values appended as they stand.
        final StringBuilder xml = new StringBuilder();
        xml.append("<network")
                .append(" msisdn=\"")
                .append(getNationalMsisdn())
                .append("\"")
                .append(" country=\"")
                .append(country)
                .append("\"")
                .append(" operator=\"")
                .append(this.operator)
                .append("\"")
                .append(" mcc=\"")
                .append(this.mcc)
                .append("\"")
                .append(" mnc=\"")
                .append(this.mnc)
                .append("\"")
                .append(" >")
                .append("</network>");
        return xml.toString();
    }
}
