/*
 * Wraps a single startPoint string and converts it to and from an Android Bundle under the key
 * "startPoint"; instances come only from RegistrationBundleBuilder.
 */
package de.norlalin.htd.android.lib.navigation.bundle.registration;

import android.os.Bundle;

public final class RegistrationBundle {

    private final String startPoint;

    public static Bundle toBundle(RegistrationBundle registrationBundle) {
        Bundle bundle = new Bundle();
        bundle.putString("startPoint", registrationBundle.getStartPoint());
        return bundle;
    }

    /**
     * Unlike LoginBundle.fromBundle, a null Bundle here returns null, so callers must check the
     * result.
     */
    public static RegistrationBundle fromBundle(Bundle bundle) {
        return bundle == null ? null : new RegistrationBundleBuilder()
                .withStartPoint(bundle.getString("startPoint"))
                .build();
    }

    RegistrationBundle(RegistrationBundleBuilder builder) {
        this.startPoint = builder.startPoint;
    }

    public String getStartPoint() {
        return startPoint;
    }

}
