/*
 * Sends a header-less HEAD request to the list-products endpoint and never parses a body. On abort
 * it stores the return code and still calls the inherited readDateHeader. On success it only
 * defers to the base handling. Neither callback in this class notifies the listener itself.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;

public class MentzTicketingHeadRequest extends AbstractMentzTicketingRequest
{
	public MentzTicketingHeadRequest(MentzTicketingRequestListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String getLogTag()
	{
		return "MentzTicketingHeadRequest";
	}

	@Override
	protected String getURL()
	{
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/listproducts";
	}

	@Override
	public void request()
	{
		super.requestHead(null);
	}

	@Override
	public void onAborted(HttpRequest request)
	{
		httpStatusCode = request.getReturnCode();
		readDateHeader(request);
	}

	@Override
	public void onContentUpdate(HttpRequest request)
	{	
	}

	@Override
	public void onResponseReceived(HttpRequest request)
	{
		super.onResponseReceived(request);
	}
}
