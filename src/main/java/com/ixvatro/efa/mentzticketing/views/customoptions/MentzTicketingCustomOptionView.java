/*
 * Base for views that each edit one named ticketing option. The constructors store the option, an
 * optional child product and the listener, set padding, then call the subclass's init to build the
 * controls. Subclasses report chosen values to the listener under the option's name, and
 * getLabelView supplies a caption for the option.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingChildProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

public abstract class MentzTicketingCustomOptionView extends LinearLayout {

    protected MentzTicketingCustomOption customOption;
    protected MentzTicketingCustomOptionViewListener listener;
    protected MentzTicketingChildProduct childProduct = null;
    private TextView label = null;

    public MentzTicketingCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {

        super(context);
        this.customOption = customOption;
        this.listener = listener;
        this.setPadding(20, 30, 20, 30);

        init();
    }

    public MentzTicketingCustomOptionView(Context context, MentzTicketingChildProduct childProduct, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {

        super(context);
        this.childProduct = childProduct;
        this.customOption = customOption;
        this.listener = listener;
        this.setPadding(20, 30, 20, 30);

        init();
    }

    /**
     * Runs from the constructors, before a subclass's own field initializers and constructor body,
     * so it may rely only on the fields assigned above. An initializer on a subclass field would
     * overwrite whatever init stored there.
     */
    protected abstract void init();

    public abstract void setPredefinedValue(String value);

    public View getLabelView() {

        if (label == null) {
            label = new TextView(getContext());

            // The label is built once and cached. Its text comes from a string resource named
            // after the option: an option named zone looks up mentzticketing_zone_label.
            // getIdentifier returns 0 when no such resource exists, and then the raw option name
            // is shown instead.
            int resID = getContext().getResources().getIdentifier("mentzticketing_" + customOption.getName() + "_label", "string", getContext().getPackageName());
            if (resID > 0) {
                label.setText(resID);
            } else {
                label.setText(customOption.getName());
            }
            label.setPadding(20, 10, 10, 5);
        }
        return label;
    }
}
