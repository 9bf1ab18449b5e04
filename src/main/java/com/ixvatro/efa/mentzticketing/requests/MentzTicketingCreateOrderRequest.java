/*
 * Posts an empty body with a bearer token to the createorder endpoint. Success depends only on
 * return code 0; the body is only logged. Any other code, or an IOException while reading the
 * body, reports failure. The stored status is then mapped by createMentzTicketingError under the
 * PURCHASE process, the same as the addtocart request.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;

import java.io.IOException;
import java.util.HashMap;

/**
 * Create an order in the mentz ticketing system
 */
public class MentzTicketingCreateOrderRequest extends
		AbstractMentzTicketingRequest {
	private String token;

	public MentzTicketingCreateOrderRequest(MentzTicketingRequestListener listener,
			String token) {
		this.listener = listener;
		this.token = token;
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		MentzTicketingError error = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
		if (httpStatusCode == 401) {
			error = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
		} else if (httpStatusCode == -4) {
			error = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
		} else if (httpStatusCode == -2) {
			error = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
		} else if (httpStatusCode == -99) {
			// aborted requests keep the unknown error
		} else if (httpStatusCode == -3 ||
				(httpStatusCode >= 400 && httpStatusCode < 500)) {
			error = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
		}

		error.setProcess(MentzTicketingError.Process.PURCHASE);
		return error;
	}

	@Override
	protected String getLogTag() {
		return "MentzTicketingCreateOrderRequest";
	}

	/**
	 * An empty string gives a zero-length body that is still sent as application/json.
	 */
	private String getPostData() {
		return "";
	}

	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/"
				+ "rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/createorder";
	}

	@Override
	public void request() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + this.token);
		super.requestPost(headers, getPostData().getBytes(),
				"application/json");
	}

	@Override
	public void onAborted(HttpRequest request) {

		httpStatusCode = request.getReturnCode();
		MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
		if (listener != null) {
			listener.onRequestFailed(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request) {
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		String response;
		super.onResponseReceived(request);
		try {

			response = request.getResponseAsString();
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode
					+ " Response: " + response);
			// The response body is not inspected; 0 is the only return code treated as success.
			if (httpStatusCode == 0) {
				if (listener != null) {
					listener.onRequestFinished(this);
				}
				return;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (listener != null) {
			listener.onRequestFailed(this);
		}
	}

}
