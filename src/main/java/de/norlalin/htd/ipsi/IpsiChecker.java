/*
 * Treats IPSI mode as on exactly when KvpConfig2 holds a non-empty IPS assortment id; none of the
 * Context parameters is read. isIpsiMode, isAvailable and IpsiUtil.check all lead to isIpsi, so
 * they always agree. getIpsiData builds the XML element for that assortment.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;

import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.StringUtils;

/**
 * IPSI mode: the active tariff is sold through an IPS assortment (its VAD carries an
 * ipsAssortmentId). The purchase then names that assortment.
 */
public final class IpsiChecker {

    private IpsiChecker() {
    }

    public static boolean isIpsi(Context context) {
        return StringUtils.isNotEmpty(KvpConfig2.getIpsAssortmentId());
    }

    public static boolean isIpsiMode(Context context) {
        return isIpsi(context);
    }

    public static boolean isAvailable(Context context) {
        return isIpsi(context);
    }

    /** True when the KVP is the active one and that one is in IPSI mode. */
    public static boolean isIpsiKvp(Context context, int kvp) {
        // The kvp is compared with the stored ACTIVE_KVP preference, which falls back to -1 when
        // none is stored.
        return kvp == GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1) && isIpsi(context);
    }

    /** The purchase element naming the IPS assortment; "" outside IPSI mode. */
    public static String getIpsiData(Context context) {
        if (!isIpsi(context))
            return "";
        // The id is passed through StringUtils.escapeXml before it is placed between the tags, so
        // its characters do not become markup in the purchase.
        return "<ipsAssortmentId>" + StringUtils.escapeXml(KvpConfig2.getIpsAssortmentId()) + "</ipsAssortmentId>";
    }
}
