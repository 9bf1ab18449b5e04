/*
 * Sends a POST body with bounded retries and hands a 200 response to an optional listener. It
 * follows the same loop, error codes, header capture and stream closing as the GET request. The
 * static request helpers pick the HTTPS subclass by URL prefix, fill the fields directly and start
 * run on a new thread. Content-Type defaults to application/json, and no basic authentication is
 * applied.
 */
package com.ixvatro.common.http;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpPostRequest extends HttpRequest {
	/**
	 * Tag used for every log line of this request.
	 */
	private final static String LOG_TAG = "HTTP_POST";
	
	protected InputStream in;
    
    protected long lastServerContact = System.currentTimeMillis();    
    protected Map<String, String> connectionHeaders = null;
    
    /**
     * Written unchanged on every attempt.
     */
    protected byte[] requestBody = null;
    /**
     * A null value is replaced with application/json on the first attempt and kept for later ones.
     */
    protected String contentType = null;
    
    /**
     * HTTP-POST Request
     * 
     * @param url
     * @param data
     * @param type
     * @param listener
     */
	public static void request(String url, byte[] data, String type, IHttpListener listener) {		
		// Passes null headers, so only the Content-Type header is added, and leaves the inherited
		// retry limit in place.
		request(url, null, data, type, listener);
	}
	
	/**
	 * HTTP-POST Request
	 * 
	 * @param url
	 * @param additionalHeaderFields
	 * @param data
	 * @param type
	 * @param listener
	 */
	public static void request(String url, HashMap<String, String> additionalHeaderFields, byte[] data, String type, IHttpListener listener) {		
		HttpPostRequest postRequest;
		
		// check if the url starts with https -> request-object must be typed https
		if (url.startsWith("https://")) {
			postRequest = new HttpsPostRequest();
		} else {
			postRequest = new HttpPostRequest();
		}		
		postRequest.setUrl(url);
		// The caller's map is kept by reference and read during each attempt.
		postRequest.additionalHeaderFields = additionalHeaderFields;
		postRequest.requestBody = data;
		postRequest.contentType = type;
		postRequest.setHttpListener(listener);		
		
		Thread th = new Thread(postRequest);
		th.start();
	}
	
	/**
	 * HTTP-POST Request
	 * @param url
	 * @param additionalHeaderFields
	 * @param data
	 * @param type
	 * @param retries
	 * @param listener
	 */
	public static void request(String url, HashMap<String, String> additionalHeaderFields, byte[] data, String type, int retries, IHttpListener listener) {		
		HttpPostRequest postRequest;
		
		// check if the url starts with https -> request-object must be typed https
		if (url.startsWith("https://")) {
			postRequest = new HttpsPostRequest();
		} else {
			postRequest = new HttpPostRequest();
		}		
		postRequest.setUrl(url);
		postRequest.additionalHeaderFields = additionalHeaderFields;
		postRequest.requestBody = data;
		postRequest.contentType = type;
		// Overrides the inherited limit. A value of 0 or less means run makes no attempt and
		// aborts.
		postRequest.maxRetries = retries;
		postRequest.setHttpListener(listener);		
		
		Thread th = new Thread(postRequest);
		th.start();
	}
	
	public HttpPostRequest() {
    	super();
    }
    
    public HttpPostRequest(String url, String requestBody, IHttpListener listener) {
    	super();
    	setUrl(url);
    	// The string is encoded with the platform default charset.
    	this.requestBody = requestBody.getBytes();
    	setHttpListener(listener);	
    }

	public InputStream getInputStream() {
		return in;
	}
    
	public void run() {
		boolean done = false;
		int retries = 0;
		
		setActive(true);
		
		if (!GlobalDataManager.getInstance().isNetworkAvailable()) {
			setReturnCode(-2);
		} else {			
			while (!done && retries < maxRetries) {
				try {									
					MDVLogger.d(LOG_TAG, getUrl());
					
					// The URL is used as given, with no space escaping and no generated fallback,
					// unlike the GET request.
					URL url = new URL(getUrl());
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setRequestMethod("POST");
					if (contentType == null) { 
						contentType = "application/json";
					}
					conn.setRequestProperty("Content-Type", contentType);
					conn.setConnectTimeout(CONNECTION_TIMEOUT);
					conn.setReadTimeout(CONNECTION_TIMEOUT);
					
					// Additional header fields
					if (additionalHeaderFields != null) {	
						for (Map.Entry<String, String> entry: additionalHeaderFields.entrySet()) {
							conn.setRequestProperty(entry.getKey(), entry.getValue());
						}						
					}
					
					lastServerContact = System.currentTimeMillis();
					
					// Output must be enabled before getOutputStream, and that call opens the
					// connection.
					conn.setDoOutput(true);
					OutputStream os = conn.getOutputStream();
					os.write(requestBody);
					os.flush();
					os.close();
					
					if (connectionHeaders == null) {
						connectionHeaders = new HashMap<String, String>();
					}
					
					// Headers are read only after the body has been sent and the stream closed,
					// which completes the request.
					if (conn.getHeaderFields() != null) {
						for (String headerName: conn.getHeaderFields().keySet()) {	
							connectionHeaders.put(headerName, conn.getHeaderField(headerName));	
						}		
					}
					
					setReturnCode(conn.getResponseCode());
					lastServerContact = System.currentTimeMillis();
					MDVLogger.d(LOG_TAG, "Response code: " + getReturnCode());
					
					// Only 200 ends the loop. Other statuses keep the error stream and retry, and
					// the body is sent again.
					if (getReturnCode() == 200) {
						in = conn.getInputStream();
						lastServerContact = System.currentTimeMillis();
						done = true;
					} else {
						in = conn.getErrorStream();
					}		
				} catch (MalformedURLException e) {
					setReturnCode(-99);		
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					setReturnCode(-3);		
				} catch (SocketException e) {
					setReturnCode(-2);
					e.printStackTrace();
				} catch (UnknownHostException e) {
					setReturnCode(400);
					e.printStackTrace();
				} catch (IOException e) {
					setReturnCode(-99);
					e.printStackTrace();
				} catch (Exception ex) {
					setReturnCode(-99);
					ex.printStackTrace();
				}
							
				// Counts every attempt, including ones that threw, toward maxRetries.
				retries++;
				
				if (!done) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {}
				}				
			}
		}
	
		if (done) {			
			// Success reports 0 instead of 200. A listener exception turns it into -4 and aborts.
			setReturnCode(0);
			
			if (getHttpListener() != null) {
				try {
					getHttpListener().onResponseReceived(this);	
				} catch (Throwable ex) {
					ex.printStackTrace();
					setReturnCode(-4);
					abort();
				}		
			}				
		} else {					
			// The last attempt's code stays for callers, or -2 when there was no network.
			abort();
		}		
		
		setActive(false);
		
		// Closing happens after the listener call, so the body is unreadable once run returns.
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {/* */}
	}
	
	/**
	 * Unlike the GET request, start does not mark the request active first; that happens only once
	 * run begins on the new thread.
	 */
	public void start() {
		Thread th = new Thread(this);
		th.start();
	}
	
}
