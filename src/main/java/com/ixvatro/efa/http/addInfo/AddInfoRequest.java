package com.ixvatro.efa.http.addInfo;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Builds the ADDINFO_REQUEST URL from the active EFA profile, fetches it, and parses the XML into
 * notes; it is also its own HTTP listener and forwards each callback to the listener given in the
 * constructor with itself as the request.
 */
public class AddInfoRequest extends HttpGetRequest implements IHttpListener {
	/**
	 * AddInfoRequest sends a ADDINFO_REQUEST to the EFA-Server
	 * and delivers the result to the listener
	 */

	private String coordOutputFormat = AppConfig.getInstance().Map_Name;

	// handler for received additional notes-data
	private AddInfoResponseHandler handler;

	// Info-IDs used for filtering
	private ArrayList<String> filterInfoIds = new ArrayList<String>();

	// listener to deliver the results to
	private IHttpListener listener = null;

	// container for the parsed notes
	private final ArrayList<Note> notes = new ArrayList<Note>();
    
	public AddInfoRequest(IHttpListener listener) {
		this.listener = listener;
	}

	@Override
	public void abort() {
		super.abort();
		if (handler != null)
			handler.abort();
	}

	@Override
	public String generateUrl() {
		// generate an URL for sending the ADDINFO_REQUEST to the EFA-Server
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl;
		// Throws if the active EFA key has no entry in EfaConfigs; a missing AddInfo_BaseUrl falls
		// back to the general BaseUrl, and if both are null the endsWith call throws.
		baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_BaseUrl;
		if (baseUrl == null)
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		if (!baseUrl.endsWith("/"))
			baseUrl += "/";
		baseUrl += "XML_ADDINFO_REQUEST?";

		baseUrl += "language=";
		baseUrl += I18n.usedLanguage;


		// Every filter appended below ends with "&", so filterPublicationStatus can always be
		// added without a leading separator.
		baseUrl += "&";


        // All date filters use the device's local date, padded to DD-MM-YYYY, for example 5 March
        // 2024 becomes 05-03-2024; MONTH is zero-based, hence the +1.
        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        int currentMonth = cal.get(Calendar.MONTH)+1;
        int currentDay = cal.get(Calendar.DAY_OF_MONTH);

        String cYear, cMonth, cDay;

        cYear = (currentYear) +"";
        while(cYear.length()<4){
            cYear = "0"+cYear;
        }

        cMonth = (currentMonth) +"";
        if (cMonth.length()<2){
            cMonth = "0"+cMonth;
        }

        cDay = (currentDay) +"";
        if (cDay.length()<2){
            cDay = "0"+cDay;
        }

        // add filterDatePublication (not mandatory!)
        if(AppConfig.getInstance().AddInfoRequest_UseCurrentDatePublicatedFilter) {
            baseUrl += "filterDatePublication=" + cDay + "-" + cMonth + "-" + cYear + "&";
        }

        // add filterDateValid (not mandatory!)
        if(AppConfig.getInstance().AddInfoRequest_UseCurrentDateValidFilter) {
            baseUrl += "filterDateValid=" + cDay + "-" + cMonth + "-" + cYear + "&";
        }

        // add filterValidInterval (not mandatory!)
        if(AppConfig.getInstance().AddInfoRequest_UseSeparateValidIntervalFilter) {
            // interval from today until the same day next year
            baseUrl += "filterValidIntervalStart=" + cDay + "-" + cMonth + "-" + cYear + "&";
            // The interval end is the same day and month one year later, so 29 February yields an
            // end date of 29-02 in a non-leap year.
            int nextYear = currentYear+1;
            String cel = "";
            cel = (nextYear)+"";

            while(cel.length()<4){
                cel = "0"+cel;
            }

            baseUrl += "filterValidIntervalEnd=" + cDay + "-" + cMonth + "-" + cel + "&";
        }

        baseUrl += "filterPublicationStatus=current";

		// add filterInfoIDs (not mandatory!)
		for (String filterId : filterInfoIds)
			baseUrl += "&filterInfoID=" + filterId;

		// add coordOutputFormat (not mandatory!)
		if (coordOutputFormat != null)
			baseUrl += "&coordOutputFormat=" + coordOutputFormat;

		String addInfoParams = generateAdditionalParameterString();
		// Extra parameters from the subclass hook are appended only when non-empty, to avoid a
		// trailing "&".
		if (addInfoParams != null && addInfoParams.length()>0) baseUrl += "&"+addInfoParams;

		String configParams = AppConfig.getInstance().EfaConfigs.get(efaKey).AddInfo_AdditionalParameters;
		if (configParams != null) {
			// Configured parameters may be given with or without a leading "&"; exactly one
			// separator is ensured either way.
			if (!configParams.startsWith("&"))
				baseUrl += "&";
			baseUrl += configParams;
		}

		return baseUrl;
	}

	/**
	 * Returns the live list that the response handler fills, not a copy.
	 */
	public ArrayList<Note> getNotes() {
		return notes;
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {
		// forward the return-code to this request
		this.setReturnCode(httpRequest.getReturnCode());
		if (listener != null)
			listener.onAborted(this);
	}

	@Override
	public void onContentUpdate(HttpRequest httpRequest) {
		// forward the content-update to the consumer
		if (listener != null)
			listener.onContentUpdate(this);
	}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		// provide the listener with the result

		// parse the response
		if (this.isActive()) {

			// The handler is created only here, so abort() before a response has no parser to
			// stop.
			handler = new AddInfoResponseHandler(notes);
			handler.setLiveListener(getLiveListener());

			long time = System.currentTimeMillis();

			HttpRequest.parseXmlResponse(httpRequest.getInputStream(), handler);
			// Listeners are told of success only if parsing was not aborted; an aborted parse
			// delivers nothing.
			if (handler.isActive()) {
				Log.v("AddInfoRequest", "Parsing took "
						+ (System.currentTimeMillis() - time) + "ms.");
				// if the handler is still active, deliver the results
				if (listener != null)
					listener.onResponseReceived(this);
			}
		}
	}

	@Override
	public void start() {
		//TODO validate parameters before request
		String url = generateUrl();

		// tell the object that we are active now
		this.setActive(true);

		// send the request
		HttpRequest.request(url, false, this);
	}

	public ArrayList<String> getFilterInfoIds() {
		return filterInfoIds;
	}

	/**
	 * Null clears the current list; otherwise the caller's list is kept by reference, so later
	 * changes to it affect the next generated URL.
	 */
	public void setFilterInfoIds(ArrayList<String> filterInfoIds) {
		if (filterInfoIds == null)
			this.filterInfoIds.clear();
		else
			this.filterInfoIds = filterInfoIds;
	}

}
