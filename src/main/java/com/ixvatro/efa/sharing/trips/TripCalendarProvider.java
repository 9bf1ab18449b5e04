/*
 * Shares a single trip by opening the device's calendar editor with a prefilled new event. The
 * caller must set a Context and the trip list through the setters before calling share(), and
 * share() uses only the first trip. share() builds a localized title from the origin, the
 * destination and an optional first via point. It gets a description from createContent, which
 * lists the start, each ride and each walk. It then passes the title, the description and the
 * planned departure and arrival timestamps to an ACTION_EDIT intent.
 */
package com.ixvatro.efa.sharing.trips;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;

import java.util.List;

/**
 * Creates Android calendar event from a Trip
 *
 */
public class TripCalendarProvider implements ShareableTripProvider {

    private List<Trip> trips;
    private Context context;

    @Override
    public boolean areMultipleTripsSupported() {
        // Returning false signals that one trip is expected; share() reads only the first entry
        // anyway.
        return false;
    }

    /**
     * Creates text content for calendar event
     */
    private String createContent(Trip trip) {
        // Every event written below ends with two newlines, so the entries appear as separate
        // paragraphs.
        String res = "";

        List<TripEvent> events = TripEvent.generateFromTrip(trip, false);

        for (int i = 0; i < events.size(); i++) {
            TripEvent ev1 = events.get(i);

            if (ev1.getAction() == TripEvent.Action.STARTING_AT) {
                res += I18n.get("TripAction." + ev1.getActionName()) + " " + ev1.getLocation().getFullName() + "\n\n";
                continue;
            }
            // A ride is written as one entry that runs from boarding to the next EXIT_VEHICLE. The
            // inner loop advances i itself, so the outer loop resumes after that exit and skips
            // any events in between. If no exit follows, i ends at the last index and nothing is
            // written for that ride.
            if (ev1.getAction() == TripEvent.Action.ENTER_VEHICLE) {
                TripEvent ev2 = null;
                // advance to the matching exit event; skipped events are not listed
                for (int j = i + 1; j < events.size(); j++) {
                    i++;
                    if (events.get(i).getAction() == TripEvent.Action.EXIT_VEHICLE) {
                        ev2 = events.get(i);
                        break;
                    }
                }
                if (ev2 != null) {
                    String lineName = ev1.getDisplayLineName();
                    String mot = I18n.get("Mot_" + ev1.getMot());
                    // The mode prefix is added only when the lookup returns something non-empty
                    // that differs from its own key. A result equal to "Mot_" plus the code counts
                    // as untranslated and leaves the line name alone.
                    if (!mot.equals("Mot_" + ev1.getMot()) && mot.length() > 0) {
                        lineName = mot + " " + lineName;
                    }
                    // Both times use the app's timeformat resource. The entry reads: departure
                    // time, mode and line, towards text, "->", arrival time, exit stop.
                    res += DateTimeHelper.getTimeString(ev1.getPlannedTime(), context.getString(R.string.timeformat)) + " " + lineName + " " + ev1.getTowardsText() + " -> " +
                            DateTimeHelper.getTimeString(ev2.getPlannedTime(), context.getString(R.string.timeformat)) + " " + ev2.getLocation().getFullName() + "\n\n";
                }
                continue;
            }
            if (ev1.getAction() == TripEvent.Action.WALK) {
                res += I18n.get("TripAction." + ev1.getActionName()) + " " + ev1.getLocation().getFullName() + "\n\n";
                continue;
            }
        }

        return res;
    }

    @Override
    public String getLabel() {
        return "ShareTripCalendar";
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

        // Without a trip there is nothing to share, and no intent is started.
        if ((trips == null) || (trips.size() == 0)) {
            return false;
        }

        Trip trip = trips.get(0);

        String title = I18n.get("ShareTripsEmailHeader");
        title = title.replaceAll("<ORIGIN>", trip.getOrigin().getFullName());
        title = title.replaceAll("<DESTINATION>", trip.getDestination().getFullName());

        // Only the first via point is appended. Its name is taken from the origin of the partial
        // trip that starts at that via index.
        if (trip.getViaIndices().size() > 0) {
            title += " " + context.getResources().getString(R.string.via) + " "
                    + trip.getPartialTrip(trip.getViaIndices().get(0)).getOrigin().getFullName();
        }

        String content = createContent(trip);

        Intent intent = new Intent(Intent.ACTION_EDIT);
        // This MIME type routes the edit intent to a calendar app, where the user confirms the
        // event.
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("title", title);
        intent.putExtra("description", content);

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, trip.getPlannedDepartureStamp());
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, trip.getPlannedArrivalStamp());

        // setContext must have been called, because the context both supplies resources and
        // launches the activity.
        context.startActivity(intent);

        return false;
    }
}
