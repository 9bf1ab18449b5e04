/*
 * Fetches, by GET with a bearer token, a URL for changing payment data and stores it for
 * getLogPayURL. An array reply counts as success whatever the return code. An object reply stores
 * a non-null message as the error message and reports failure. Any exception marks status -4 and
 * reports failure.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;

import java.util.HashMap;

/**
 * Get an url where the user can change his payment methods
 */
public class MentzTicketingChangePaymentMethodRequest extends AbstractMentzTicketingRequest {
	private String token;
	private String logPayURL;

	public MentzTicketingChangePaymentMethodRequest(String token,MentzTicketingRequestListener listener) {
		this.listener = listener;
		this.token = token;
	}

	/**
	 * Same status mapping as the other requests, tagged with the CHANGEPAYMENTMETHOD process.
	 */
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

		error.setProcess(MentzTicketingError.Process.CHANGEPAYMENTMETHOD);
		return error;
	}

	@Override
	protected String getLogTag() {
		return "MentzTicketingChangePaymentMethodRequest";
	}
	
	
	public String getLogPayURL() {
		return logPayURL;
	}

	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/"
				+ "rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/changepaymentdata";
	}

	@Override
	public void request() {
		HashMap<String,String> headers = new HashMap<String,String>();
		headers.put("Authorization", "Bearer " + token);
		super.requestGet(headers);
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

				JsonElement jElement = new JsonParser().parse(response);
				if (jElement.isJsonArray()) {
					JsonArray jArray = jElement.getAsJsonArray();
					for (JsonElement element : jArray) {
						// Each element overwrites the field, so ["a","b"] leaves "b"; an empty
						// array leaves it null yet still finishes. A non-primitive element throws
						// and ends in the parser-failure path.
						this.logPayURL = element.getAsString();
					}
					if (listener != null) {
						listener.onRequestFinished(this);
					}
					return;
				} else {
					JsonObject jObject = jElement.getAsJsonObject();
					if (jObject.has("message") && !jObject.get("message").isJsonNull()) {
						mentzTicketingErrorMessage = jObject.get("message").getAsString();
					}

				}

		} catch (Exception e) {
			MDVLogger.w(getLogTag(), e.getMessage(), e);
			if (listener != null) {
				httpStatusCode = -4;
				listener.onRequestFailed(this);
			}
			return;
		}
		// Reached only for an object reply; any message has already been stored.
		if (listener != null) {
			listener.onRequestFailed(this);
		}
	}

}
