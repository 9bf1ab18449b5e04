/*
 * Sends a statistics GET request describing one leg of a trip and relays the outcome to a caller's
 * listener. The request registers itself as its own listener: aborts are retried up to three times
 * with a freshly generated URL, while content and response callbacks pass straight through.
 * generateUrl assembles all query parameters from the leg, the session and request IDs, and the
 * active profile's config.
 */
package com.ixvatro.efa.http.stat;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.profile.ProfileManager;

import java.net.URLEncoder;
import java.util.Calendar;

public class StatRequest extends HttpGetRequest implements
		IHttpListener {

	private PartialTrip partialTrip;
	private String sessionId;
	private String requestId;
	private int pos;
	private IHttpListener listener;
	private int retries;
	public StatRequest(PartialTrip pt, String sessionId, String requestId,
			int pos, IHttpListener listener) {
		this.partialTrip = pt;
		this.sessionId = sessionId;
		this.requestId = requestId;
		this.pos = pos;
		this.listener = listener;
		
		setBaseUrl(BASE_URL);
		
     }
	
	@Override
	public void onAborted(HttpRequest request) {
		// A retry happens only while still active and while fewer than three retries are done. The
		// state listener is told the attempt index starting at 0, so the first retry reports 0 of
		// 3.
		if (isActive() && retries<3)
		{
			retries++;
			String url = generateUrl();
			setActive(true);
			request(url,false,this);
			if (listener instanceof IHttpStateListener)
			{
				IHttpStateListener stateListener = (IHttpStateListener)listener;
				stateListener.onRetry(request, retries-1,3);
			}
		}
		else 
		{
			// Once retries are exhausted or the request is inactive, the last return code is
			// copied and the abort is reported with this request, not the inner one.
			setReturnCode(request.getReturnCode());			
			if (listener!=null)
				listener.onAborted(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		listener.onContentUpdate(request);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		listener.onResponseReceived(request);
	}
	
	/**
	 * Fetches the given URL directly; start() passes the generated one.
	 */
	public void start(String url) {
		setActive(true);		
		request(url,false,this);		
	}
	
	@Override
	public void start() {	
		
		String url = generateUrl();
		start(url);
		
	}
	
	@Override
	public String generateUrl() {

    	String efaKey = ProfileManager.getInstance().getActiveEfaKey();
    	// The stat-specific base URL from the active profile's config is used when set, otherwise
    	// the general BaseUrl.
    	String url = AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_BaseUrl;
    	if(url == null)
    		url = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
    	
		if (!url.endsWith("/"))
			url+="/";
		
		url+="XML_STAT_REQUEST?";
					
						
		url+="command=wStat&pool=ALLJPPAY";
		
		url+="&seID="+sessionId;
		
		url+="&";
		
		url+="reqID="+requestId;
		url+="&clientID=ultraLite&clientIP=&elem=jpUnit";	
		
		url+="&legPos="+pos;
		
		url+="&legFrom="+URLEncoder.encode(partialTrip.getOrigin().getName());
		// For a mot of 96 or above, fixed IDs replace the stop IDs; legFrom and legTo still carry
		// the names.
		url+="&legFromID="+(partialTrip.getMot()<96?partialTrip.getOrigin().getID():"99999997");
		url+="&legTo="+URLEncoder.encode(partialTrip.getDestination().getName());
		url+="&legToID="+(partialTrip.getMot()<96?partialTrip.getDestination().getID():"99999998");
		url+="&legTime=";
		url+="&tripTime=";
		url+="&jpUnit=";
		// The line parameter is omitted entirely when the leg's line has no name.
		if (partialTrip.getLine().getName()!=null)
			url+="&line="+URLEncoder.encode(partialTrip.getLine().getName());
		
		String opCode = partialTrip.getGenericAttributes().get("operatorCode");
		url+="&opCode="+(opCode == null ? "" : opCode);
		url+="&opName=";
		url+="&divaCode=";

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(partialTrip.getDepartureStamp());
		
		long year=c.get(Calendar.YEAR);
		// Calendar months are zero-based, hence the +1, and the time zone is the JVM default. For
		// 9:05:07 the time part adds 9*10000+5*100+7 = 90507, so the last six digits read 090507.
		long month=c.get(Calendar.MONTH)+1;
		long day=c.get(Calendar.DAY_OF_MONTH);
		long hr=c.get(Calendar.HOUR_OF_DAY);
		long min=c.get(Calendar.MINUTE);
		long sec=c.get(Calendar.SECOND);
		
		// timestamps are encoded as yyyyMMddHHmmss numbers
		long startTime=(long)(year*(double)10000000000L+month*(double)100000000L+day*(double)1000000+hr*(double)10000+min*(double)100+sec);
		url+="&startTime="+startTime;
		
		c.setTimeInMillis(partialTrip.getArrivalStamp());
		
		year=c.get(Calendar.YEAR);
		month=c.get(Calendar.MONTH)+1;
		day=c.get(Calendar.DAY_OF_MONTH);
		hr=c.get(Calendar.HOUR_OF_DAY);
		min=c.get(Calendar.MINUTE);
		sec=c.get(Calendar.SECOND);
		
		long endTime=(long)(year*(double)10000000000L+month*(double)100000000L+day*(double)1000000+hr*(double)10000+min*(double)100+sec);
		url+="&endTime="+endTime;
		
		url+="&userName=";
		
		// cTime records when the URL is built, taken from DateTimeHelper.now().
		c.setTimeInMillis(DateTimeHelper.now());
		
		year=c.get(Calendar.YEAR);
		month=c.get(Calendar.MONTH)+1;
		day=c.get(Calendar.DAY_OF_MONTH);
		hr=c.get(Calendar.HOUR_OF_DAY);
		min=c.get(Calendar.MINUTE);
		sec=c.get(Calendar.SECOND);
		
		long dateTime=(long)(year*(double)10000000000L+month*(double)100000000L+day*(double)1000000+hr*(double)10000+min*(double)100+sec);
		url+="&cTime="+dateTime;
		
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).StatRequest_AdditionalParameters;
		// Extra parameters from config are appended verbatim, with no separator added.
		if (permanentParameters!=null)
			url+=permanentParameters;
		
		return url;
	}

}
