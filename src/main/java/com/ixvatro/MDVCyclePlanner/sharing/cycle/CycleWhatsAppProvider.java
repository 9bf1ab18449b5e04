/*
 * Shares trips as plain text through WhatsApp. createContent joins formatTrip's output for each
 * trip. The first trip gets the same localized header as the SMS text, and every trip adds its
 * times and duration followed by a step list. The step list is built from
 * TripEvent.generateFromTrip: each event contributes its planned time, translated action,
 * location, turn instructions from child events, and line name with direction. share targets the
 * WhatsApp package through a chooser, so setContext and setTrips must be called before it.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleWhatsAppProvider implements ShareableTripProvider {
    private Context context;
    private List<Trip> trips;

    public CycleWhatsAppProvider() {
    }

    /**
     * Returns null for a null or empty list; otherwise trips are appended in list order.
     */
    private String createContent() {
        String out = null;
        if(trips != null && trips.size() != 0) {
            out = "";
            for(int i = 0; i != trips.size(); i++) {
                boolean first = (i==0);
                out += formatTrip(trips.get(i),first);
            }
        }
        return out;
    }

    private String formatTrip(Trip trip, boolean firstTrip) {
        String content = "";
        // The header is emitted only for the first trip; vias go on their own line, joined by " -
        // ".
        if(firstTrip) {
            String header = I18n.get("ShareTripsEmailHeader");
            header = header.replaceAll("<ORIGIN>",trip.getOrigin().getFullName());
            header = header.replaceAll("<DESTINATION>",trip.getDestination().getFullName());
            if(trip.getViaIndices().size()>0) {
                String viasentence = "\n" + context.getResources().getString(R.string.via) + " ";
                for (int i = 0; i != trip.getViaIndices().size(); i++) {
                    PartialTrip viapt = trip.getPartialTrip(trip.getViaIndices().get(i));
                    if (i != 0) viasentence += " - ";
                    viasentence += viapt.getOrigin().getFullName();
                }
                header = header.replaceAll("<VIA>",viasentence);
            }
            else {
                header = header.replace("<VIA>","");
            }
            content += "" + header + "\n\n";
        }

        // Content
        content += "";
        String dstring;
        // The date prefix and its comma are left out when the helper returns null or an empty
        // string.
        dstring = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), context.getString(R.string.timeformat));
        if(dstring != null && !"".equals(dstring)) {
            content += dstring + ", ";
        }

        // Summary line "departure - arrival (duration):" from the realtime stamps, placed before
        // the step list.
        content += DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) + " - " +
                DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), context.getString(R.string.timeformat)) + " (" +
                DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(), trip.getRealtimeArrivalStamp(),false) + "):\n";
        List<TripEvent> events = TripEvent.generateFromTrip(trip,false);
        for(int i=0;i!= events.size();i++) {
            TripEvent cte;
            cte = events.get(i);
            // Events whose mot is 99 are skipped completely, so they add no text.
            if(cte.getMot() == 99) continue;
            if(cte.getAction() != TripEvent.Action.EXIT_VEHICLE)
                content += "";
            // The guard tests getTime against -1, but the printed value is the planned time.
            if(cte.getTime()!=-1) {
                content += DateTimeHelper.getTimeString(cte.getPlannedTime(),true,context.getString(R.string.timeformat)) + " ";
            }
            if(cte.getAction() != null) {
                // The action is translated under a "TripAction." key built from the action name.
                String action = I18n.get("TripAction." + cte.getActionName());
                content += action + "\n";
            }
            // The location is omitted for ENTER_VEHICLE events and for events without a named
            // location.
            if(cte.getLocation() != null  && cte.getLocation().getFullName() != null && cte.getAction()!= TripEvent.Action.ENTER_VEHICLE) {
                content += "" + cte.getLocation().getFullName() + "\n";
            }
            // Inner Events
            if(cte.hasChildEvents()) {
                content += "\n";
                for(TripEvent childevent : cte.getChildEvents()) {
                    // Only child events marked as turn instructions are rendered, each through
                    // trip.turnInstructionsToHtml and followed by a blank line.
                    if(childevent.isTurnInstruction()) {
                        content += trip.turnInstructionsToHtml(childevent.getActionName(),childevent.getMot(),childevent.getLocation(),childevent.getDistance()) + "\n\n";
                    }
                }
            }
            String plannedLine = cte.getDisplayLineName();
            if(plannedLine != null && plannedLine.length()>0) {
                // Add MOT before line
                String translation = "Mot_" + cte.getMot();
                String mottext = I18n.get(translation);
                if(!mottext.equals(translation) && mottext.length()>0) {
                    // Only add mot if it is not already in line name
                    if(!plannedLine.contains(mottext)) {
                        plannedLine = mottext + ' ' + plannedLine;
                    }
                }
                content += "" + plannedLine + "";
                // Direction
                if(cte.getTowardsText() != null && cte.getTowardsText().length() > 0) {
                    content += " " + cte.getTowardsText();
                }
                content += "\n";
            }
            if(cte.getAction() != TripEvent.Action.ENTER_VEHICLE)
                content += "";
        }
        content += "\n";
        return content;
    }

    @Override
    public boolean areMultipleTripsSupported() {
        return true;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getLabel() {
        return "ShareTripWhatsApp";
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
        boolean ret_success = false;
        try {
            Intent wa = new Intent(Intent.ACTION_SEND);
            wa.setType("text/plain");
            // Restricting the intent to the WhatsApp package makes the chooser offer only that
            // app, titled with the localized label.
            wa.setPackage("com.whatsapp");
            String text = createContent();
            if(wa != null)
                wa.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(wa, I18n.get("ShareTripWhatsApp")));
            // Set only after startActivity returns; any exception is printed and leaves the result
            // false.
            ret_success = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret_success;
    }

}
