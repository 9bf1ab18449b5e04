/*
 * Shared base for the ticketing HTTP requests. Subclasses supply the URL, log tag and request(),
 * and send through one of the requestHead/Get/Post helpers, which register this object as the HTTP
 * listener. When a response arrives, onResponseReceived stores the return code in httpStatusCode
 * and updates the global server clock offset; subclasses override it, call super first, then parse
 * the body. Outcomes go to a MentzTicketingRequestListener, and on failure the caller can turn the
 * stored status into an error with createMentzTicketingError.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.http.HttpPostRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class AbstractMentzTicketingRequest implements IHttpListener {

	/**
	 * Callback pair through which each request reports its outcome; the request passes itself so
	 * the receiver can read its results or status.
	 */
	public interface MentzTicketingRequestListener {
		public void onRequestFinished(AbstractMentzTicketingRequest request);
		public void onRequestFailed(AbstractMentzTicketingRequest request);
	}

	public abstract void request();
	protected abstract String getLogTag();
	protected abstract String getURL();

	/**
	 * Holds 200 until a response or abort overwrites it; subclasses also set -4 themselves when
	 * parsing fails.
	 */
	protected int httpStatusCode = 200;
	protected String mentzTicketingErrorMessage;
	protected int mentzTicketingErrorCode;
	protected MentzTicketingRequestListener listener;
	protected final HashMap<String,String> requestHeaders = new HashMap<String,String>();
	protected boolean isAborting;

	public void abort() {
		isAborting = true;
	}

	/**
	 * Default maps every status to UNKNOWN; subclasses override it to map specific codes and tag
	 * the process.
	 */
	public MentzTicketingError createMentzTicketingError() {
		return new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
	}

	protected void overrideHttpStatusCodes() {}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}


	public int getMentzTicketingErrorCode() {
		return mentzTicketingErrorCode;
	}

	public String getMentzTicketingErrorMessage() {
		return mentzTicketingErrorMessage;
	}

	/**
	 * Sends with this object as listener, so results come back through onResponseReceived or
	 * onAborted; the boolean is true here and false in requestGet.
	 */
	protected void requestHead(HashMap<String,String> headers) {
		HttpRequest.request(getURL(), headers, true,
				1, this);
	}

	protected void requestGet(HashMap<String,String> headers) {
		HttpRequest.request(getURL(), headers, false,
				1, this);
	}
	
	protected void requestPost(HashMap<String,String> headers ,byte[] postData, String contentType) {
		HttpPostRequest.request(getURL(), headers, postData, contentType,
				1, this);
	}

	@Override
	public void onResponseReceived(HttpRequest request) {
		httpStatusCode = request.getReturnCode();
		// Runs after the return code is stored, so the clock offset is refreshed on every received
		// response.
		readDateHeader(request);
	}

	/**
	 * Stores the offset between the local clock and the server's "Date" header.
	 */
	protected void readDateHeader(HttpRequest request) {
		String dateHeaderString =  request.getConnectionHeader("Date");
		if (dateHeaderString != null) try {
			MDVLogger.d("bla", "Header:" + dateHeaderString);
			// Locale.US keeps English day and month names parseable whatever the device locale is.
			Date serverDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(dateHeaderString);
			MDVLogger.d("bla", "parseddate:" + serverDate.toString());
			// Local minus server time in milliseconds: local 12:00:10 against a server Date of
			// 12:00:00 gives 10000, so a positive value means the local clock is ahead. A missing
			// header or parse failure leaves the previous value.
			MentzTicketingManager.serverTimeDifference = Calendar.getInstance().getTimeInMillis() - serverDate.getTime();
			MDVLogger.d("bla", "" + (MentzTicketingManager.serverTimeDifference / 1000));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
