/*
 * Drop-down of stops whose option values are place#name#id strings. Each is shown as "name,
 * place". For a predefined value, the first entry is selected that matches by ID when both sides
 * carry one, and by name otherwise.
 */
package com.ixvatro.efa.mentzticketing.views.customoptions;

import android.content.Context;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.views.listener.MentzTicketingCustomOptionViewListener;

import java.util.ArrayList;
import java.util.List;

public class MentzTicketingStopSingleSelectCustomOptionView extends MentzTicketingSingleSelectCustomOptionView {

    public MentzTicketingStopSingleSelectCustomOptionView(Context context, MentzTicketingCustomOption customOption, MentzTicketingCustomOptionViewListener listener) {
        super(context, customOption, listener);
    }

    @Override
    protected List<String> getSpinnerArray() {
        List<String> stops = new ArrayList<String>();

        for (String stopValue : customOption.getValues()) {

            // Berlin#Alexanderplatz#123 is shown as Alexanderplatz, Berlin, and a value without #
            // is shown as it stands.
            String[] p = stopValue.split("#");
            String stop = null;
            if (p.length > 1) {
                stop = p[1] + ", " + p[0];
            } else {
                stop = p[0];
            }
            stops.add(stop);
        }
        return stops;
    }

    @Override
    public void setPredefinedValue(String value) {

        String stopName = null;
        String stopPlace = null;
        String stopID = null;

        String[] p = value.split("#");
        // With three parts only the ID is kept, so such a value can match only entries that also
        // carry an ID. Two parts give place and name, and one part gives just the name. The place
        // is read but not used in the comparison below.
        if (p.length > 2) {
            stopID = p[2];
        } else if (p.length > 1) {
            stopPlace = p[0];
            stopName = p[1];
        } else {
            stopName = p[0];
        }

        for (int i = 0; i < customOption.getValues().size(); i++) {
            String cmpStopValue = customOption.getValues().get(i);
            p = cmpStopValue.split("#");

            String cmpStopPlace = null;
            String cmpStopName = null;
            String cmpStopID = null;

            if (p.length > 2) {
                cmpStopID = p[2];
            } else if (p.length > 1) {
                cmpStopPlace = p[0];
                cmpStopName = p[1];
            } else {
                cmpStopName = p[0];
            }

            boolean equal = false;

            // An ID on both sides decides alone. Otherwise the names are compared, and when one
            // side has only an ID and the other only a name, the entry cannot match.
            if (cmpStopID != null && stopID != null) {
                equal = cmpStopID.equals(stopID);
            } else if (cmpStopName != null && stopName != null) {
                equal = cmpStopName.equals(stopName);
            }

            if (equal) {
                spinner.setSelection(i);
                spinner.setEnabled(false);
                break;
            }
        }
    }
}
