/*
 * Fetches the user's past orders with a bearer-token GET and turns each order in the JSON array
 * reply into a MentzTicketingPurchasedTicket appended to orders. For each order it reads the
 * creation time, the first product's name, SKU, price and optional description, and the product's
 * additionalData entries. An entry labelled ticketId becomes the ticket ID, and every other entry
 * becomes a custom option. A JSON object reply is treated as an error with an optional message.
 * Any exception during parsing sets the code to -4, reported as PARSER with process LISTORDERS.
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
import com.ixvatro.efa.mentzticketing.MentzTicketingError.ErrorType;
import com.ixvatro.efa.mentzticketing.MentzTicketingError.Process;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingCustomOption;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MentzTicketingListOrdersRequest extends AbstractMentzTicketingRequest
{
	/**
	 * Nothing in this class clears the list, so a second response appends to the orders already
	 * held. The getter returns this live list.
	 */
	private final List<MentzTicketingPurchasedTicket> orders = new ArrayList<MentzTicketingPurchasedTicket>();
	private String token;
	
	
	public MentzTicketingListOrdersRequest(MentzTicketingRequestListener listener, final String token)
	{
		this.listener = listener;
		this.token = token;
	}

	@Override
	public MentzTicketingError createMentzTicketingError()
	{
		MentzTicketingError error = new MentzTicketingError(ErrorType.UNKNOWN);
		
		// 401 is tested before the 400–499 range, so it yields AUTHORIZATION; other 4xx codes and
		// -3 give SERVER_NOTAVAILABLE.
		if (httpStatusCode == 401)
		{
			error = new MentzTicketingError(ErrorType.AUTHORIZATION);
		}
		else if (httpStatusCode == -4)
		{
			error = new MentzTicketingError(ErrorType.PARSER);
		}
		else if (httpStatusCode == -2)
		{
			error = new MentzTicketingError(ErrorType.NO_NETWORK);
		}
		else if (httpStatusCode == -99)
		{
			// error stays UNKNOWN for this code
		}
		else if (httpStatusCode == -3 ||
		         (httpStatusCode >= 400 && httpStatusCode < 500))
		{
			error = new MentzTicketingError(ErrorType.SERVER_NOTAVAILABLE);
		}
		
		error.setProcess(Process.LISTORDERS);
		
		return error;
	}

	@Override
	protected String getLogTag()
	{
		return "MentzTicketingListOrdersRequest";
	}

	public List<MentzTicketingPurchasedTicket> getOrders()
	{
		return orders;
	}

	@Override
	protected String getURL()
	{
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/listorders";
	}

	@Override
	public void request()
	{
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + token);
		super.requestGet(headers);
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		httpStatusCode = request.getReturnCode();
		MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
		try
		{
			// The body is only logged; an IOException is printed and the listener is still told of
			// the failure.
			String response = request.getResponseAsString();
			MDVLogger.d(getLogTag(), " Response: " + response);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (listener != null)
		{
			listener.onRequestFailed(this);
		}
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{	
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		super.onResponseReceived(request);
		
		try
		{
			String response = request.getResponseAsString();
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + response);
			JsonParser parser = new JsonParser();
			JsonElement jElement = parser.parse(response);
			if(jElement.isJsonArray())
			{
				JsonArray jArray = jElement.getAsJsonArray();
			
				for(JsonElement element:jArray)
				{
					JsonObject jsonOrder = element.getAsJsonObject();
					// The time is converted to epoch milliseconds with the manager's format. A
					// missing key gives a NullPointerException and a mismatched format a
					// ParseException, and either one fails the whole reply while orders already
					// added remain.
					long createdat = MentzTicketingManager.getTicketingSystemDateTimeFormat().parse(jsonOrder.get("createdat").getAsString()).getTime();
					JsonArray products = jsonOrder.get("products").getAsJsonArray();
					// An order with no products is skipped. Only the first product is read, and
					// any later products are ignored.
					if(products.size() == 0)
					{
						continue;
					}
					JsonObject product = products.get(0).getAsJsonObject();
					String name = product.get("name").getAsString();
					// The description defaults to an empty string, whereas name, sku, price and
					// additionalData must be present or the reply fails.
					String description = "";
					if(product.has("description"))
					{
						description = product.get("description").getAsString();
					}
					String sku = product.get("sku").getAsString();
					// The price arrives as a string and is parsed, so "2.50" becomes 2.5f. A
					// non-numeric value throws NumberFormatException.
					float price = Float.parseFloat(product.get("price").getAsString());
					// Stays null when no additionalData entry is labelled ticketId.
					String ticketID = null;
					
					JsonArray jsonCustomOptions = product.get("additionalData").getAsJsonArray();
					HashMap<MentzTicketingCustomOption, String> customOptions = new HashMap<MentzTicketingCustomOption, String>();
					for(JsonElement el:jsonCustomOptions)
					{
						JsonObject jsonCustomOption = el.getAsJsonObject();
						// The label is matched case-insensitively, so "TicketID" also counts. That
						// entry is kept out of customOptions, and if there are several, the last
						// one wins.
						if(jsonCustomOption.get("label").getAsString().equalsIgnoreCase("ticketId"))
						{
							ticketID = jsonCustomOption.get("value").getAsString();
							continue;
						}
						// Each remaining entry becomes an option named by its label, with type
						// "default" and an empty list, and maps to its value.
						MentzTicketingCustomOption customOption  = new MentzTicketingCustomOption(jsonCustomOption.get("label").getAsString(), "default", new ArrayList<>(1));
						customOptions.put(customOption, jsonCustomOption.get("value").getAsString());
					}
					MentzTicketingPurchasedTicket order = new MentzTicketingPurchasedTicket(createdat, ticketID, name, sku, price, customOptions, null, description);
					orders.add(order);
					
				}
				// Fires after the loop, even when the array was empty or every order was skipped.
				if (listener != null)
				{
					listener.onRequestFinished(this);
				}
			}
			else
			{
				JsonObject jObject = jElement.getAsJsonObject();
				if(jObject.has("message") && !jObject.get("message").isJsonNull())
				{
					mentzTicketingErrorMessage = jObject.get("message").getAsString();
				}
								
				if (listener != null)
				{
					listener.onRequestFailed(this);
				}
			}
			
		}
		catch (Exception e)
		{
			MDVLogger.w(getLogTag(), e.getMessage(), e);
			
			if (listener != null)
			{
				// -4 maps to PARSER, and it is set only when a listener exists.
				httpStatusCode = -4; // overwrites the old error status
				listener.onRequestFailed(this);
			}
		}
	}
}
