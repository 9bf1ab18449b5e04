/*
 * Builds a short journey description of the form "from <origin> to <destination>" from six strings
 * copied out of a JourneyLabelBuilder. Each side uses its name plus ", place" when a place is
 * present, otherwise its fallback, otherwise an empty string, and is then cut to MAX_LENGTH
 * characters.
 */
package de.norlalin.htd.android.lib.hsm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public final class JourneyLabel {

    /**
     * Limit for each side separately, so the full label can be longer.
     */
    public static final int MAX_LENGTH = 43;

    private final String fromName;
    private final String fromPlace;
    private final String toName;
    private final String toPlace;
    private final String fromFallback;
    private final String toFallback;

    JourneyLabel(JourneyLabelBuilder builder) {
        this.fromName = builder.fromName;
        this.fromPlace = builder.fromPlace;
        this.toName = builder.toName;
        this.toPlace = builder.toPlace;
        this.fromFallback = builder.fromFallback;
        this.toFallback = builder.toFallback;
    }

    public String describeJourney() {
        return String.format("from <%1$s> to <%2$s>", buildFromPart(), buildToPart());
    }

    private String buildToPart() {
        String toPart = "";
        // The fallback is used only when the name is null or empty, and a place without a name is
        // never shown; for example, name "Hauptbahnhof" with place "Bonn" gives "Hauptbahnhof,
        // Bonn".
        if (!TextUtils.isEmpty(toName)) {
            toPart = toName + toPlaceSuffix();
        } else if (!TextUtils.isEmpty(toFallback)) {
            toPart = toFallback;
        }
        return truncate(toPart);
    }

    private String buildFromPart() {
        String fromPart = "";
        if (!TextUtils.isEmpty(fromName)) {
            fromPart = fromName + fromPlaceSuffix();
        } else if (!TextUtils.isEmpty(fromFallback)) {
            fromPart = fromFallback;
        }
        return truncate(fromPart);
    }

    @NonNull
    private String fromPlaceSuffix() {
        return TextUtils.isEmpty(fromPlace) ? "" : ", " + fromPlace;
    }

    @NonNull
    private String toPlaceSuffix() {
        return TextUtils.isEmpty(toPlace) ? "" : ", " + toPlace;
    }

    @NonNull
    private String truncate(String part) {
        // A part of 43 characters or more keeps its first 43, so a 50-character part loses its
        // last 7; a part of exactly 43 comes back unchanged.
        return part.length() >= MAX_LENGTH ? part.substring(0, MAX_LENGTH) : part;
    }

}
