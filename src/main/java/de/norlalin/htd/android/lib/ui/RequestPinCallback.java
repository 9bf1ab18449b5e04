/*
 * Lets the PIN request screen report a submitted mobile number and a sent PIN.
 */
package de.norlalin.htd.android.lib.ui;

interface RequestPinCallback {

    void onPinSent();
    void onMobileSubmitted(String number);
}
