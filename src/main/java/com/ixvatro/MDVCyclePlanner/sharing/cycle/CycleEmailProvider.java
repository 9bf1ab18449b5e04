/*
 * Shares trips by email through an ACTION_SEND chooser with an HTML type. share builds the subject
 * from the first trip's origin, destination and via stops, and createContent supplies the body by
 * joining the HTML of every trip in the list. Both fields are read inside share, so setContext and
 * setTrips must be called first. Any exception, including one from an empty or null trip list, is
 * caught and reported as false.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleEmailProvider implements ShareableTripProvider {
    private Context context;
    private List<Trip> trips;

    public CycleEmailProvider() {
    }

    /**
     * Returns null for a null or empty list; otherwise each trip's toHTML output is appended in
     * list order, with the flag true only for the first trip.
     */
    private String createContent() {
        String out = null;
        if(trips != null && trips.size() != 0) {
            out = "";
            for(int i = 0; i != trips.size(); i++) {
                boolean first = (i==0);
                out = out + trips.get(i).toHTML(getContext(),first);
            }
        }
        return out;
    }

    @Override
    public boolean areMultipleTripsSupported() {
        return false;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getLabel() {
        return "ShareTripEmail";
    }

    public List<Trip> getTrips() {
        return trips;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setTrips(List<Trip> trips) {
        this.trips = trips;
    }

    @Override
    public boolean share() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            // Only the first trip feeds the subject, even though the body covers every trip.
            Trip t0 = trips.get(0);

            String header = I18n.get("ShareTripsEmailHeader");
            header = header.replaceAll("<ORIGIN>",t0.getOrigin().getFullName());
            header = header.replaceAll("<DESTINATION>",t0.getDestination().getFullName());
            // Each via index picks a partial trip whose origin names the stop; indices [2, 5] give
            // "- " plus the via resource text, then the origin of partial trip 2, " - ", and the
            // origin of partial trip 5.
            if(t0.getViaIndices().size()>0) {
                String viasentence = "- " + context.getResources().getString(R.string.via) + " ";
                for (int i = 0; i != t0.getViaIndices().size(); i++) {
                    PartialTrip viapt = t0.getPartialTrip(t0.getViaIndices().get(i));
                    if (i != 0) viasentence += " - ";
                    viasentence += viapt.getOrigin().getFullName();
                }
                header = header.replaceAll("<VIA>",viasentence);
            }
            else {
                // Without vias the placeholder is removed so it does not appear in the subject.
                header = header.replace("<VIA>","");
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,header);
            // The concatenated HTML is converted with Html.fromHtml so the mail body carries
            // styled text rather than raw tags.
            emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(createContent()));
            context.startActivity(Intent.createChooser(emailIntent,"Send mail..."));
            return true;
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
