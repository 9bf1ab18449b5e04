/*
 * Posts one charge item as {"item": ...} with a bearer token to the buycredit endpoint. Success is
 * reported only when the JSON reply is an array holding an object whose confirm value is the
 * string "1". The body is parsed whatever the return code. An object reply with a non-null message
 * stores that text for getMentzTicketingErrorMessage before the failure callback. Any exception
 * marks a parser failure with -4.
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
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;

import java.io.IOException;
import java.util.HashMap;

/**
 * Buys user Credit
 */
public class MentzTicketingBuyUserCreditRequest extends
		AbstractMentzTicketingRequest {
	private String token;
	private MentzTicketingShoppingCartItem chargeItem;

	public MentzTicketingBuyUserCreditRequest(MentzTicketingRequestListener listener,
			String token, MentzTicketingShoppingCartItem chargeItem) {
		this.listener = listener;
		this.token = token;
		this.chargeItem = chargeItem;
	}

	/**
	 * Same status mapping as the other requests, tagged with the BUYCREDIT process.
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

		error.setProcess(MentzTicketingError.Process.BUYCREDIT);
		return error;
	}

	@Override
	protected String getLogTag() {
		return "MentzTicketingBuyUserCreditRequest";
	}

	private String getPostData() {
		JsonObject data = new JsonObject();
		data.add("item", this.chargeItem.toJSON());
		return data.toString();
	}

	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/"
				+ "rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/buycredit";
	}

	@Override
	public void request() {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + this.token);
		super.requestPost(headers, getPostData().getBytes(),
				"application/json");
	}

	/**
	 * Also logs whatever body was received before reporting failure; an unreadable body is only
	 * printed.
	 */
	@Override
	public void onAborted(HttpRequest request) {

		httpStatusCode = request.getReturnCode();
		MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
		try {
			String response = request.getResponseAsString();
			MDVLogger.d(getLogTag(), " Response: " + response);
		} catch (IOException e) {
			e.printStackTrace();
		}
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
						JsonObject jObject = element.getAsJsonObject();
						// [{"confirm":"1"}] finishes and returns at once; [{"confirm":"0"}] or an
						// element without confirm moves on and ends in failure.
						if (jObject.has("confirm")) {
							if (jObject.get("confirm").getAsString().equals("1")) {
								if (listener != null) {
									listener.onRequestFinished(this);
								}
								return;
							}
						}
					}
				} else {
					// A non-array reply must be an object, otherwise the cast throws and the
					// parser-failure path runs.
					JsonObject jObject = jElement.getAsJsonObject();
					if (jObject.has("message") && !jObject.get("message").isJsonNull()) {
						mentzTicketingErrorMessage = jObject.get("message").getAsString();
					}

				}

		} catch (Exception e) {
			MDVLogger.w(getLogTag(), e.getMessage(), e);
			if (listener != null) {
				// The -4 status is only set when a listener is present to receive the failure.
				httpStatusCode = -4;
				listener.onRequestFailed(this);
			}
			return;
		}
		// Reached for an array without a confirming element or for an object reply; the status
		// keeps the received return code.
		if (listener != null) {
			listener.onRequestFailed(this);
		}
	}

}
