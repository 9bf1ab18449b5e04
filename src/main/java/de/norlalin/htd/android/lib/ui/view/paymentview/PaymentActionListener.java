/*
 * Receives payment view actions as an integer code for the button that was pressed.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

public interface PaymentActionListener {
    void onAction(int action);

}
