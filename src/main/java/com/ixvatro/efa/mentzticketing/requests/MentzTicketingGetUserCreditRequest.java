/*
 * Fetches the user's credit from the ticketing REST service with a bearer-token GET and keeps the
 * reply as a map from name to integer. request() sends the call through the inherited requestGet,
 * and the HttpRequest callbacks onResponseReceived or onAborted then fill state and tell the
 * listener the request finished or failed. A JSON array reply counts as success, and every key of
 * every object in it becomes a map entry. A JSON object reply counts as an error and may carry a
 * message. createMentzTicketingError reads the stored httpStatusCode, so it gives a useful result
 * only after a callback has set that code.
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class MentzTicketingGetUserCreditRequest extends AbstractMentzTicketingRequest
{
	/**
	 * Cleared at the start of each onResponseReceived, so a repeated request replaces the earlier
	 * entries; the getter hands out this live map.
	 */
	private final  Map<String, Integer> userCredit = new HashMap<String, Integer>();
	private String token;
	
	
	public MentzTicketingGetUserCreditRequest(MentzTicketingRequestListener listener, final String token)
	{
		this.listener = listener;
		this.token = token;
	}

	@Override
	public MentzTicketingError createMentzTicketingError()
	{
		// UNKNOWN is the fallback for any code that matches no branch, for example 500 or 503.
		MentzTicketingError error = new MentzTicketingError(ErrorType.UNKNOWN);
		
		// The 401 test comes before the 400–499 range, so 401 yields AUTHORIZATION while 404 falls
		// through to SERVER_NOTAVAILABLE.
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
		
		error.setProcess(Process.GETUSERCREDIT);
		
		return error;
	}

	@Override
	protected String getLogTag()
	{
		return "MentzTicketingGetUserCreditRequest";
	}

	@Override
	protected String getURL()
	{
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/getusercredit";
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
		// Kept so that createMentzTicketingError can classify the failure once the listener is
		// notified.
		httpStatusCode = request.getReturnCode();
		MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
		try
		{
			// The body is read only for the debug log; an IOException here is printed and the
			// listener is still notified.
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
			getUserCredit().clear();
			String response = request.getResponseAsString();
			MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + response);
			JsonParser parser = new JsonParser();
			JsonElement jElement = parser.parse(response);
			// An array means success; any other shape goes to the error branch.
			if(jElement.isJsonArray())
			{
				JsonArray jArray = jElement.getAsJsonArray();
				for(JsonElement element:jArray)
				{
					JsonObject jObject = element.getAsJsonObject();
					Iterator<Entry<String, JsonElement>> it = jObject.entrySet().iterator();
					while(it.hasNext())
					{
						Entry<String, JsonElement> next = it.next();
						// A later object with the same key overwrites the earlier value, so
						// [{"a":1},{"a":2}] leaves a=2; a non-numeric value throws, and entries
						// already put stay in the map.
						getUserCredit().put(next.getKey(), next.getValue().getAsInt());
					}
			
				}
				if (listener != null)
				{
					listener.onRequestFinished(this);
				}
			}
			else
			{
				// A reply that is neither an array nor an object makes getAsJsonObject throw,
				// which the catch below handles.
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
				// -4 maps to PARSER in createMentzTicketingError, and it is set only when a
				// listener exists.
				httpStatusCode = -4; // overwrites the old error status
				listener.onRequestFailed(this);
			}
		}
	}

	public Map<String, Integer> getUserCredit()
	{
		return userCredit;
	}

}
