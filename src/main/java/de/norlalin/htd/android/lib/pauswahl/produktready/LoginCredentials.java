/*
 * Holds a phone number and PIN and moves them into and out of a Bundle under "tel" and "pin", so
 * toBundle followed by fromBundle gives back the same two values, or null for a key the bundle
 * lacks.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.os.Bundle;

/**
 * Phone number and PIN, stored in a Bundle under "tel" and "pin".
 */
public final class LoginCredentials {

    private String phoneNumber;
    private String pin;

    public static LoginCredentials fromBundle(Bundle bundle) {
        String phoneNumber = bundle.getString("tel");
        String pin = bundle.getString("pin");

        return new LoginCredentials(phoneNumber, pin);
    }

    /**
     * Leaves both values null; afterwards only the PIN can be set.
     */
    public LoginCredentials() {
    }

    private LoginCredentials(String phoneNumber, String pin) {
        this.phoneNumber = phoneNumber;
        this.pin = pin;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void toBundle(Bundle bundle) {
        bundle.putString("tel", getPhoneNumber());
        bundle.putString("pin", getPin());
    }
    
}
