package com.ixvatro.common.http;

import android.util.Log;
import android.util.Xml;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVHttpRequestError;
import com.ixvatro.efa.profile.ProfileManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base for all requests; each instance is a runnable run on its own thread, so the state below is
 * written by the worker thread and read by listeners.
 */
public abstract class HttpRequest extends PriorityRunnable {
	/**
	 * Connection timeout in ms.
	 */
	public static int CONNECTION_TIMEOUT = 30 * 1000;

	/**
	 * Negative codes are client-side outcomes and never collide with HTTP status codes, which are
	 * positive.
	 */
	public static final int ERROR_NO_NETWORK_AVAILABLE = -2;
	public static final int ERROR_TIMEOUT = -3;
	public static final int ERROR_PARSING = -4;

	public static final int ERROR_INTERNAL_CLIENT_ERROR = -99;

	protected static final int MAX_RUNNING_REQUESTS = 3;

	// Static fields

	public static String BASE_URL = null;

	/**
	 * Character set used for encoding URLs.
	 */
	public static String URL_CHARSET_NAME = "ISO_8859_1";

	/**
	 * Used by the overloads that take no encoding; it should stay in line with URL_CHARSET_NAME
	 * when the server charset changes.
	 */
	public static Xml.Encoding XML_ENCODING = Xml.Encoding.ISO_8859_1;

	/**
	 * Method for parsing XML responses.
	 * 
	 * @param response
	 * @param handler
	 */
	public static void parseXmlResponse(byte[] response, ContentHandler handler) {
		// Parse failures are only printed, so the handler may have seen a partial document and the
		// caller gets no signal.
		try {
			Xml.parse(new ByteArrayInputStream(response), XML_ENCODING,
					handler);

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method for parsing XML responses.
	 * 
	 * @param response
	 * @param encoding
	 * @param handler
	 */
	public static void parseXmlResponse(byte[] response, Xml.Encoding encoding,
			ContentHandler handler) {
		try {
			Xml.parse(new ByteArrayInputStream(response), encoding, handler);

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method for parsing XML responses.
	 * 
	 * @param in
	 * @param handler
	 */
	public static void parseXmlResponse(InputStream in, ContentHandler handler) {
		try {
			Xml.parse(in, XML_ENCODING, handler);

		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method for reading input stream to a byte array.
	 */
	public static byte[] readStreamToArray(InputStream in) {
		// Reads 512 bytes at a time into a buffer that starts at 40 KB (5 * 8 * 1024) and grows as
		// needed.
		byte[] b = new byte[512];
		int rb = 0;

		ByteArrayBuffer baf = new ByteArrayBuffer(5 * 8 * 1024);
		try {
			// read returns -1 at end of stream; a zero-byte read just loops again.
			while (rb >= 0) {
				rb = in.read(b);
				if (rb > 0)
					baf.append(b, 0, rb);
			}

			Log.v("HTTP", "Successfully read " + baf.length() + " bytes.");
		} catch (IOException e) {
			e.printStackTrace();
			// On an I/O error the bytes read so far are dropped and null is returned, so callers
			// must check for null.
			return null;
		}

		return baf.toByteArray();
	}

	/**
	 * Creates a new instance of {@link HttpGetRequest} and delegates
	 * processing to given {@link IHttpListener} if successful.
	 * 
	 * @param parameters
	 *            request parameters.
	 * @param callback
	 */
	public static void request(HashMap<String, String> parameters,
			boolean headRequest, IHttpListener callback) {
		// Fire-and-forget: the request runs on a new thread and no handle is returned, so it
		// cannot be aborted or tagged.
		HttpRequest r = new HttpGetRequest(parameters);
		r.setHttpListener(callback);
		r.isHeadRequest = headRequest;

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Creates a new instance of {@link HttpGetRequest} and delegates
	 * processing to given {@link IHttpListener} if successful.
	 * 
	 * @param parameters
	 *            request parameters.
	 * @param numberOfRetries
	 *            number of retries if request fails.
	 * @param callback
	 */
	public static void request(HashMap<String, String> parameters,
			boolean headRequest, int numberOfRetries, IHttpListener callback) {
		HttpRequest r = new HttpGetRequest(parameters);
		r.setHttpListener(callback);
		r.maxRetries = numberOfRetries;
		r.isHeadRequest = headRequest;

		Thread t = new Thread(r);
		t.start();
	}

	/**
	 * Creates a new instance of {@link HttpGetRequest} and delegates
	 * processing to given {@link IHttpListener} if successful.
	 * 
	 * @param url
	 *            URL to request.
	 * @param callback
	 */
	public static HttpRequest request(String url,
			HashMap<String, String> additionalHeaderFields, boolean headRequest,
			IHttpListener callback) {

		// Always plain HTTP here, even for an https URL; use the overload with numberOfRetries to
		// pick HTTPS by scheme.
		HttpRequest r = new HttpGetRequest(null);

		r.setUrl(url);
		r.additionalHeaderFields = additionalHeaderFields;
		r.setHttpListener(callback);
		r.isHeadRequest = headRequest;

		Thread t = new Thread(r);
		t.start();
		return r;
	}

	/**
	 * Creates a new instance of {@link HttpsGetRequest} for https URLs, else
	 * of {@link HttpGetRequest}, and delegates processing to given
	 * {@link IHttpListener} if successful.
	 * 
	 * @param url
	 *            URL to request.
	 * @param numberOfRetries
	 *            number of retries if request fails.
	 * @param callback
	 */
	public static HttpRequest request(String url,
			HashMap<String, String> additionalHeaderFields, boolean headRequest,
			int numberOfRetries, IHttpListener callback) {

		HttpRequest r = null;

		if (url.startsWith("https://")) {
			r = new HttpsGetRequest(null);
		} else {
			r = new HttpGetRequest(null);
		}
		r.setUrl(url);
		r.maxRetries = numberOfRetries;
		r.additionalHeaderFields = additionalHeaderFields;
		r.setHttpListener(callback);
		r.isHeadRequest = headRequest;

		Thread t = new Thread(r);
		t.start();

		return r;
	}

	/**
	 * Creates a new instance of {@link HttpGetRequest} and delegates
	 * processing to given {@link IHttpListener} if successful.
	 * 
	 * @param url
	 *            URL to request.
	 * @param callback
	 */
	public static HttpRequest request(String url, IHttpListener callback) {
		return HttpRequest.request(url, null, false, callback);
	}

	/**
	 * Creates a new instance of {@link HttpGetRequest} and delegates
	 * processing to given {@link IHttpListener} if successful.
	 * 
	 * @param url
	 *            URL to request.
	 * @param isHeadRequest
	 *            If <code>true</code> request is HEAD request, else GET.
	 * @param callback
	 */
	public static HttpRequest request(String url, boolean isHeadRequest,
			IHttpListener callback) {
		return HttpRequest.request(url, null, isHeadRequest, callback);
	}

	/**
	 * Creates a new instance of {@link HttpsGetRequest} for https URLs, else
	 * of {@link HttpGetRequest}, and delegates processing to given
	 * {@link IHttpListener} if successful.
	 * 
	 * @param url
	 *            URL to request.
	 * @param isHeadRequest
	 *            If <code>true</code> request is HEAD request, else GET.
	 * @param numberOfRetries
	 *            number of retries if request fails.
	 * @param callback
	 */
	public static HttpRequest request(String url, boolean isHeadRequest,
			int numberOfRetries, IHttpListener callback) {
		return HttpRequest.request(url, null, isHeadRequest, numberOfRetries,
				callback);
	}

	private String url;

	/**
	 * -1 until a request sets it; on success the subclasses overwrite it with 0, not 200.
	 */
	private int returnCode = -1;

	private IHttpListener httpListener = null;

	private LiveUpdateListener liveListener = null;

	/**
	 * Counts total attempts, not extra retries: with 3 the connection is tried at most three
	 * times, and 0 means no attempt.
	 */
	protected int maxRetries = 3;

	private Object tag;

	private boolean isActive = false;

	private AppConfig.EfaConfig efa = null;

	protected HashMap<String, String> additionalHeaderFields = null;

	private HashMap<String, String> additionalParameters = new HashMap<String, String>();

	private String baseUrl = null;

	protected boolean requiresEFASession = false;

	protected boolean isHeadRequest = false;

	protected long requestID = 0;
	public static AtomicLong globalRequestID = new AtomicLong();

	public HttpRequest() {
		super();
		
		// Starts at 1 and is unique per process; AtomicLong keeps it unique when requests are made
		// on several threads.
		this.requestID = globalRequestID.addAndGet(1);
		HttpRequestManager.getInstance().register(this);
	}

	/**
	 * Mark this request as aborted.
	 */
	public void abort() {
		// Clears the flag before telling the listener, so the listener already sees the request as
		// inactive.
		isActive = false;

		Log.d("HTTP", "Aborted with code " + getReturnCode() + ": " + getUrl());

		if (httpListener != null)
			httpListener.onAborted(this);
	}

	public void addHeader(String key, String value) {

		if (additionalHeaderFields == null) {
			additionalHeaderFields = new HashMap<String, String>();
		}

		additionalHeaderFields.put(key, value);
	}

	/**
	 * Builds key=value pairs joined by "&", in HashMap order; keys and values are appended without
	 * URL encoding.
	 */
	protected String generateAdditionalParameterString() {
		String s = "";

		if (additionalParameters != null) {
			Iterator<String> it = additionalParameters.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				s += key + "=" + additionalParameters.get(key);

				// The "&" goes before any bike entries added below, so a bike key in last place
				// leaves the string ending in "&".
				if (it.hasNext())
					s += "&";
				
				// If bike allowed then also specify maximum walking speed
				if (key.equals("bikeTakeAlong") &&
						("true".equals(additionalParameters.get(key)) || "1".equals(additionalParameters.get(key)))) {
					// When bike take-along is "true" or "1", the walking speed from the profile
					// (default 15) is added for both arrival and departure, unless already given
					// explicitly.
					int speed = ProfileManager.getInstance().getCurrentEfaPrefs().getInt("trITMOTvalue100", 15);
					if(!additionalParameters.containsKey("trITArrMOTvalue102")) {
						s += "trITArrMOTvalue102=" + String.valueOf(speed) + "&";
					}
					if(!additionalParameters.containsKey("trITDepMOTvalue102")) {
						s += "trITDepMOTvalue102=" + String.valueOf(speed) + "&";
					}
				}
			}
		}

		return s;
	}

	public String generateUrl() {
		// Only the instance baseUrl is checked; the static BASE_URL fallback in getBaseUrl is not
		// used here.
		if (baseUrl == null) {
			throw new IllegalArgumentException(
					"No base url set for HTTP request!");
		}

		String url = baseUrl;

		if (!url.endsWith("/"))
			url += '/';

		url += generateAdditionalParameterString();

		return url;
	}

	public HashMap<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public String getAdditionalParametersAsString() {
		return generateAdditionalParameterString();
	}

	public String getBaseUrl() {
		return (baseUrl != null) ? baseUrl : BASE_URL;
	}
	
	/**
	 * Method returning HTTP connection headers.
	 * 
	 * @param key header to retrieve value for
	 * @return header value
	 */
	public String getConnectionHeader(String key) {
		// The base has no headers; subclasses that record response headers override this.
		return null;
	}

	public AppConfig.EfaConfig getEfa() {
		return efa;
	}

	public MDVHttpRequestError getError(int returnCode) {
		String head = "";
		String text = "";

		// Timeouts are shown with the 4xx message; codes from 0 to 399 and the other negative
		// codes fall through to the generic message.
		if (returnCode == ERROR_NO_NETWORK_AVAILABLE) {
			head = I18n.get("Error_NoConnectionToServer.Header");
			text = I18n.get("Error_NoConnectionToServer.Description");
		} else if (returnCode == ERROR_TIMEOUT || (returnCode >= 400 && returnCode < 500)) {
			head = I18n.get("Error_Http4xx.Header");
			text = I18n.get("Error_Http4xx.Description");
		} else if (returnCode >= 500) {
			head = I18n.get("Error_Http5xx.Header");
			text = I18n.get("Error_Http5xx.Description");
		} else {
			head = I18n.get("Error_Http0.Header");
			text = I18n.get("Error_Http0.Description");
		}

		return new MDVHttpRequestError(head, text);
	}

	public IHttpListener getHttpListener() {
		return httpListener;
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}
	
	public long getRequestID() {
		return requestID;
	}

	/**
	 * Returns the response as UTF-8 decoded string.
	 */
	public String getResponseAsString() throws IOException {
		return getResponseAsString("UTF-8");
	}
	
	/**
	 * Returns the response as string.
	 * 
	 * @param encoding character encoding of the response
	 */
	public String getResponseAsString(String encoding) throws IOException {
		// Closes the stream when done, so the response can be read as a string only once.
		InputStream in = getInputStream();

		String s = "";

		if (in != null) {

			/*
			 * To convert the InputStream to String we use the
			 * Reader.read(char[] buffer) method. We iterate until the Reader
			 * return -1 which means there's no more data to read. We use the
			 * StringWriter class to produce the string.
			 */

			final int BUFFER_SIZE = 1024;

			final Writer writer = new StringWriter();
			final char[] buffer = new char[BUFFER_SIZE];

			int n;

			try {
				// The encoding name is checked here; an unknown name throws, and the finally block
				// still closes the stream.
				final Reader reader = new BufferedReader(
						new InputStreamReader(in, encoding));

				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}

			} finally {
				in.close();
			}

			s = writer.toString();

		}

		return s;
	}

	public int getReturnCode() {
		return returnCode;
	}

	public Object getTag() {
		return tag;
	}

	protected String getUrl() {
		return url;
	}

	public abstract InputStream getInputStream();
	
	public boolean isActive() {
		return isActive;
	}

	public boolean isRequiresEFASession() {
		return requiresEFASession;
	}

	@Override
	public abstract void run();

	public void setActive(boolean isActive) {
		this.isActive = isActive;
	}

	public void setAdditionalParameters(HashMap<String, String> postMap) {
		this.additionalParameters = postMap;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setEfa(AppConfig.EfaConfig efa) {
		this.efa = efa;
	}

	public void setHttpListener(IHttpListener callback) {
		this.httpListener = callback;
	}

	public void setLiveListener(LiveUpdateListener listener) {
		this.liveListener = listener;
	}

	public void setRequiresEFASession(boolean requiresEFASession) {
		this.requiresEFASession = requiresEFASession;
	}

	protected void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	protected void setUrl(String url) {
		this.url = url;
	}
}
