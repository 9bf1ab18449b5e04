/*
 * Renders one configurable option as a row: a dropdown when there are several child options, or
 * fixed text when there is only one. The chosen child is reported to the listener by spinner
 * selection in the first case and on attaching to a window in the second. getLabelView builds the
 * label separately so the caller can place it. childConfigurableOptions must hold at least one
 * entry, because the single-value path reads index 0.
 */
package com.ixvatro.efa.mentzticketing.views.configurableoptions;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingConfigurableOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingConfigurableOptionViewListener;

import java.util.ArrayList;
import java.util.List;

public class MentzTicketingConfigurableOptionView extends LinearLayout {

    private static final String LOG_TAG = "MentzTicketingConfigurableOptionView";

    private final MentzTicketingConfigurableOption configurableOption;
    private final List<MentzTicketingConfigurableOption> childConfigurableOptions;
    private final MentzTicketingConfigurableOptionViewListener listener;

    private TextView label;
    private TextView valueTextView;
    private Spinner spinner;

    public MentzTicketingConfigurableOptionView(Context context, MentzTicketingConfigurableOption configurableOption, List<MentzTicketingConfigurableOption> childConfigurableOptions, final MentzTicketingConfigurableOptionViewListener listener) {
        super(context);

        MDVLogger.d(LOG_TAG, "Normal configurable option");

        this.configurableOption = configurableOption;
        this.childConfigurableOptions = childConfigurableOptions;
        this.listener = listener;

        init();
    }

    /**
     * Created lazily and cached, so repeated calls return the same TextView. It is not added to
     * this layout here. The option label gets a trailing colon, so Zone becomes Zone:.
     */
    public View getLabelView() {
        if (label == null) {
            label = new TextView(getContext());
            label.setText(configurableOption.getLabel() + ":");
            label.setPadding(20, 0, 10, 0);
        }

        return label;
    }

    protected void init() {
        setPadding(20, 30, 20, 30);

        // The spinner lists each child's value in list order, so a selected position maps straight
        // back to childConfigurableOptions.get(position).
        if (childConfigurableOptions.size() > 1) {
            spinner = new Spinner(getContext());
            spinner.setEnabled(isEnabled());
            spinner.setPadding(10, 0, 10, 0);
            ArrayList<String> values = new ArrayList<String>();
            for (MentzTicketingConfigurableOption configurableOption : childConfigurableOptions) {
                values.add(configurableOption.getValue());
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_textwrap_item, values);
            dataAdapter.setDropDownViewResource(R.layout.spinner_textwrap_dropdown_item);
            spinner.setAdapter(dataAdapter);

            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // listener may be null; selections are then shown but not reported.
                    if (listener != null)
                        listener.onConfigurableOptionFound(childConfigurableOptions.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            addView(spinner);
        } else {
            MentzTicketingConfigurableOption option = childConfigurableOptions.get(0);

            valueTextView = new TextView(getContext());
            valueTextView.setText(option.getValue());
            valueTextView.setPadding(30, 0, 10, 0);
            addView(valueTextView);
        }
    }

    /**
     * Only the single-value case reports here, since the spinner reports through its selection
     * listener. This runs on every attach, so a view that is detached and attached again reports
     * the same option again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (spinner == null && listener != null) listener.onConfigurableOptionFound(childConfigurableOptions.get(0));
    }

    /**
     * Keeps the spinner's enabled state in step with this view. The single-value text is not
     * changed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (spinner != null) spinner.setEnabled(enabled);
    }
}
