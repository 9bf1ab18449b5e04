/*
 * Sends a registration request in the background, combining the NetworkIdentity XML with the
 * form's XML, and reports the outcome on the UI thread after closing the progress dialog. A
 * non-empty error message from ProcessDataHandler goes to the listener's onError; otherwise the
 * parsed register response goes to onResult.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import de.norlalin.htd.android.lib.model.NetworkIdentity;
import de.norlalin.htd.android.lib.network.HttpRequester;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.RegistrationData;
import de.norlalin.htd.android.lib.util.ResponseParser;

import org.w3c.dom.Element;

public class RegisterResultTask extends AsyncTask<Void, Void, ResponseParser> {

	private ResultListener listener;
	private RegistrationData registrationForm;
	private Context context;
	private Dialog progressDialog;
	private HttpsRequestHandler request;
	private String redirectUrl;

	public RegisterResultTask(final Context context, final ResultListener listener,
							  final RegistrationData registrationForm, final Dialog progressDialog) {
		this.listener = listener;
		this.registrationForm = registrationForm;
		this.progressDialog = progressDialog;
		this.context = context;
	}

	@Override
	protected ResponseParser doInBackground(final Void... params) {

		final NetworkIdentity netIdentity = new NetworkIdentity(context.getResources());

		final String registerXml = netIdentity.toXml() + registrationForm.toXml(true);
		request = new HttpsRequestHandler("web.RegisterProzess", registerXml, null, null, null, true);
		final Element responseElement = HttpRequester.postXml(request);
		// ProcessDataHandler keeps the processed response, because the next two calls take no
		// arguments and read from it.
		ProcessDataHandler.processResponse(responseElement, request);

		redirectUrl = ProcessDataHandler.consumeErrorMessage();

		return ProcessDataHandler.getRegisterResponse();
	}

	@Override
	protected void onPostExecute(final ResponseParser response) {
		// The dialog is closed before the listener runs, even when no listener is set.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		if (listener != null) {
			if (TextUtils.isEmpty(redirectUrl)) {
				listener.onResult(response);
			} else {
				listener.onError(redirectUrl);
			}
		}
	}

}
