package de.norlalin.htd.android.lib.pauswahl.produktready;

/**
 * This is a builder that creates a SelectionRules object.
 * @see SelectionRules
 */
public final class SelectionRulesBuilder {

    /**
     * Boxed so that null can mean "not set"; SelectionRules and applyTo copy only non-null values.
     */
    Boolean requireAgb;
    Boolean checkIpsi;
    Boolean requireSimReady;
    Boolean simOverride;

    /**
     * @param value if {@code true}, the library requires acceptance of terms and
     * conditions to run the selection screen.
     */
    public SelectionRulesBuilder setRequireAgb(boolean value) {
        this.requireAgb = value;
        return this;
    }

    /**
     * @param value the iPSI check setting of the rules.
     */
    public SelectionRulesBuilder setCheckIpsi(boolean value) {
        this.checkIpsi = value;
        return this;
    }

    /**
     * @param value if {@code true}, selections are only allowed together with simOverride.
     */
    public SelectionRulesBuilder setRequireSimReady(boolean value) {
        // Selection stays allowed when this is false; when true, simOverride must also be true.
        this.requireSimReady = value;
        return this;
    }

    /**
     * To be used with rules.requireSimReady.
     * @param value if {@code true}, selections are allowed regardless of requireSimReady.
     */
    public SelectionRulesBuilder setSimOverride(boolean value) {
        this.simOverride = value;
        return this;
    }

    /**
     * Returns a new SelectionRules instance with the values set for this builder.
     * Settings that are not set in this builder stay {@code false}.
     */
    public SelectionRules build() {
        // Each call makes a new instance, so later setter calls do not change rules already built.
        return new SelectionRules(this);
    }

    /**
     * Applies modifications of this builder to the given SelectionRules.
     * Settings that are not set in this builder, remain as is with the given selectionRules.
     * @param selectionRules Specify the SelectionRules instance to be updated.
     */
    public void applyTo(SelectionRules selectionRules) {
        // Only values set on this builder are written; the others keep their current value in
        // selectionRules.
        selectionRules.applyBuilder(this);
    }

}
