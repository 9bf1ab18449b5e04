package de.norlalin.htd.android.lib.api;

public final class SubscriptionUrls {

    /**
     * Picks the subscription server subdomain:
     * api-dev2 on a beta server, api-dev3 on a dev server, api otherwise.
     */
    private static String buildHost() {
        // Beta is checked first, so a URL matching both gives api-dev2.
        String subdomain = "api";
        if (ServerUrls.isBetaApi()) {
            subdomain = "api-dev2";
        } else if (ServerUrls.isDevApi()) {
            subdomain = "api-dev3";
        }
        return String.format("https://%1$s.tickets.example", subdomain);
    }

    public static String getAboTokenUrl() {
        return SubscriptionUrls.buildHost() + "/subscriptions/ABOToken";
    }
}
