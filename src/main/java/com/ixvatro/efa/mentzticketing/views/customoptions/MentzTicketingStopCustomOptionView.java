/*
 * Shows a stop as tappable text. Tapping asks the listener for a stop suggestion under this
 * option's name, and setStop displays a chosen stop and reports it. Values travel as place#name#id
 * strings, which setPredefinedValue parses before calling setStop and disabling the text.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

public class MentzTicketingStopCustomOptionView extends MentzTicketingCustomOptionView implements android.view.View.OnClickListener {

    private TextView originStopButton;

    public MentzTicketingStopCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    @Override
    protected void init() {
        originStopButton = new TextView(getContext());
        originStopButton.setTextColor(Color.BLACK);
        originStopButton.setPadding(30, 0, 20, 0);

        // The placeholder text comes from a resource named after the option; if there is none, a
        // shared default is used.
        int resID = getContext().getResources().getIdentifier("mentzticketing_" + customOption.getName() + "_placeholder", "string", getContext().getPackageName());
        if (resID > 0) {
            originStopButton.setText(resID);
        } else {
            originStopButton.setText(R.string.mentzticketing_stopselect_placeholder);
        }
        originStopButton.setOnClickListener(this);
        this.addView(originStopButton);
    }

    @Override
    public void setPredefinedValue(String value) {
        // Parts map by count: one part is just the name, two give place and name, and three add
        // the ID, as in Berlin#Alexanderplatz#123. An empty value splits into one empty part,
        // giving an empty name.
        String[] parts = value.split("#");
        Odv temp = new Odv();
        temp.setType(Odv.TYPE_ODV_STOP);
        if (parts.length == 1) {
            temp.setName(parts[0]);
        } else if (parts.length > 1) {
            temp.setPlaceName(parts[0]);
            temp.setName(parts[1]);
            if (parts.length > 2) {
                temp.setID(parts[2]);
            }
        }
        setStop(temp);
        originStopButton.setEnabled(false);
    }

    public void setStop(Odv originStop) {

        originStopButton.setText(originStop.getFullNameWithoutPlatform());

        if (listener != null) {
            StringBuilder sb = new StringBuilder();
            if (originStop.getPlaceName() != null) {
                sb.append(originStop.getPlaceName());
            }
            // Both separators are always written, so missing parts leave empty slots: with no
            // place and no ID the result is #Alexanderplatz#. Read back through split, the
            // trailing empty part is dropped, which yields place "" and name Alexanderplatz.
            sb.append("#");
            sb.append(originStop.getName());
            sb.append("#");
            if (originStop.getID() != null) {
                sb.append(originStop.getID());
            }
            listener.onValueChanged(customOption.getName(), sb.toString());
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onOdvSuggestRequired(customOption.getName());
        }
    }

}
