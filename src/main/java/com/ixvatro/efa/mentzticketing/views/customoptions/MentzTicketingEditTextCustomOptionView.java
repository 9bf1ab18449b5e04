/*
 * Shows a free-text custom option as an EditText and reports its full text to the listener on
 * every change. A predefined value fills the field and locks it.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

/**
 * Free-text custom option ("field"); each change is reported to the listener.
 */
public class MentzTicketingEditTextCustomOptionView extends MentzTicketingCustomOptionView {

    protected EditText editText;

    public MentzTicketingEditTextCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    @Override
    protected void init() {
        editText = new EditText(getContext());
        // The hint is looked up as the string resource "mentzticketing_<option name>_placeholder";
        // getIdentifier returns 0 when no such resource exists, and then no hint is set.
        int resID = getContext().getResources().getIdentifier("mentzticketing_" + customOption.getName() + "_placeholder", "string", getContext().getPackageName());
        if (resID > 0) {
            editText.setHint(resID);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener may be null, and then edits are not reported.
                if (listener != null) {
                    listener.onValueChanged(customOption.getName(), s.toString());
                }
            }
        });
        this.addView(editText);
    }

    @Override
    public void setPredefinedValue(String value) {
        // setText fires the text watcher, so the listener also receives the predefined value
        // before the field is disabled.
        editText.setText(value);
        editText.setEnabled(false);
    }
}
