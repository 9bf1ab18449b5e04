/*
 * Shares trips as plain text through the device's SMS app. createContent joins formatTrip's output
 * for each trip. The first trip is preceded by the localized header with origin, destination and
 * via stops, and every trip adds its date, departure and arrival times and duration. share sends
 * an ACTION_SEND intent aimed at the default SMS package on API 19 and later, or an sms: view
 * intent on older versions. Formatting reads resources from the context, so setContext and
 * setTrips must be called before share.
 */
package com.ixvatro.MDVCyclePlanner.sharing.cycle;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.sharing.trips.ShareableTripProvider;

import java.util.List;

public class CycleSMSProvider implements ShareableTripProvider {
    private Context context;
    private List<Trip> trips;

    public CycleSMSProvider() {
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

        // The header is emitted only for the first trip, so a message covering several trips has a
        // single header.
        if(firstTrip) {
            String header = I18n.get("ShareTripsEmailHeader");
            header = header.replaceAll("<ORIGIN>",trip.getOrigin().getFullName());
            header = header.replaceAll("<DESTINATION>",trip.getDestination().getFullName());
            if(trip.getViaIndices().size()>0) {
                // Here the vias start on a new line instead of after a dash; via indices [1, 3]
                // yield the via text followed by the origins of partial trips 1 and 3 joined by "
                // - ".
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
            content += header + "\n\n";

        }
        


        content = "" + content;
        // Date
        String dstring;
        dstring = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), context.getString(R.string.timeformat));
        // The date prefix and its comma are left out when the helper returns null or an empty
        // string.
        if(dstring != null && !"".equals(dstring)) {
            content += dstring + ", ";
        }

        // Produces "departure - arrival (duration):" from the realtime stamps, with both times in
        // the app's time format.
        content += DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), context.getString(R.string.timeformat)) + " - " + DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), context.getString(R.string.timeformat)) + " (" +
                DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(), trip.getRealtimeArrivalStamp(),false) + "):\n";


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
        return "ShareTripSMS";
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
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public boolean share() {
        boolean ret = false;
		try {
            String message = createContent();
            // API 19 introduced the default SMS app query, so older versions fall back to opening
            // whatever handles sms: URIs with the text in sms_body.
            if (Build.VERSION.SDK_INT >= 19) { // At least KitKat
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
                // Can be null in case that there is no default, then the user would be able to choose
                if (defaultSmsPackageName != null) {
                    intent.setPackage(defaultSmsPackageName);
                }
                context.startActivity(intent);
            } else {
                // Older versions: open the SMS app via an sms: URI
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.setData(Uri.parse("sms:"));
                smsIntent.putExtra("sms_body", message);
                context.startActivity(smsIntent);
            }
            // Set only after startActivity returns; any exception leaves the result false.
            ret = true;
		}
		catch(Exception e) {
		}
        return ret;
	}
}
