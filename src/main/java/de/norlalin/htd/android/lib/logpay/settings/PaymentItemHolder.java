/*
 * Caches one payment row's child views; PaymentMethodAdapter keeps it in the row's tag for reuse.
 */
package de.norlalin.htd.android.lib.logpay.settings;

import android.widget.ImageView;
import android.widget.TextView;

class PaymentItemHolder {

    ImageView icon;
    TextView typeText;
    TextView methodNameText;
    TextView userNameText;
    TextView numberText;
    ImageView favButton;

}
