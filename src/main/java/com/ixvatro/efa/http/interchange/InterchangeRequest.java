/*
 * Asks the EFA interchange service for a footpath through a stop and parses the reply into an
 * InterchangeInfo. The constructor turns the origin and destination Odvs into request identifiers
 * according to the InterchangeType. generateUrl combines those identifiers with language,
 * realtime, an accessibility scenario bitmask and an optional time, and start sends the URL with
 * this object as listener. onResponseReceived parses with a fresh InterchangeResponseHandler and
 * hands this request to the outer listener. onAborted resends up to three times before reporting
 * failure, and abort also stops a parse already under way.
 */
package com.ixvatro.efa.http.interchange;

import android.util.Log;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.IHttpStateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.StateManager;
import com.ixvatro.efa.basic.InterchangeInfo;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.ProfileManager;

public class InterchangeRequest extends HttpGetRequest implements IHttpListener {
    private String destinationIdentifier;
    private InterchangeResponseHandler handler;
    private String originIdentifier;

    private byte[] response;
   
    /**
     * When zero or less, itdTime and itdDate are left out of the URL.
     */
    protected long calcTime = 0;
    
    protected final String coordOutputFormat = AppConfig.getInstance().Map_Name;
    
    
    /**
     * Only takes effect when the profile preferences have no "useRealtime" entry.
     */
    private boolean useRealtime = true;

    
    private InterchangeInfo interchangeInfo = new InterchangeInfo();
    private IHttpListener listener = null;
    /**
     * Counts the retries made after an abort; onAborted reports failure once it reaches 3.
     */
    private int retries = 0;
    /**
     * Stays "unknown" until a handler has seen a serverID; it is updated after a successful parse
     * and on the final abort.
     */
    private String lastServerID = "unknown";

    /**
     * These seven flags are folded into the scenario number by calculateScenario; with all of them
     * true, as by default, it is 127.
     */
    private boolean useStairs = true;
    private boolean useRamp = true;
    private boolean useElevator = true;
    private boolean useEscalator = true;
    private boolean useIlluminated = true;
    private boolean useDangerous = true;
    private boolean useLevel = true;
    
    /**
     * Decides in calculateRequestIdentifier which Odv supplies each end and whether the area
     * suffix is added.
     */
    private final InterchangeType interchangeType;


    public InterchangeRequest(Odv originOdv, Odv destinationOdv, InterchangeType interchangeType, long time, IHttpListener listener) {
        interchangeInfo.setOrigin(originOdv);
        interchangeInfo.setDestination(destinationOdv);
        this.interchangeType = interchangeType;
        calcTime = time;
        this.listener = listener;

        // The identifiers are fixed here as strings; only setOrigin and setDestination can change
        // them afterwards.
        calculateRequestIdentifier();
        // generateUrl does not read this value; it builds the URL from the active profile's
        // BaseUrl.
        setBaseUrl(HttpRequest.BASE_URL);
    }

	@Override
	public void abort() {
		super.abort();
		// Stopping the handler as well makes its remaining SAX callbacks return at once, and
		// onResponseReceived then skips notification because handler.isActive() is false.
		if(handler !=null)
			handler.abort();
	}


    private void calculateRequestIdentifier() {
        // NORMAL goes from origin to destination, both with area. ENTRANCE goes from the origin's
        // bare global id to the origin with area. EXIT goes from the destination with area to its
        // bare global id. NONRELEVANT sets neither identifier.
        if (interchangeType.equals(InterchangeType.NORMAL)) {
            originIdentifier = calculateRequestIdentifier(interchangeInfo.getOrigin(), false);
            destinationIdentifier = calculateRequestIdentifier(interchangeInfo.getDestination(), false);
        } else if (interchangeType.equals(InterchangeType.ENTRANCE)) {
            originIdentifier = calculateRequestIdentifier(interchangeInfo.getOrigin(), true);
            destinationIdentifier = calculateRequestIdentifier(interchangeInfo.getOrigin(), false);
        } else if (interchangeType.equals(InterchangeType.EXIT)) {
            originIdentifier = calculateRequestIdentifier(interchangeInfo.getDestination(), false);
            destinationIdentifier = calculateRequestIdentifier(interchangeInfo.getDestination(), true);
        }
    }

    /**
     * For globalId "de:1" and area "2" this yields "de:1:2", or just "de:1" when isEntranceExit is
     * set; a null Odv yields an empty string. A non-null Odv must have additional stop
     * information.
     */
    public static String calculateRequestIdentifier(Odv odv, boolean isEntranceExit) {
        String returnString = "";
        if(odv != null) {
            if(isEntranceExit) {
                returnString = odv.getAdditionalStopInformation().globalId;
            } else {
                returnString = odv.getAdditionalStopInformation().globalId + ":" + odv.getArea();
            }
        }
        return returnString;
    }

    /**
     * Each allowed access type adds its bit: stairs 1, ramp 2, escalator 4, elevator 8,
     * illuminated 16, dangerous 32, level 64. For example, stairs plus elevator gives "9".
     */
    private String calculateScenario() {
        int scenario = 0;
        if (useStairs) {
            scenario++;
        }
        if (useRamp) {
            scenario+= 2;
        }
        if (useEscalator) {
            scenario+= 4;
        }
        if (useElevator) {
            scenario+= 8;
        }
        if (useIlluminated) {
            scenario+= 16;
        }
        if (useDangerous) {
            scenario+= 32;
        }
        if (useLevel) {
            scenario+= 64;
        }
        return String.valueOf(scenario);
    }

	
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String url= AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;

        if(!url.endsWith("/")) {
			url += "/";
		}
        url += "XML_INTERCHANGE_REQUEST?";

		// Sessions are requested with zero session and request IDs; requiresEFASession is
		// inherited.
		if(requiresEFASession) {
			url+= "sessionID=0";
			url+="&";
			url+= "requestID=0";
	        url += "&";
		}

        url += "language=";
        url += I18n.usedLanguage;
        url += "&";
        if (!ProfileManager.getInstance().getEfaPreferences().contains("useRealtime")) {
            if (useRealtime ) {
            url += "useRealtime=1";
            url += "&";
            }
        }
        url += "itIncidentDataPedestrian=1";
        url += "&";
        url += "itOptionsActive=1";
        url += "&";
        url += "ptOptionsActive=1";
        url += "&";
        url += "imparedOptionsActive=1";
        url += "&";
        url += "name_origin=" + originIdentifier;
        url += "&";
        url += "name_destination=" + destinationIdentifier;
        url += "&";
        url += "scenario=" + calculateScenario();
        url += "&";

        // The time is padded to four digits when below 1000, so a value of 930 is sent as "0930".
        if(calcTime > 0){
            int time = DateTimeHelper.getTimeAsInt(calcTime);
            String timeStr = ""+time;
            if(time < 1000){
                timeStr = "0"+time;
            }

            url += "itdTime=" + timeStr +"&";

            int date = DateTimeHelper.getDateAsInt(calcTime);
            url += "itdDate=" + date +"&";
        }

		// The URL keeps its trailing "&".
		return url;

	}


    public String getLastServerID() {
        return lastServerID;
    }

    public IHttpListener getListener() {
        return listener;
    }

    public byte[] getResponse() {
        return response;
    }

    public long getCalcTime() {
        return calcTime;
    }

    public InterchangeInfo getInterchangeInfo() {
        return interchangeInfo;
    }

    public boolean isUseStairs() {
        return useStairs;
    }

    public boolean isUseRamp() {
        return useRamp;
    }

    public boolean isUseElevator() {
        return useElevator;
    }

    public boolean isUseEscalator() {
        return useEscalator;
    }

    public boolean isUseIlluminated() {
        return useIlluminated;
    }

    public boolean isUseDangerous() {
        return useDangerous;
    }

    public boolean isUseLevel() {
        return useLevel;
    }

    @Override
    public void onAborted(HttpRequest request) {
        // Gives up when the request is no longer active or three retries have been used. The final
        // return code and server id are recorded and the listener is told with this request.
        if(!isActive() || retries >= 3) {
            // we're not active or we exceeded the maximum retries
            setReturnCode(request.getReturnCode());
            lastServerID = handler != null ? handler.getServerID() : "unknown";
            if(listener != null) {
                listener.onAborted(this);
            }
        } else {
            // The retry rebuilds the URL from current state and reactivates before resending. This
            // allows at most four attempts in total.
            retries++;
            String url = generateUrl();
            setActive(true);
            HttpRequest.request(url, false, this);
			// State listeners are told about the retry after it has been sent, with a zero-based
			// attempt index of 0, 1 or 2 and a maximum of 3.
			if(listener instanceof IHttpStateListener) {
				IHttpStateListener stateListener = (IHttpStateListener) listener;
				stateListener.onRetry(request, retries-1, 3);
			}
        }
    }

    @Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		if(isActive()){
	    	// Each response gets a new handler, and its constructor calls initialize on the shared
	    	// interchangeInfo, so a new parse starts from a freshly initialised object.
	    	handler = new InterchangeResponseHandler(interchangeInfo);
            long begin = System.currentTimeMillis();

            response = HttpRequest.readStreamToArray(request.getInputStream());

            HttpRequest.parseXmlResponse(
	        		response,
	        		handler
	        );
	        // False when abort() ran during parsing; the listener is then not notified.
	        if (handler.isActive()) {
	            // The logged time also covers reading the stream, not only parsing.
	            Log.v("InterchangeRequest", "Parsing took " + (System.currentTimeMillis() - begin) + "ms.");

	            lastServerID = handler.getServerID();
	            setReturnCode(request.getReturnCode());
	            // notify the listener
	            if (listener != null) {
	                listener.onResponseReceived(this);
	            }
	        }
		}
	}


    public void setDestination(String destinationIdentifier) {
        this.destinationIdentifier = destinationIdentifier;
    }

    public void setListener(IHttpListener listener) {
        this.listener = listener;
    }

    public void setOrigin(String originIdentifier) {
        this.originIdentifier = originIdentifier;
    }

    public void setCalcTime(long calcTime) {
        this.calcTime = calcTime;
    }

    public void setUseStairs(boolean useStairs) {
        this.useStairs = useStairs;
    }

    public void setUseRamp(boolean useRamp) {
        this.useRamp = useRamp;
    }

    public void setUseElevator(boolean useElevator) {
        this.useElevator = useElevator;
    }

    public void setUseEscalator(boolean useEscalator) {
        this.useEscalator = useEscalator;
    }

    public void setUseIlluminated(boolean useIlluminated) {
        this.useIlluminated = useIlluminated;
    }

    public void setUseDangerous(boolean useDangerous) {
        this.useDangerous = useDangerous;
    }

    public void setUseLevel(boolean useLevel) {
        this.useLevel = useLevel;
    }

    @Override
    public void start() {
		// construct request
		String url = generateUrl();
        // Records both identifiers as analytics events before the request is sent.
        StateManager.getInstance().trackEvent("InterchangeRequest", "Originidentifier", originIdentifier, 1);
        StateManager.getInstance().trackEvent("InterchangeRequest", "Destinationidentifier", destinationIdentifier, 1);

		// we default to active
		setActive(true);

		// execute request
		HttpRequest.request(url, false, this);
	}

    /**
     * Sends the given URL as it is, with no generateUrl and no tracking; a retry from onAborted
     * still rebuilds the URL with generateUrl.
     */
    public void start(String baseUrl) {
        // we default to active
        setActive(true);

        // execute request with the given URL
        HttpRequest.request(baseUrl, false, this);
    }

    public enum InterchangeAccessType {
        ELEVATOR,
        ESCELATOR,
        RAMP,
        STAIRS,
        LEVEL,
        MISSINGDATA,
        INTERCHANGENOTFOUND
    }

    public enum InterchangeType {
        ENTRANCE,
        NORMAL,
        EXIT,
        NONRELEVANT
    }
}
