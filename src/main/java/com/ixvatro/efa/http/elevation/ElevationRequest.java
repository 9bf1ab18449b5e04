/*
 * Builds a GET request for a path's elevation profile image and parses the XML reply into an
 * ElevationData that the request holds. start builds the URL from the active profile's
 * configuration, marks the request active and sends it with this object as the HTTP listener.
 * onResponseReceived parses the body with a new ElevationRequestResponseHandler that writes into
 * the shared elevationData, copies the return code and passes this request on to the outer
 * listener. setSize has to be called before start to change the image parameters in the URL.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

public class ElevationRequest extends HttpGetRequest implements IHttpListener {
    private ElevationRequestResponseHandler handler;

    /**
     * A negative width or height leaves its parameter out of the URL; the scaled pair is sent as
     * imageWidthO and imageHeightO.
     */
    private int imageWidth = 345;
    private int imageHeight = 400;
    private int imageWidthScaled = 345;
    private int imageHeightScaled = 42;

	/**
	 * Appended without encoding, either after "&pathId=" or straight after a base URL that ends in
	 * "=".
	 */
	String pathId = "-1";
	
	/**
	 * The same object goes to every handler built in onResponseReceived and is what
	 * getElevationData returns, so callers read the parsed result here after being notified.
	 */
	ElevationData elevationData = new ElevationData();
	
	private final IHttpListener listener; 

	
	public ElevationRequest(IHttpListener listener,String pathId) {
        this.listener = listener;
        this.pathId=pathId;
	}
	
	@Override
	public String generateUrl() {
		StringBuffer retVal = new StringBuffer();
		
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// A profile-specific elevation base URL wins; the general BaseUrl is used only when it is
		// null.
		String baseUrl= AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if(baseUrl==null) {
			baseUrl= AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		
		retVal.append(baseUrl);
		// a base URL ending in "=" already carries the request up to the path id
		if(!baseUrl.endsWith("=")) {
        // Adds a slash only when one is missing, so a base with or without a trailing slash gives
        // the same request path.
        if(!baseUrl.endsWith("/"))
        	retVal.append("/");
		retVal.append("XML_ELEVATION_REQUEST?");
		retVal.append("language=" + I18n.usedLanguage + "&");
        retVal.append("command=ElevationProfile%3A1");

        retVal.append("&imageFormat=PNG");
        
        if(imageWidth >= 0){
            retVal.append("&imageWidth=").append(imageWidth);
        }
        if(imageHeight >= 0){
            retVal.append("&imageHeight=").append(imageHeight);
        }
        
        if(imageWidthScaled >= 0){
            retVal.append("&imageWidthO=").append(imageWidthScaled);
        }
        if(imageHeightScaled >= 0){
            retVal.append("&imageHeightO=").append(imageHeightScaled);
        }
        
        
        retVal.append("&addYAxis=1");
        
        
        retVal.append("&pathId=");
		}
        retVal.append(pathId);
		// Extra configured parameters are appended in both branches, so they always follow the
		// path id.
		String permanentParameters = AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_AdditionalParameters;    	
		if(permanentParameters!=null) {
			retVal.append("&");
			retVal.append(permanentParameters);
		}
		return retVal.toString();	
	}

	
	@Override
	public String getBaseUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		// Same fallback as generateUrl; both must change together or the reported base and the URL
		// actually sent will differ.
		String baseUrl= AppConfig.getInstance().EfaConfigs.get(efaKey).ElevationRequest_BaseUrl;
		if(baseUrl==null) {
			baseUrl= AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		return baseUrl;
	}

	public ElevationData getElevationData() {
		return elevationData;
	}

	
	@Override
	public void onAborted(HttpRequest request) {
		
			if(listener!=null)
				listener.onAborted(request);
		
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		// A response that arrives after the request has been deactivated is dropped without
		// parsing or notifying anyone.
		if(isActive()){
	    	handler = new ElevationRequestResponseHandler(elevationData);
	        byte[] response = HttpRequest.readStreamToArray(request.getInputStream());
	       
	        HttpRequest.parseXmlResponse(
	        		response,
	        		handler
	        );
	        // The return code is copied before notifying, and the listener receives this request
	        // rather than the raw HttpRequest so it can call getElevationData; onAborted, by
	        // contrast, forwards the raw request.
	        setReturnCode(request.getReturnCode());
	        // notify the listener
	        if(listener!=null)
	        listener.onResponseReceived(this);
		}
	}


    /**
     * Only URLs built afterwards are affected, because start calls generateUrl each time.
     */
    public void setSize(int imageWidth, int imageHeight, int imageWidthScaled, int imageHeightScaled) {
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.imageWidthScaled = imageWidthScaled;
        this.imageHeightScaled = imageHeightScaled;
    }

	/**
	 * Activation happens before sending so that the isActive check in onResponseReceived lets the
	 * reply through.
	 */
	@Override
	public void start() {	
		
		// construct request
		String url = generateUrl();

		// we default to active
		setActive(true);
		
		// execute request
		HttpRequest.request(url, false, this);
	}
}
