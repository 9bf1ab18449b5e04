/*
 * Lets the user pick one of the option's values from a drop-down and forwards each selection to
 * the listener. Subclasses can change the displayed labels through getSpinnerArray, while the
 * listener still receives the raw value at the same position. setPredefinedValue selects a given
 * value and locks the control.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ixvatro.common.R;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.util.List;

public class MentzTicketingSingleSelectCustomOptionView extends MentzTicketingCustomOptionView {

    protected Spinner spinner;

    public MentzTicketingSingleSelectCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    /**
     * Called from init during the base constructor. The returned list must line up index for index
     * with customOption.getValues(), because selections are mapped back by position.
     */
    protected List<String> getSpinnerArray() {
        return customOption.getValues();
    }

    @Override
    protected void init() {


        spinner = new Spinner(getContext());
        spinner.setPadding(0, 0, 0, 10);
        ArrayAdapter<String> so = new ArrayAdapter<String>(getContext(), R.layout.spinner_textwrap_item, getSpinnerArray());
        so.setDropDownViewResource(R.layout.spinner_textwrap_dropdown_item);
        spinner.setAdapter(so);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {
                    // The position indexes the raw values, not the adapter's labels, so subclasses
                    // that show reformatted text still report the original string.
                    listener.onValueChanged(customOption.getName(), customOption.getValues().get(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        this.addView(spinner);
    }

    @Override
    public void setPredefinedValue(String value) {
        for (int i = 0; i < customOption.getValues().size(); i++) {
            String mo = customOption.getValues().get(i);
            // The first exact match wins. If nothing matches, the spinner keeps its current
            // selection and stays enabled.
            if (mo.equals(value)) {
                spinner.setSelection(i);
                spinner.setEnabled(false);
                break;
            }
        }
    }
}
