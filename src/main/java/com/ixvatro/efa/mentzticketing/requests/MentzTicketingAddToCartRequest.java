/*
 * Posts the cart items as {"items":[...]} with a bearer token to the addtocart endpoint and turns
 * the reply into purchased tickets. When the return code is 0 the body is parsed; each array
 * element with both barcode and ticketData becomes a MentzTicketingPurchasedTicket, collected for
 * getPurchasedTickets. Any exception while reading or parsing sets httpStatusCode to -4, which
 * createMentzTicketingError reports as PARSER. The class also listens to a
 * MentzTicketingCreateOrderRequest and forwards that request's outcome to its own listener.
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
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Purchases ticket for a user
 */
public class MentzTicketingAddToCartRequest extends
		AbstractMentzTicketingRequest implements AbstractMentzTicketingRequest.MentzTicketingRequestListener {
	private String token;

	/**
	 * Starts empty and is only appended to by onResponseReceived.
	 */
	private List<MentzTicketingPurchasedTicket> purchasedTickets = new ArrayList<MentzTicketingPurchasedTicket>();
	private List<MentzTicketingShoppingCartItem> items;
	
	public MentzTicketingAddToCartRequest(MentzTicketingRequestListener listener,
			String token, List<MentzTicketingShoppingCartItem> items) {
		this.listener = listener;
		this.token = token;
		this.items = items;
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		MentzTicketingError error = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
		// 401 is tested before the 400–499 range, so it yields AUTHORIZATION; 404 or -3 gives
		// SERVER_NOTAVAILABLE, while 500 and other unlisted codes stay UNKNOWN.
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
		return "MentzTicketingAddToCartRequest";
	}

	/**
	 * Each cart item serialises itself; an empty list yields {"items":[]}.
	 */
	private String getPostData() {
		JsonObject data = new JsonObject();
		JsonArray items = new JsonArray();
		for (MentzTicketingShoppingCartItem item : this.items) {
			items.add(item.toJSON());
		}
		data.add("items", items);
		return data.toString();
	}

	@Override
	protected String getURL() {
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/"
				+ "rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/addtocart";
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

			// Only return code 0 is parsed; with any other code, or a body that is not an array,
			// no ticket is added.
			if (httpStatusCode == 0) {
				JsonElement jElement = new JsonParser().parse(response);
				if (jElement.isJsonArray()) {
					JsonArray jArray = jElement.getAsJsonArray();
					int i = 0;
					for (JsonElement element : jArray) {
						JsonObject jObject = element.getAsJsonObject();
						if (jObject.has("barcode") && jObject.has("ticketData")){
							JsonObject jsonTicketData = jObject.get("ticketData")
								.getAsJsonObject();
							String ticketID = null;
							// An additionalData entry labelled ticketId (any case) supplies the
							// ticket ID; every other label becomes a custom option of type
							// "default" with no choices, mapped to its value. Without a ticketId
							// entry the ID stays null.
							JsonArray jsonCustomOptions = jsonTicketData.get("additionalData").getAsJsonArray();
							HashMap<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();
							for(JsonElement e : jsonCustomOptions){
								JsonObject jsonCustomOption = e.getAsJsonObject();
								if(jsonCustomOption.get("label").getAsString().equalsIgnoreCase("ticketId")){
									ticketID = jsonCustomOption.get("value").getAsString();
								}else{
									MentzTicketingCustomOption customOption = new MentzTicketingCustomOption(
											jsonCustomOption.get("label").getAsString(),
											"default",
											new ArrayList<String>(1)
											); 
									customOptions.put(customOption, jsonCustomOption.get("value").getAsString());
								}
							}
							JsonObject jUserData = jObject.get("userData").getAsJsonObject();
							// transactionTime is parsed with the manager's format into epoch
							// milliseconds, price is read from its string form ("2.80" becomes
							// 2.8f), and gender is lowercased. A missing field throws and ends in
							// the parser-failure path below.
							MentzTicketingPurchasedTicket ticket = new MentzTicketingPurchasedTicket(
									MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(jObject.get("transactionTime").getAsString()).getTime(),
									ticketID,
									jsonTicketData.get("name").getAsString(),
									jsonTicketData.get("sku").getAsString(),
									Float.parseFloat(jsonTicketData.get("price").getAsString()),
									customOptions,
									jObject.get("barcode").getAsString(),
									jsonTicketData.get("description").getAsString(),
									jUserData.get("name").getAsString(),
									jUserData.get("gender").getAsString().toLowerCase(),
									jUserData.get("dob").getAsString()
									);
							purchasedTickets.add(ticket);
						}
						i++;
					}
				}
			}
		} catch (IOException e) {
			MDVLogger.d(getLogTag(), "Addtocart parsing failed");
			MDVLogger.w(getLogTag(), e.getMessage(), e);
			httpStatusCode = -4;
			if (listener != null) {
				listener.onRequestFailed(this);
			}
			return;
		} catch (ParseException e) {
			MDVLogger.d(getLogTag(), "Addtocart parsing failed");
			MDVLogger.w(getLogTag(), e.getMessage(), e);
			httpStatusCode = -4;
			if (listener != null) {
				listener.onRequestFailed(this);
			}
			return;
		} catch (Exception e) {
			MDVLogger.d(getLogTag(), "Addtocart parsing failed");
			MDVLogger.w(getLogTag(), e.getMessage(), e);
			httpStatusCode = -4;
			if (listener != null) {
				listener.onRequestFailed(this);
			}
			return;
		}
		// Success is reported only once at least one ticket was parsed.
		if (purchasedTickets.size() > 0) {
			listener.onRequestFinished(this);
		}

	}

	@Override
	public void onRequestFailed(AbstractMentzTicketingRequest request) {
		// Only outcomes from an order-creation request are forwarded; callbacks from any other
		// request are ignored.
		if (request instanceof MentzTicketingCreateOrderRequest) {
			MDVLogger.d(getLogTag(), "Order creation failed");
			listener.onRequestFailed(request);
		}
	}

	@Override
	public void onRequestFinished(AbstractMentzTicketingRequest request) {
		if (request instanceof MentzTicketingCreateOrderRequest) {
			MDVLogger.d(getLogTag(), "Order created");
			listener.onRequestFinished(request);
		}
	}

	public List<MentzTicketingPurchasedTicket> getPurchasedTickets() {
		return purchasedTickets;
	}
}
