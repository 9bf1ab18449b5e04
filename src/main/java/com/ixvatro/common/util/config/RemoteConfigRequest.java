package com.ixvatro.common.util.config;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.AppConfig;

import java.io.IOException;

/**
 * Downloads a remote configuration: a JSON object whose members are AppConfig fields.
 */
public class RemoteConfigRequest extends HttpGetRequest {

	private AppConfig remoteConfig;

	public RemoteConfigRequest(String url, IHttpListener listener) {
		super(url, listener);
	}

	/** Runs this request (with its URL) on its own thread. */
	@Override
	public void start() {
		setActive(true);
		new Thread(this).start();
	}

	/** The downloaded configuration; null if the response can't be read. */
	public synchronized AppConfig getRemoteConfig() {
		if (remoteConfig == null) {
			try {
				remoteConfig = new Gson().fromJson(getResponseAsString("UTF-8"), AppConfig.class);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JsonParseException e) {
				e.printStackTrace();
			}
		}
		return remoteConfig;
	}
}
