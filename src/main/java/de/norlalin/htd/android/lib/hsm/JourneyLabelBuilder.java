/*
 * Fluent builder that collects the six optional strings of a JourneyLabel; each setter stores its
 * value and returns this for chaining, and build() passes the builder to the JourneyLabel
 * constructor, which copies the current values.
 */
package de.norlalin.htd.android.lib.hsm;

public final class JourneyLabelBuilder {

    /**
     * The fields are package-private so JourneyLabel can read them directly; unset fields stay
     * null, which JourneyLabel treats as empty.
     */
    String fromName;

    String fromPlace;

    String toName;

    String toPlace;

    String fromFallback;

    String toFallback;

    public JourneyLabelBuilder setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public JourneyLabelBuilder setFromPlace(String fromPlace) {
        this.fromPlace = fromPlace;
        return this;
    }

    public JourneyLabelBuilder setToName(String toName) {
        this.toName = toName;
        return this;
    }

    public JourneyLabelBuilder setToPlace(String toPlace) {
        this.toPlace = toPlace;
        return this;
    }

    public JourneyLabelBuilder setFromFallback(String fromFallback) {
        this.fromFallback = fromFallback;
        return this;
    }

    public JourneyLabelBuilder setToFallback(String toFallback) {
        this.toFallback = toFallback;
        return this;
    }

    public JourneyLabel build() {
        return new JourneyLabel(this);
    }
}
