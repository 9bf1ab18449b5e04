/*
 * Posts the 3DS form data to the ACS URL on a background thread and handles the XML reply on the
 * UI thread. A direktPaymentResponse with response code 3 becomes the fragment's paymentResult and
 * continues with startPaymentTask. An error attribute or any other code shows an error dialog
 * instead.
 */
package de.norlalin.htd.android.lib;

import android.os.AsyncTask;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.XmlResponseParser;
import de.norlalin.htd.android.lib.s3d.HttpPostClient;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DirectPaymentResponse;
import de.norlalin.htd.android.lib.util.StringUtils;

class ThreeDsAuthTask extends AsyncTask<String, Integer, String> {
    final CreditCardPurchaseFragment fragment;

    ThreeDsAuthTask(CreditCardPurchaseFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
	protected String doInBackground(String... params) {
        return doRequest(params);
	}

	@Override
    protected void onPostExecute(final String result) {
        handleResponse(result);
    }
    
    /**
     * params[0] is the URL and params[1] the encoded body, the order in which ThreeDsRunnable
     * passes them.
     */
    protected String doRequest(final String... params) {
        String result;
    	AppLog.error("DirektKaufKKDaten", "### do request...");
        result = HttpPostClient.postRequest(params[0], params[1]);
        AppLog.error("DirektKaufKKDaten", "### request done...");
        return result;
    }
    
    protected void handleResponse(final String result) {
        AppLog.error("DirektKaufKKDaten", "### " + result);
        String response = result;
        // The negated check catches empty replies as well as null ones.
        if (!StringUtils.isNotEmpty(response)) {
            // if sent response is null accidentally (e.g. failed to connect) create default error response to allow
            // parsing
            response = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" +
                    FragmentFactory.getAppContext().getString(R.string.msg_Timeout)
                    + "</error></mserviceResponse>";
        }
        Element xmlRoot = XmlResponseParser.parseXml(response);
        // A missing attribute yields an empty string, so only a non-empty error value shows this
        // dialog, with that value as its message.
        String error = xmlRoot.getAttribute("error");
        if (StringUtils.isNotEmpty(error)) {
            ErrorDialogs
                    .showErrorModelDialog(new ErrorDialogModelBuilder().setContext(fragment.getActivity())
                            .setTitle("3DS authorization").setMessage(error).setDetails("Fehler beim Versuch die Autorisierung durchzuführen.").build());
        } else {
            Element tempEl;

            // Walks processes, then process, then direktPaymentResponse, taking the first match at
            // each level.
            NodeList xmlProcs = xmlRoot.getElementsByTagName("processes");
            // got exactly one process
            tempEl = (Element) xmlProcs.item(0);
            NodeList xmlProc = tempEl.getElementsByTagName("process");
            // got exactly one element
            tempEl = (Element) xmlProc.item(0);
            xmlProc = tempEl.getElementsByTagName("direktPaymentResponse");
            // got exactly one element
            tempEl = (Element) xmlProc.item(0);

            // Replaces the fragment's result before startPaymentTask reads its response data.
            fragment.paymentResult = new DirectPaymentResponse(tempEl);

            if (fragment.paymentResult.getResponseCode() == 3) {
                fragment.startPaymentTask();
            } else {
                // error is empty in this branch, so the dialog's text comes from its details.
                ErrorDialogs
                        .showErrorModelDialog(new ErrorDialogModelBuilder().setContext(fragment.getActivity())
                                .setTitle("3DS authorization").setMessage(error).setDetails("Nicht authorisiert!").build());
            }
        }
    }
}
