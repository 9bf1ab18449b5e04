/*
 * Requests EFA line details for one Line through XML_LINESTOP_REQUEST and parses the XML reply
 * into a list of Line objects with LineDetailResponseHandler. The parsed list is handed over by
 * passing this request to the listener, which then reads it through getLines. Aborts are retried
 * by resending a newly generated URL while the request is active, and live updates are passed on
 * as content updates.
 */
package com.ixvatro.efa.http.linedetail;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;

public class LineDetailRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener
{
	private Line line;
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private final IHttpListener listener;
	/**
	 * Counts resends after an abort; resending stops once it reaches 3, so at most four attempts
	 * are made.
	 */
	private int retries = 0;

	public LineDetailRequest(Line line, IHttpListener listener)
	{
		super(null);
		this.line = line;
		this.listener = listener;
	}

	public String generateUrl()
	{

		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).LineDetailRequest_BaseUrl;
		if(baseUrl == null)
		{
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		String url = baseUrl;

		if(!url.endsWith("/"))
		{
			url = url + "/";
		}
		url = url + "XML_LINESTOP_REQUEST?";
		url = url + "stopReqType=TTB";
		url = url + "&";
		// Without a line, the line parameter is left out.
		if(this.line != null)
		{
			url = url + "line=" + this.line.getEfaLineID();
		}

		// The configured extra parameters are appended directly after the line parameter, with no
		// "&" added here.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).LineFinderRequest_AdditionalParameters;
		if(permanentParameters != null)
		{
			url = url + permanentParameters;
		}
		// Only spaces are encoded, so "line=a b" becomes "line=a%20b"; other characters are left
		// as they are.
		return url.replaceAll(" ", "%20");
	}

	public void onAborted(HttpRequest request)
	{
		// Each retry builds the URL again from the current profile; once the retries are used up,
		// or the request is inactive, the HTTP return code is copied and the abort is reported
		// with this as source.
		if(isActive() && retries < 3)
		{
			retries++;

			String url = this.generateUrl();
			setActive(true);
			HttpRequest.request(url, false, this);
		}
		else
		{
			super.setReturnCode(request.getReturnCode());
			if(this.listener != null)
			{
				this.listener.onAborted(this);
			}
		}

	}

	public void onContentUpdate(HttpRequest request)
	{

	}

	public void onResponseReceived(HttpRequest request)
	{
		// Cleared before parsing so the list returned by getLines holds only this reply's lines.
		linesArray.clear();
		LineDetailResponseHandler handler = new LineDetailResponseHandler(linesArray);
		byte[] b = HttpRequest.readStreamToArray(request.getInputStream());
		HttpRequest.parseXmlResponse(b, handler);
		if(this.listener != null)
		{
			this.listener.onResponseReceived(this);
		}
	}

	@Override
	public void onContentUpdate(Object source, Object newContent)
	{
		if(this.listener != null)
		{
			this.listener.onContentUpdate(this);
		}
	}

	@Override
	public void start()
	{
		String url = generateUrl();
		HttpRequest.request(url, false, this);
	}

	public ArrayList<Line> getLines()
	{
		synchronized(this.linesArray)
		{
			return this.linesArray;
		}
	}

}
