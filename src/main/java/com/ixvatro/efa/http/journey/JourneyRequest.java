/*
 * Builds an EFA XML_JOURNEY_REQUEST GET URL from the active profile's configuration, the origin,
 * the destination, optional via points, an optional date and time, and an optional interval. It
 * then sends that URL and parses the XML reply with a JourneyResponseHandler into the shared
 * journeys list, which callers read through getJourneys. start must run first: it sets the request
 * active, and replies that arrive while the request is inactive are ignored. An abort stops the
 * HTTP request and the parser, and is passed on to the listener.
 */
package com.ixvatro.efa.http.journey;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

//XML_JOURNEY_REQUEST
public class JourneyRequest extends HttpGetRequest implements IHttpListener
{
	private Odv origin;
	private Odv destination;
	/**
	 * Defaults to an empty list, but the second constructor may replace it with null, which
	 * generateUrl treats as having no via points.
	 */
	private List<ViaPoint> vias = new ArrayList<ViaPoint>();
	private boolean useRealtime = false;
	/**
	 * The same list instance is handed to each response handler and filled in place, so
	 * getJourneys returns the live parse result.
	 */
	private ArrayList<TripMonitoringJourney> journeys = new ArrayList<TripMonitoringJourney>();
	private IHttpListener listener;
	private JourneyResponseHandler handler;
	/**
	 * -1 means no time is given, and generateUrl then leaves out itdDate and itdTime.
	 */
	private long dateTime = -1;
	/**
	 * -1 means the intervall parameter is left out.
	 */
	private int intervall = -1;

	public JourneyRequest(Odv origin, Odv destination, long dateTime, int intervall, IHttpListener listener)
	{
		this.origin = origin;
		this.destination = destination;
		this.dateTime = dateTime;
		this.intervall = intervall;
		this.listener = listener;
	}

	public JourneyRequest(Odv origin, Odv destination, List<ViaPoint> vias, long dateTime, int intervall, IHttpListener listener)
	{
		this.origin = origin;
		this.destination = destination;
		this.vias = vias;
		this.dateTime = dateTime;
		this.intervall = intervall;
		this.listener = listener;
	}

	@Override
	public String generateUrl()
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// A journey-specific base URL in the EFA config takes priority; the general BaseUrl is
		// used only when it is null.
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).JourneyRequest_BaseUrl;
		if(baseUrl == null)
		{
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		String url = baseUrl;

		// Ensures exactly one slash between the base URL and the endpoint name, so a base ending
		// in "/efa" becomes ".../efa/XML_JOURNEY_REQUEST?".
		if(!url.endsWith("/"))
		{
			url = url + "/";
		}

		url = url + "XML_JOURNEY_REQUEST?";
		// requiresEFASession comes from the superclass; when it is set, the session and request
		// IDs are sent as zero.
		if(super.requiresEFASession)
		{
			url = url + "sessionID=0";
			url = url + "&";
			url = url + "requestID=0";
			url = url + "&";
		}
		url = url + "language=";
		url = url + I18n.usedLanguage;
		url = url + "&";
		url = url + "useRealtime=" + (this.useRealtime ? "1" : "0");
		url = url + "&";
		// origin and destination are dereferenced unconditionally, so both must be non-null before
		// generateUrl runs.
		url = url + this.origin.getParameterString("origin", HttpRequest.URL_CHARSET_NAME);
		url = url + "&";
		url = url + this.destination.getParameterString("destination", HttpRequest.URL_CHARSET_NAME);
		if(this.vias != null)
		{
			for(ViaPoint vp : this.vias)
			{
				url = url + "&";
				url = url + vp.getPoint().getParameterString("via", HttpRequest.URL_CHARSET_NAME);
			}
		}

		// The same timestamp is split into a date part (yyyyMMdd) and a time part (HHmm), so a
		// time of 14:05 becomes itdTime=1405.
		if(this.dateTime != -1)
		{
			url = url + "&itdDate=";
			url = url + DateTimeHelper.getDateString(this.dateTime, "yyyyMMdd");
			url = url + "&itdTime=";
			url = url + DateTimeHelper.getTimeString(this.dateTime, "HHmm");
		}

		if(this.intervall != -1)
		{
			url = url + "&intervall=";
			url = url + this.intervall;
		}

		// Any superclass parameters are appended only when the string is non-empty, which avoids a
		// dangling "&".
		String additional = generateAdditionalParameterString();
		if(additional != null && additional.length() > 0)
		{
			url = url + "&";
			url = url + additional;
		}

		return url;
	}

	public ArrayList<TripMonitoringJourney> getJourneys()
	{
		return this.journeys;
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		// Stops the underlying request, then tells the parser to ignore any further SAX events,
		// then informs the listener, and finally marks this request inactive.
		super.abort();
		if(this.handler != null)
		{
			this.handler.abort();
		}
		if(this.listener != null)
		{
			this.listener.onAborted(request);
		}
		setActive(false);
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{
		if(this.listener != null)
		{
			this.listener.onContentUpdate(request);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		// After an abort or a finished response the request is inactive, so late replies are
		// dropped here.
		if(this.isActive())
		{
			// A new handler is created for each reply, but it writes into the same journeys list
			// and clears it when the journeys element starts.
			this.handler = new JourneyResponseHandler(this.journeys);
			long begin = System.currentTimeMillis();
			byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
			HttpRequest.parseXmlResponse(response, this.handler);
			// If onAborted stopped the handler while parsing, the listener gets no response
			// callback, because onAborted has already reported the abort.
			if(this.handler.isActive())
			{
				Log.v("JourneyReuqest", "Parsing took " + (System.currentTimeMillis() - begin) + "ms.");
				if(this.listener != null)
				{
					// Passes this rather than the raw HTTP request, so the listener can call
					// getJourneys.
					this.listener.onResponseReceived(this);
				}
				setActive(false);
			}
		}
	}

	public void setUseRealtime(boolean useRealtime)
	{
		this.useRealtime = useRealtime;
	}

	public void start()
	{
		String url = generateUrl();
		// The request is marked active before it is sent, because onResponseReceived ignores
		// replies while inactive.
		setActive(true);
		HttpRequest.request(url, false, this);
	}

}
