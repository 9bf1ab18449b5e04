/*
 * Fetches one cycle path as JSON over HTTP GET. The URL is built from the configured base URL and
 * the id. start() marks the request active and sends it, with this object as its own listener. An
 * abort while the request is still active triggers up to three retries. A response is parsed into
 * rootNode, and then parseJsonResponse() runs before the outer listener hears of success, so that
 * subclasses have their results ready.
 */
package com.ixvatro.MDVCyclePlanner.http.cycle;

import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;

import java.net.SocketException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class CyclePathRequest extends HttpGetRequest implements IHttpListener {

	protected String id = "-1"; //no id is appended to the url
	private String extension = "json";
	private IHttpListener listener;
	private int retries = 0;
	protected JsonNode rootNode = null;
	ObjectMapper mapper = new ObjectMapper();
	
	public CyclePathRequest(IHttpListener listener, String cyclePathId) {
		this.listener = listener;
		this.id = cyclePathId;
	}

	@Override
	public void onAborted(HttpRequest request) {
		// Up to three retries, so four attempts in all. Each retry rebuilds the URL and passes
		// this object again as the listener.
		if (isActive() && retries < 3) {
			retries++;
			// Retry request
			String url = generateUrl();
			setActive(true);
			HttpRequest.request(url, this);
		}
		else {
			// Once retries run out, the failing request's return code is copied here, and the
			// listener is told about this wrapper.
			setReturnCode(request.getReturnCode());
			if (listener != null) {
				listener.onAborted(this);
			}
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
		// ignore
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		try {
			rootNode = mapper.readValue(request.getInputStream(), JsonNode.class);
			
			// An empty body leaves the mapper with no tree, and that case is reported as an abort.
			if (rootNode == null) {
				listener.onAborted(request);
				return;
			}
			parseJsonResponse();
			listener.onResponseReceived(this);
        } catch (SocketException e) {
        	rootNode = null;
            MDVLogger.e("CyclePathRequest", "Processing failed of url: " + request.getBaseUrl(), e);
            listener.onAborted(request);
		} catch (Exception e) {
            e.printStackTrace();
        	rootNode = null;
            MDVLogger.e("CyclePathRequest", "Processing failed of url: " + request.getBaseUrl(), e);
            listener.onAborted(request);
        }
	}

	/**
	 * Hook for subclasses. It runs after rootNode is set and before the listener is notified. It
	 * does nothing here.
	 */
	protected void parseJsonResponse() {
		
	}

	@Override
	public String generateUrl() {
		StringBuffer sb = new StringBuffer();
		String baseUrl = AppConfig.getInstance().CyclePaths_BaseUrl;
		// Adds a trailing slash if one is missing, so base "paths" with id "17" gives
		// "paths/17.json". With id "-1", the URL is just the base.
		if (!baseUrl.endsWith("/")) {
			baseUrl += "/";
		}
		sb.append(baseUrl);
		if (!id.equals("-1")) {
			sb.append(id).append(".").append(extension);
		}
		return sb.toString();
	}

	@Override
	public void start() {
		String url = generateUrl();
		setActive(true);
		HttpRequest.request(url, this);
	}
}
