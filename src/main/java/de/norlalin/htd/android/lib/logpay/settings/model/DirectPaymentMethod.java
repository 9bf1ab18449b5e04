/*
 * Models a payment method known only by a type string: the constructor maps each of three
 * recognized strings to a label resource, an icon resource and a priority. Equality and hash code
 * rest on the type alone, and isDirectPaymentType checks for the same three strings.
 */
package de.norlalin.htd.android.lib.logpay.settings.model;

import android.support.v4.util.ObjectsCompat;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.ObjectUtil;

public class DirectPaymentMethod extends PaymentMethod {
    private String type;
    /**
     * Any type the switch does not match keeps priority 100 and leaves labelRes and iconRes at 0.
     */
    private int priority = 100;
    private int labelRes = 0;
    private int iconRes;

    public DirectPaymentMethod(String type) {
        this.type = type;

        // Switching on a null string throws NullPointerException, so type must not be null.
        switch (type) {
            case "DIRECT_PAYMENT_CREDIT_CARD":
                labelRes = R.string.lbl_bez_kk;
                iconRes = R.drawable.ic_creditcard;
                priority = 70;
                break;

            case "DIRECT_PAYMENT_MNO":
                labelRes = R.string.lbl_mobile_billing;
                iconRes = R.drawable.ic_mobilepayment;
                priority = 80;
                break;

            case "DIRECT_PAYMENT_PAYPAL_EXPRESS":
                labelRes = R.string.checkout_paypal;
                iconRes = R.drawable.ic_paypal_express;
                priority = 20;
                break;
        }
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getLabelRes() {
        return labelRes;
    }

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public static boolean isDirectPaymentType(String type) {
        // Equals is called on the argument, so a null type throws NullPointerException.
        return type.equals("DIRECT_PAYMENT_MNO")
                || type.equals("DIRECT_PAYMENT_CREDIT_CARD")
                || type.equals("DIRECT_PAYMENT_PAYPAL_EXPRESS");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DirectPaymentMethod that = (DirectPaymentMethod) o;
        return ObjectsCompat.equals(type, that.type);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashObjects(type);
    }
}
