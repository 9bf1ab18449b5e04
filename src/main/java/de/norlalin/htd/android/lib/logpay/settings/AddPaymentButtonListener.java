/*
 * Handles the action button of the payment methods screen, whose meaning depends on the fragment's
 * mode. In "add" mode it opens AddPaymentFragment, or shows a limit dialog when nothing is left to
 * add. In any other mode it asks the user to confirm deleting the shown method and hands that
 * answer to DeletePaymentListener.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.view.View;

import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

class AddPaymentButtonListener implements View.OnClickListener {
    final PaymentMethodsFragment fragment;
    AddPaymentButtonListener(PaymentMethodsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (fragment.mode.equals("add")) {
            PaymentMethodsResponse pmr = ProcessDataHandler.getPaymentMethods();
            // The limit is reached only when direct debit, prepaid and credit card all exist and
            // PayPal is either disabled or already present; a null response leads on to the add
            // screen.
            if (pmr != null &&
                    pmr.getContainsDDMethod() &&
                    pmr.hasPrepaid() &&
                    pmr.hasCreditCard() &&
                    (!ProcessDataHandler.getOrganisationFeatures().isPaypalEnabled() || pmr.getContainsPPMethod())) {
                ErrorDialogs.showOutOfLimitPaymentsDialog(fragment.getActivity());
            } else {
                fragment.switch2Next(new AddPaymentFragment());
            }
        } else {
            InfoDialogs.showDeletePaymentConfirm(fragment.getContext(), new DeletePaymentListener(this));
        }
    }
}
