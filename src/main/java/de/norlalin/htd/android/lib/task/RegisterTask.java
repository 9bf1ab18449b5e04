/*
 * Looks up a registration by customer ID in the background, posting mode 11 RegistrationData with
 * the ID as mobile to web.RegisterProzess. On the UI thread it closes the progress dialog and
 * calls one TaskListener method.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.network.HttpRequester;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.ResponseParser;

import org.w3c.dom.Element;

public class RegisterTask extends AsyncTask<String, Void, Boolean> {

	private TaskListener listener;
	private String customerId;
	private String redirectUrl;
	private ResponseParser registerResult;
	private HttpsRequestHandler request;
	private Dialog progressDialog;

	public RegisterTask(final TaskListener listener, final String customerId, final Dialog progressDialog) {
		this.listener = listener;
		this.customerId = customerId;
		this.progressDialog = progressDialog;
	}

	@Override
	protected Boolean doInBackground(final String... params) {
		// Starts true and is cleared when the response has no error, or when it has an error but
		// no BezType, in which case that error becomes the redirect message; an error together
		// with a BezType keeps it true.
		boolean error = true;
		final RegistrationData registerData = new RegistrationData();
		registerData.mode = 11;
		registerData.mobile = customerId;

		request = new HttpsRequestHandler("web.RegisterProzess", registerData.toXml(true), null, null, null, true);
		final Element responseElement = HttpRequester.postXml(request);
		ProcessDataHandler.processResponse(responseElement, request);

		redirectUrl = ProcessDataHandler.consumeErrorMessage();

		if (TextUtils.isEmpty(redirectUrl)) {
			registerResult = ProcessDataHandler.getRegisterResponse();
			if (TextUtils.isEmpty(registerResult.getError())) {
				error = false;
			} else if (!TextUtils.isEmpty(registerResult.getError()) &&
					TextUtils.isEmpty(registerResult.getBezType())) {
				error = false;
				redirectUrl = registerResult.getError();
			}
		}

		return error;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);
		AppLog.debug(this.getClass().getName(), "onPostExecute...");

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (listener != null) {
			// With no redirect message, registerResult was set in doInBackground, so getBezType
			// can be called on it here; true leads to onSuccess and false to onEmpty.
			if (TextUtils.isEmpty(redirectUrl)) {
				if (success) {
					listener.onSuccess(registerResult.getBezType());
				} else {
					listener.onEmpty();
				}
			} else {
				listener.onRedirect(redirectUrl);
			}
		}
	}

}
