/*
 * Builds and sends an HTTP POST asking the EFA server about monitored trips, then parses the XML
 * reply back into the same job objects it was given. generateUrl picks the configured base URL for
 * the active profile, generatePostData encodes each job's journeys as numbered form fields, and
 * start fires the request with this object as its own callback. onResponseReceived runs a
 * JourneyCheckResponseHandler over the body, which adds delays and disruptions to those jobs, and
 * only then notifies the outer listener. The isActive flag is set by start and cleared after that
 * notification; responses arriving while it is false are ignored.
 */
package com.ixvatro.efa.http.JourneyCheck;

import android.util.Log;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJob;
import com.ixvatro.efa.basic.tripMonitoring.TripMonitoringJourney;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class JourneyCheckRequest extends HttpPostRequest implements IHttpListener
{
	/**
	 * Shared with the response handler, which writes its results into these same job objects.
	 */
	private ArrayList<TripMonitoringJob> tripMonitoringJobs = new ArrayList<TripMonitoringJob>();
	private JourneyCheckResponseHandler handler;
	/**
	 * When true, placeholder session and request IDs of 0 are sent ahead of the other fields.
	 */
	protected boolean requiresEFASession = false;
	private final String LOG_TAG = "JourneyCheckRequest"; 
	private IHttpListener listener;
	private boolean isActive = false; 
	
	public JourneyCheckRequest(ArrayList<TripMonitoringJob> trippMonitoringJobs, IHttpListener listener)
	{
		this.tripMonitoringJobs = trippMonitoringJobs;
		this.listener = listener;
	}

	@Override
	public String generateUrl()
	{
		String key = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(key).JourneyCheckRequest_BaseUrl;
		// Falls back to the profile's general base URL when no dedicated journey-check URL is
		// configured.
		if (baseUrl == null){
			baseUrl = AppConfig.getInstance().EfaConfigs.get(key).BaseUrl;
		}
		
		// Guarantees exactly one slash before the endpoint name, so a base ending in "efa" yields
		// "efa/XML_JOURNEYCHECK_REQUEST".
		if (!baseUrl.endsWith("/")) 
			baseUrl += "/";
		
		return baseUrl + "XML_JOURNEYCHECK_REQUEST";
	}
	
	private String generatePostData()
	{
		StringBuilder data = new StringBuilder();
		if (requiresEFASession)
		{
			data.append("sessionID=0"); data.append("&");
			data.append("requestID=0"); data.append("&");
		}
		data.append("language=");		data.append(I18n.usedLanguage);

		if (tripMonitoringJobs != null)
		{
			// Indices are 1-based and jobs without journeys are skipped without renumbering, so
			// numbering can have gaps: jobs 1 and 3 may be sent with no job 2.
			for (int i = 1; i <= tripMonitoringJobs.size(); i++)
			{
				TripMonitoringJob job = tripMonitoringJobs.get(i - 1);
				if (job.getJourneys()==null || job.getJourneys().size()==0) 
					continue;
					
				data.append("&");				
				data.append("job"+i+"JobId="+job.getId());
				
				for (int y = 1; y <= job.getJourneys().size(); y++)
				{
					TripMonitoringJourney journey = job.getJourneys().get(y - 1);
					
					if (journey.getLine() != null){
						// Field names combine job and journey numbers, e.g. the line of journey 1
						// in job 2 is sent as "job2MO1Line=".
						data.append("&job"+i+"MO"+y+"Line="+journey.getLine().getEfaLineID("<net>:<branch><line>:<lineExt>:<dir>:"));
					}
					
					if (journey.getStops() != null){
						// Counts only stops whose MonitorStop attribute is "true", so the second
						// monitored stop of that journey becomes "job2MO1Stop2Id" even if
						// unmonitored stops came between.
						int stopcounter = 1;
						
						for (Odv stop : journey.getStops()){
							if (stop.getAttributes().containsKey("MonitorStop")==true && "true".equals(stop.getAttribute("MonitorStop"))){
								
								if (stop.getID() != null)
									data.append("&job"+i+"MO"+y+"Stop"+stopcounter+"Id="+stop.getID());
								
								if (stop.getAdditionalStopInformation() != null){
									if (stop.getAdditionalStopInformation().area != null)
										data.append("&job"+i+"MO"+y+"Stop"+stopcounter+"Area="+stop.getAdditionalStopInformation().area);
									if (stop.getAdditionalStopInformation().globalId != null)
										data.append("&job"+i+"MO"+y+"Stop"+stopcounter+"Gid="+stop.getAdditionalStopInformation().globalId);						
								}
								stopcounter++;
							}
						}
					}
					
					// Every journey is sent with today's date rather than a date of its own.
					data.append("&job"+i+"MO"+y+"Date="		+ DateTimeHelper.getDateString(DateTimeHelper.now(), "yyyyMMdd"     ));
					
					// -1 marks an unset time bound, in which case the field is omitted.
					if (journey.getFilter().getFromTime() != -1)
						data.append("&job"+i+"MO"+y+"DepTime="	+ DateTimeHelper.getTimeString(journey.getFilter().getFromTime(), "HHmm"));
					
					if (journey.getFilter().getToTime() != -1)
						data.append("&job"+i+"MO"+y+"ArrTime="	+ DateTimeHelper.getTimeString(journey.getFilter().getToTime(), "HHmm"));
				}
			}
		}

		return data.toString();
	}
	
	public ArrayList<TripMonitoringJob> getTripMonitoringJobs() { 
		return tripMonitoringJobs; 
	}
	
	
	public boolean isActive()
	{
		return isActive;
	}

	public void start()
	{
		isActive = true;
		MDVLogger.d(LOG_TAG, generatePostData());
		request(generateUrl(), generatePostData().getBytes(), "", this);
	}
	
	public void onAborted(final HttpRequest request)
	{
		listener.onAborted(request);
	}

	public void onContentUpdate(final HttpRequest request)
	{

	}
	
	public void onResponseReceived(final HttpRequest request) 
	{
		if (!isActive())
			return;

		// A fresh handler per response, so parse state never carries over between requests.
		handler = new JourneyCheckResponseHandler(tripMonitoringJobs);

		final long start = System.currentTimeMillis();
		final byte[] document = readStreamToArray(request.getInputStream());
		parseXmlResponse(document, handler);
		// If the handler was aborted during parsing, the listener is not notified and isActive
		// stays true.
		if (handler.isActive())									// was the callback triggered without being aborted ?
		{
			Log.v("JourneyCheckReuqest", "Parsing took "+(System.currentTimeMillis() -start)+"ms.");
			
			if (listener != null){
				listener.onResponseReceived(this);
			}
			isActive = false;
		}
		
	}
	
}
