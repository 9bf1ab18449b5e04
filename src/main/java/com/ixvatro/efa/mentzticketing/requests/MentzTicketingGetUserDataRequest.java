/*
 * Fetches the user's profile with a bearer-token GET and builds one MentzTicketingUserData from
 * the JSON reply. Control follows the same path as the other requests: request() calls requestGet,
 * and onResponseReceived or onAborted then notify the listener. A JSON array reply is parsed
 * element by element, and each element builds a new userData, so only the last element is kept. A
 * JSON object reply is treated as an error with an optional message. Any exception during parsing
 * sets the code to -4, which createMentzTicketingError reports as PARSER with process GETUSERDATA.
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
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserData;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingUserDataAddress;

import java.util.HashMap;

public class MentzTicketingGetUserDataRequest extends AbstractMentzTicketingRequest
{
	/**
	 * Stays null until a reply array with at least one element is parsed. An empty array still
	 * reports success and leaves the previous value in place.
	 */
	private MentzTicketingUserData userData;
	private String token;
	
	
	public MentzTicketingGetUserDataRequest(final String token, MentzTicketingRequestListener listener)
	{
		this.listener = listener;
		this.token = token;
	}

	@Override
	public MentzTicketingError createMentzTicketingError()
	{
		MentzTicketingError error = new MentzTicketingError(ErrorType.UNKNOWN);
		
		// 401 is tested before the 400–499 range, so it yields AUTHORIZATION and not
		// SERVER_NOTAVAILABLE.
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
		
		error.setProcess(Process.GETUSERDATA);
		
		return error;
	}

	@Override
	protected String getLogTag()
	{
		return "MentzTicketingGetUserDataRequest";
	}
	
	public MentzTicketingUserData getUserData()
	{
		return userData;
	}

	@Override
	protected String getURL()
	{
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/getuserdata";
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
		// Unlike the credit and orders requests, this one does not read or log the body on abort.
		httpStatusCode = request.getReturnCode();
		MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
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
					JsonObject jUserData = element.getAsJsonObject();
					
					// Each optional string stays null when its key is missing or holds JSON null.
					// A value that is an object or an array makes getAsString throw, and the catch
					// below handles it.
					String customerId = null;
					if(jUserData.has("customerId") && !jUserData.get("customerId").isJsonNull())
					{
						customerId = jUserData.get("customerId").getAsString();
					}
					
					String logpayId = null;
					if(jUserData.has("logpayId") && !jUserData.get("logpayId").isJsonNull())
					{
						logpayId = jUserData.get("logpayId").getAsString();
					}

					String firstname = null;
					if(jUserData.has("firstname") && !jUserData.get("firstname").isJsonNull())
					{
						firstname = jUserData.get("firstname").getAsString();
					}
					
					String lastname = null;
					if(jUserData.has("lastname") && !jUserData.get("lastname").isJsonNull())
					{
						lastname = jUserData.get("lastname").getAsString();
					}
					
					String gender = null;
					if(jUserData.has("gender") && !jUserData.get("gender").isJsonNull())
					{
						gender = jUserData.get("gender").getAsString();
					}
					
					String telephone = null;
					if(jUserData.has("telephone") && !jUserData.get("telephone").isJsonNull())
					{
						telephone = jUserData.get("telephone").getAsString();
					}
					
					MentzTicketingUserDataAddress addresses[] = null;
					// Only presence is checked here. "addresses": null makes getAsJsonArray throw,
					// and the whole reply then fails as a parser error. A missing key leaves
					// addresses null, while an empty array gives a zero-length array.
					if(jUserData.has("addresses"))
					{
						JsonArray jAdresses = jUserData.get("addresses").getAsJsonArray();
						// The array is sized from the JSON count and i walks its slots, so two
						// JSON addresses fill slots 0 and 1.
						addresses = new MentzTicketingUserDataAddress[jAdresses.size()];
						int i = 0;
						for(JsonElement el:jAdresses)
						{
							JsonObject jAddress = el.getAsJsonObject();
							
							String afirstname = null;
							if(jAddress.has("firstname") && !jAddress.get("firstname").isJsonNull())
							{
								afirstname = jAddress.get("firstname").getAsString();
							}
							
							String alastname = null;
							if(jAddress.has("lastname") && !jAddress.get("lastname").isJsonNull())
							{
								alastname = jAddress.get("lastname").getAsString();
							}
							
							String street = null;
							if(jAddress.has("street") && !jAddress.get("street").isJsonNull())
							{
								street = jAddress.get("street").getAsString();
							}
							
							String city = null;
							if(jAddress.has("city") && !jAddress.get("city").isJsonNull())
							{
								city = jAddress.get("city").getAsString();
							}
							
							String company = null;
							if(jAddress.has("company") && !jAddress.get("company").isJsonNull())
							{
								company = jAddress.get("company").getAsString();
							}
							
							MentzTicketingUserDataAddress address = new MentzTicketingUserDataAddress(afirstname, alastname, street, city, company);
							addresses[i] = address;
							i++;
						}
					}
					
					String logpayState = null;
					String paymentMethod = null;
					String paymentLabel = null;
					String logpayStateTime = null;
					// The code stays 0, and the four strings stay null, when the logpay object or
					// the key in question is absent.
					int logPayErrorCode = 0;
					if(jUserData.has("logpay") && !jUserData.get("logpay").isJsonNull())
					{
						JsonObject jLogpay = jUserData.get("logpay").getAsJsonObject();
						// The inner keys are checked only with has, so a key that holds JSON null
						// makes getAsString throw and the whole reply fails.
						if(jLogpay.has("logpayState"))
						{
							logpayState = jLogpay.get("logpayState").getAsString();
						}
						if(jLogpay.has("paymentMethod"))
						{
							paymentMethod = jLogpay.get("paymentMethod").getAsString();
						}
						if(jLogpay.has("paymentLabel"))
						{
							paymentLabel = jLogpay.get("paymentLabel").getAsString();
						}
						if(jLogpay.has("logpayStateTime"))
						{
							logpayStateTime = jLogpay.get("logpayStateTime").getAsString();
						}
						if(jLogpay.has("code"))
						{
							logPayErrorCode = jLogpay.get("code").getAsInt();
						}
					}
					
					// Reassigned for each array element, so with several elements the last one
					// wins.
					userData = new MentzTicketingUserData(customerId, 
														  logpayId, 
														  firstname, 
														  lastname, 
														  gender, 
														  telephone, 
														  addresses, 
														  logpayState, 
														  paymentMethod, 
														  paymentLabel, 
														  logpayStateTime, 
														  logPayErrorCode);
				}
				// Fires after the loop, including when the array was empty.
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
				// -4 is read back as PARSER, and it is set only when a listener exists.
				httpStatusCode = -4; // overwrites the old error status
				listener.onRequestFailed(this);
			}
		}
	}
}
