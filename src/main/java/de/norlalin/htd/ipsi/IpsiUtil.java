/*
 * Hands the check straight to IpsiChecker.isIpsi, so its answer always matches that assortment-id
 * check.
 */
package de.norlalin.htd.ipsi;

import android.content.Context;

/**
 * Short form of {@link IpsiChecker#isIpsi(Context)} for menu building.
 */
public final class IpsiUtil {

    private IpsiUtil() {
    }

    public static boolean check(Context context) {
        return IpsiChecker.isIpsi(context);
    }
}
