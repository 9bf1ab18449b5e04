package com.ixvatro.efa.http.rop;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * An EFA request to get information about lines ROP.
 * 
 */
public class ROPRequest extends HttpGetRequest implements IHttpListener, LiveUpdateListener {

	/**
	 * Defines the mode of the request.
	 */
	private String mode;

	/**
	 * Defines the name of the searched line or the ODV.
	 */
	private String searchText;

	/**
	 * The listener for the request results.
	 */
	private final IHttpListener listener;

	/**
	 * The retries of this request.
	 */
	private int retries = 0;

	/**
	 * The type of the line request, currently this is "ROP".
	 */
	public String lineReqType = "ROP";

	/**
	 * The array that contains all found lines.
	 */
	private ArrayList<Line> linesArray = new ArrayList<Line>();
	private String notificationLineSearchParameters = "";

	/**
	 * Constructs a ROP request.
	 * 
	 * @param searchText
	 *            - the initial search text
	 */
	public ROPRequest(String searchText, IHttpListener listener) {
		super(null);
		this.searchText = searchText;
		this.mode = "line";
		this.listener = listener;
	}

	/**
	 * Constructs a ROP request.
	 * 
	 * @param searchText
	 *            - the initial search text
	 * @param mode
	 *            - value for the mode of the request
	 */
	public ROPRequest(String searchText, String mode, IHttpListener listener) {
		super(null);
		this.searchText = searchText;
		this.mode = mode;
		this.listener = listener;
	}

	/**
	 * Generates the URL for the request.
	 * 
	 * @return The URL for the HTTP request.
	 */
	@Override
	public String generateUrl() {
		String efaKey = ProfileManager.getInstance().getActiveEfaKey();
		String baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_BaseUrl;
		if (baseUrl == null) {
			baseUrl = AppConfig.getInstance().EfaConfigs.get(efaKey).BaseUrl;
		}
		String result = baseUrl;
		if (!result.endsWith("/")) {
			result += "/";
		}

		result += "XML_ROP_REQUEST?";
		result += "language=";
		result += I18n.usedLanguage;
		result += "&";
		if (lineReqType != null) {
			result += "lineReqType=" + lineReqType;
			result += "&";
		}
		result += "mode=" + mode;
		result += "&";
		// Search text is only added for the "odv" and "line" modes; with any other mode only the
		// spaces already in the URL are encoded and an extra "&" follows.
		if ((searchText != null) && !"".equals(searchText)) {
			String encodedText;
			try {
				encodedText = URLEncoder.encode(searchText, HttpRequest.URL_CHARSET_NAME).replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				encodedText = searchText;
			}
			if (mode.equals("odv")) {
				result += "name_rop=" + encodedText;
			} else if (mode.equals("line")) {
				result += "lineName=" + encodedText;
			}
			// The search text is encoded above; this replaces any remaining spaces in the whole
			// URL built so far.
			result = result.replace(" ", "%20");
			result += "&";
		}
		if (AppConfig.getInstance().ROPRequest_MergeSupplement) {
			// mergeSup=0 is added only when no earlier part of the URL already carries a mergeSup
			// value.
			if (!result.contains("mergeSup")) {
				result += "mergeSup=0";
				result += "&";
			}
		}
		String additionalParams = generateAdditionalParameterString();
		if (!"".equals(additionalParams)) {
			result += additionalParams;
			result += "&";
		}
		if (!"".equals(notificationLineSearchParameters)) {
			result += notificationLineSearchParameters;
			result += "&";
		}
		String permanentParams = AppConfig.getInstance().EfaConfigs.get(efaKey).ROPRequest_AdditionalParameters;
		if (permanentParams != null) {
			result += permanentParams;
			result += "&";
		}
		// Every appended part ends with "&", so the URL always ends with "&" or "?".
		return result;
	}

	/**
	 * Returns the found lines of this request as a set.
	 *
	 * @return the set of lines that were found by this request.
	 */
	public ArrayList<Line> getLines() {
		// The lock only covers handing out the reference; callers use the list without it.
		synchronized (linesArray) {
			return linesArray;
		}
	}

	@Override
	public void onAborted(HttpRequest httpRequest) {
		// The retry is only taken while the request is still active, and at most three times;
		// after that the abort goes to the listener.
		if (isActive() && (retries < 3)) // stop trying after 3 retries
		{
			retries++;
			String url = generateUrl();
			setActive(true);
			// The retry reuses this object as listener, so its response goes through
			// onResponseReceived like the first attempt.
			HttpRequest.request(url, false, this);
		} else {
			// The code reported is that of the last failed attempt.
			setReturnCode(httpRequest.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest httpRequest) {

	}

	@Override
	public void onContentUpdate(Object originObject, Object intermediateData) {
		if (listener != null) {
			listener.onContentUpdate(this);
		}
	}

	@Override
	public void onResponseReceived(HttpRequest httpRequest) {
		// The list is cleared and refilled in place, so a list obtained earlier through getLines
		// sees the new lines.
		linesArray.clear();
		ROPResponseHandler handler = new ROPResponseHandler(linesArray);
		byte[] b = HttpRequest.readStreamToArray(httpRequest.getInputStream());
		HttpRequest.parseXmlResponse(b, handler);
		if (listener != null) {
			listener.onResponseReceived(this);
		}
	}

	@Override
	public void start() {
		String url = generateUrl();
		HttpRequest.request(url, false, this);
	}

	public void setNotificationLineSearchParameters(String params) {
		this.notificationLineSearchParameters = params;
	}

}
