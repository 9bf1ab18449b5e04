/*
 * Builds an EFA departure-monitor GET request for one stop and turns the XML reply into a list of
 * departures. start() builds the URL, records tracking events, marks the request active and sends
 * it with this object as the HTTP listener. onResponseReceived parses the stream through a
 * DepartureResponseHandler that fills the shared departures list, then passes the result to the
 * caller's listener. onAborted resends while the request is still active, at most three times,
 * before reporting the abort. Stop IDs are rewritten through a conversion table that
 * initStopIDConversion stores in GlobalDataManager under the EFA key.
 */
package com.ixvatro.efa.http.departure;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DepartureRequest extends HttpGetRequest implements IHttpListener
{
	private static final String TAG = "DepartureRequest";
	/**
	 * Static and shared by every instance; generateUrl reads only its "useStopPts" entry.
	 */
	public static HashMap<String, String> defaultParameterValues = new HashMap<String,String>();

	private boolean isArrivalTime;

	private boolean usePermanentAdditionalParameterString = false;
	private boolean useMergeDep = true;
	private String coordOutputFormat = "WGS84[DD.ddddd]";
	//Output
	private final ArrayList<Departure> departures = new ArrayList<Departure>();
	//Input / Output
	private long departureTime = 0;

	private IHttpListener listener = null;
	protected Odv odv = null;
	/**
	 * Counts resends in onAborted and is never reset here, so one instance gets at most three
	 * resends in its lifetime.
	 */
	private int retries = 0;
	private boolean usePlatformAccuracy = false;
	private boolean useRealtime = true;
	private boolean useAllStops = true;
	private boolean useStopPoints = true;
	private DepartureResponseHandler handler;

	public String tag = "";

	public DepartureRequest(Odv odv, IHttpListener listener)
	{
		this.odv = odv;
		this.listener = listener;
		setBaseUrl(HttpRequest.BASE_URL);
	}

	/**
	 * Keeps only lines with exactly four columns, split on tab, comma or semicolon. If the
	 * configured net filter is null every such line is kept; otherwise only lines whose first
	 * column equals the filter. Each kept line maps column 1 to "column3;column2", which
	 * getConvertedStopID splits back into id and net. A later duplicate key overwrites an earlier
	 * one.
	 */
	public static void initStopIDConversion(String efaKey, InputStream in)
	{
		HashMap<String, String> stopIDConversion = new HashMap<>();
		ArrayList<String> lines = TextHelper.readByLine(in);
		for (String line: lines)
		{
			String[] cols = line.split("\t|,|;");
			if (cols.length != 4) continue;
			if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter==null ||
					AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_StopIDConversion_NetFilter.equals(cols[0].trim()))
				stopIDConversion.put(cols[1].trim(), cols[3].trim() + ";" + cols[2].trim());
		}
		GlobalDataManager.getInstance().saveGlobalValue(efaKey + ".DepartureRequest.StopIDConversion", stopIDConversion);
	}

	/**
	 * Returns the id unchanged when no table is stored for the active EFA key. Example: default
	 * subnet 5000000 and id "5012345" reduce to "12345". If the table maps "12345" to "678;A" and
	 * net A has subnet 3000000, the result is "3000678". With no table entry the default subnet is
	 * added back, giving "5012345".
	 */
	private static String getConvertedStopID(String stopID)
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		int defaultSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_DefaultSubnet;
		//noinspection unchecked

		HashMap<String, String> stopIDConversion = (HashMap<String, String>) GlobalDataManager.getInstance().getGlobalValue(efaKey + ".DepartureRequest.StopIDConversion");

		String id = stopID;
		if (stopIDConversion != null)
		{
			// Only long numeric ids not starting with "800" are reduced modulo the default subnet;
			// e.g. subnet 5000000 and id 5012345 give 12345. Results of 100000 or more keep the
			// original id.
			if (id.length() > 5 && defaultSubnet != 0 && !id.startsWith("800") && id.matches("\\d+"))
			{
				int stopNumber = Integer.parseInt(id);
				int remainder = stopNumber % defaultSubnet;

				if (remainder < 100000)
					id = remainder + "";
			}
			String net=null;
			if(stopIDConversion != null)
			if (stopIDConversion.containsKey(id))
			{
				String[] parts = stopIDConversion.get(id).split(";");
				if (parts.length == 2)
				{
					id = parts[0];
					net = parts[1];
				}
			}
			// -1 means no subnet has been chosen yet. A net subnet that is missing or not positive
			// falls back to the default subnet.
			int subnet = -1;
			if (net != null)
			{
				int configuredSubnet = -1;
				if (AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.containsKey(net))
					configuredSubnet = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_Subnets.get(net);
				if (configuredSubnet > 0) subnet = configuredSubnet;
			}
			if (subnet == -1 && defaultSubnet > 0)
				subnet = defaultSubnet;
			// Only ids of one to six characters get the subnet added, and such an id is parsed as
			// an int.
			if (subnet > 0)
				if (id.length() > 0 && id.length() < 7)
					id = Integer.parseInt(id) + subnet + "";
		}
		return id;
	}

	@Override
	public void abort()
	{
		// Also stops the response handler, so onResponseReceived sees it as inactive and does not
		// notify the listener.
		super.abort();
		if(this.handler!=null)
			this.handler.abort();
	}


	/**
	 * Each fixed parameter is appended together with its trailing "&". The Odv parameter string
	 * follows that last "&". Config-level and per-instance extra parameters come last, each with
	 * its own leading "&".
	 */
	public String generateUrl()
	{
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url = getBaseUrl();

		if (!url.endsWith("/")) url += "/";
		url += "XML_DM_REQUEST";
		url += "?";
		url += "language=";
		url += I18n.usedLanguage;
		url += "&";
		url += "mode=direct";
		url += "&";
		url += "coordOutputFormat=" + coordOutputFormat;
		url += "&";
		if (useMergeDep)
		{
			url += "mergeDep=1";
			url += "&";
		}
		url += "maxTimeLoop=1";
		url += "&";
		url += "canChangeMOT=0";
		url += "&";
		if (useAllStops)
		{
			url += "useAllStops=1";
			url += "&";
		}
		// Realtime is requested only when the profile preferences hold no "useRealtime" key and
		// this request's flag is set.
		if (!ProfileManager.getInstance().getEfaPreferences().contains("useRealtime") && useRealtime)
		{
			url += "useRealtime=1";
			url += "&";
		}
		if (useStopPoints)
		{
			if (defaultParameterValues.containsKey("useStopPts"))
			{
				url += "useStopPts=" + defaultParameterValues.get("useStopPts");
				url += "&";
			}
		}

		url += "locationServerActive=1";
		url += "&";

		url += "depType=stopEvents";
		url += "&";

		url += "includeCompleteStopSeq=1";
		url += "&";

		if (departureTime > 0)
		{
			int time = DateTimeHelper.getTimeAsInt(departureTime);
			String timeStr = time + "";
			// Pads a three-digit time to four digits, e.g. 930 becomes "0930".
			if (time < 1000) timeStr = "0" + timeStr;
			url += "itdTime=" + timeStr + "&";

			int date = DateTimeHelper.getDateAsInt(departureTime);

			url += "itdDate=" + date + "&";
		}

		if (this.isArrivalTime)
		{
			url += "itdDateTimeDepArr=arr&";
		}

		// Works on a copy so the stop ID conversion does not change the Odv the caller passed in.
		Odv odv = this.odv.copy();
		odv.setID(getConvertedStopID(odv.getID()));
		url += odv.getParameterString("dm", HttpRequest.URL_CHARSET_NAME, usePlatformAccuracy);

		String additional = generateAdditionalParameterString();
		if (additional != null && additional.length() > 0)
		{
			url += "&";
			url += additional;
		}
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).DepartureRequest_AdditionalParameters;
		if (permanentParameters != null)
		{
			url += "&";
			url += permanentParameters;
		}
		if(usePermanentAdditionalParameterString)
		{
			url += "&"+permanentAdditionalParameterString;
		}

		return url;
	}


	public String getCoordOutputFormat()
	{
		return coordOutputFormat;
	}


	public ArrayList<Departure> getDepartures()
	{
		return departures;
	}


	public long getDepartureTime()
	{
		return departureTime;
	}

	public Odv getOdv()
	{
		return this.odv;
	}

	public boolean isUsePlatformAccuracy()
	{
		return this.usePlatformAccuracy;
	}

	public boolean isUseRealtime()
	{
		return this.useRealtime;
	}

	public void onAborted(final HttpRequest request)
	{
		// Rebuilds the URL on each resend, so it reflects the current settings and the active
		// profile.
		if (this.isActive() && this.retries < 3)
		{
			this.retries++;
			String url = this.generateUrl();
			this.setActive(true);
			HttpRequest.request(url, false, this);
		}
		else
		{
			// Copies the return code of the failed request before the listener is told, so the
			// listener sees why it failed.
			this.setReturnCode(request.getReturnCode());
			if (this.listener != null) this.listener.onAborted(this);
		}

	}

	public void onContentUpdate(final HttpRequest request)
	{
		if (this.listener != null) this.listener.onContentUpdate(this);
	}

	public void onResponseReceived(final HttpRequest request)
	{
		// A request that is no longer active drops the response without parsing it or notifying
		// anyone.
		if (this.isActive())
		{
			// Kept in a field so that abort() can stop a parse that is in progress.
			handler = new DepartureResponseHandler(departures);
			handler.setLiveListener(getLiveListener());
			long begin = System.currentTimeMillis();
			HttpRequest.parseXmlResponse(request.getInputStream(), handler);
			// The handler is inactive after an abort during parsing; then the listener gets no
			// callback.
			if(handler.isActive()) //abort
			{
				Log.v(TAG, "Parsing took " + (System.currentTimeMillis() - begin)+"ms.");

				for (Departure dep : this.departures)
				{
					// Tags each point with the coordinate format that was requested in the URL, so
					// later users read the coordinates in the right system.
					dep.getDeparturePoint().setMapName(coordOutputFormat);
				}
				this.setReturnCode(request.getReturnCode());
				if (this.listener != null) this.listener.onResponseReceived(this);
			}
		}

	}

	public void setCoordOutputFormat(String coordOutputFormat)
	{
		this.coordOutputFormat = coordOutputFormat;
	}

	public void setDepartureTime(long departureTime)
	{
		this.departureTime = departureTime;
	}

	public void setDepartureTime(long calcTime, boolean isArrivalTime)
	{
		this.departureTime = calcTime;
		this.isArrivalTime = isArrivalTime;
	}

	public void setUsePlatformAccuracy(boolean usePlatformAccuracy)
	{
		this.usePlatformAccuracy = usePlatformAccuracy;
	}

	public void setUseRealtime(boolean useRealtime)
	{
		this.useRealtime = useRealtime;
	}

	public void setUseMergeDep(boolean useMergeDep)
	{
		this.useMergeDep = useMergeDep;
	}
	public void setUseAllStops(boolean useAllStops){
		this.useAllStops=useAllStops;
	}

	public void setUseStopPoints(boolean useStopPoints)
	{
		this.useStopPoints = useStopPoints;
	}

	public void setUsePermanentAdditionalParameterString(boolean usePermanentAdditionalParameterString)
	{
		this.usePermanentAdditionalParameterString = usePermanentAdditionalParameterString;
	}
	public void start()
	{
		String url = this.generateUrl();
		if (ProfileManager.getInstance() != null)
		{
			String s;
			StateManager.getInstance().trackEvent(TAG, "OriginType", odv.getType(), 1);
			s = odv.getFullName() + " [" + odv.getType() + ";" + odv.getID()+"]";
			StateManager.getInstance().trackEvent(TAG, "Origin", s, 1);
			s = ProfileManager.getInstance().getDepartureParameterString();
			StateManager.getInstance().trackEvent(TAG, "Settings", s, 1);
		}
		// Set active before sending, since onAborted and onResponseReceived act only on an active
		// request.
		this.setActive(true);
		HttpRequest.request(url, false, this);
	}

}
