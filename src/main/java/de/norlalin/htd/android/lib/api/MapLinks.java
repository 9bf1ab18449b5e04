/*
 * Builds fixed external links: the app's Play Store page and a Google Maps walking-directions URL
 * between the start and end coordinates of a connection.
 */
package de.norlalin.htd.android.lib.api;

import de.norlalin.htd.android.lib.ausk.ConnectionItem;

public final class MapLinks {
    public static String getPlayStoreUrl() {
        return "https://play.google.com/store/apps/details?id=de.norlalin.htd.android";
    }

    /**
     * Builds a Google Maps walking directions URL from the item's start to its end location.
     */
    public static String getDirectionsUrl(ConnectionItem item) {
        // Latitude and longitude are joined by a comma, e.g. ?saddr=52.5,13.4; a null from or to
        // object throws NullPointerException.
        String d1 = new StringBuilder()
                .append("?saddr=")
                .append(item.getFrom().getLocation().getLatitude())
                .append(",")
                .append(item.getFrom().getLocation().getLongitude()).toString();
        String d2 = new StringBuilder()
                .append("&daddr=")
                .append(item.getTo().getLocation().getLatitude())
                .append(",")
                .append(item.getTo().getLocation().getLongitude()).toString();
        return "http://maps.google.com/maps" + d1 + d2 + "&dirflg=w";
    }
}
