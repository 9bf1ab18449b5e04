/*
 * Holds the startPoint for a RegistrationBundle; withStartPoint returns the same builder for
 * chaining and build passes it to the constructor, which copies the field.
 */
package de.norlalin.htd.android.lib.navigation.bundle.registration;

public final class RegistrationBundleBuilder {

    String startPoint;

    public RegistrationBundleBuilder withStartPoint(String input) {
        this.startPoint = input;
        return this;
    }

    public RegistrationBundle build() {
        return new RegistrationBundle(this);
    }

}
