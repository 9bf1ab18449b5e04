/*
 * Posts the stored PIN and the registered mobile number, together with the caller's list, to an
 * entitlements endpoint off the main thread. It then dismisses the wait dialog and hands the
 * outcome to the callback on the main thread. The background step returns null on HTTP 200 and
 * otherwise the second element of the requester's pair, so the callback gets null for success and
 * that string for any other status.
 */
package de.norlalin.htd.android.lib.task;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import de.norlalin.htd.android.lib.network.HttpRequester;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.PinStorage;

import java.util.List;

public class EntitlementsTask extends AsyncTask<Void, Void, String>
{
    private HttpsRequestHandler dcdbBusProxyV2;

    private StringCallback stringCallback;
    private Dialog waitDialog;
    private Context context;
    private List data;

    public EntitlementsTask(Context context, StringCallback callback, List data, Dialog _waitingDialog)
    {
        this.stringCallback = callback;
        this.waitDialog = _waitingDialog;
        this.data = data;
        this.context = context;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        return requestEntitlements(params);
    }

    @Override
    protected void onPostExecute(String result)
    {
        notifyResult(result);
    }

    protected String requestEntitlements(Void... voids)
    {
        String PIN = PinStorage.getStoredPin();
        String mobileNumber = GlobalSettings.getPrefs().getString("REG_MOB", "");

        // A new handler is built on every run; the mobile number falls back to an empty string
        // when the REG_MOB preference is unset.
        dcdbBusProxyV2 = new HttpsRequestHandler("entitlements", "", null, mobileNumber, PIN, false);
		dcdbBusProxyV2.setResults(data);

        Pair httpRequestPair = HttpRequester.postMultipart(dcdbBusProxyV2);

        // Only status 200 counts as success; the first element is unboxed as an Integer.
        if ((Integer)httpRequestPair.first == 200)
        {
            return null;
        }
        else
        {
            return (String) httpRequestPair.second;
        }
    }

    protected void notifyResult(String result)
    {
        // dismiss wait dialog
        if (waitDialog != null && waitDialog.isShowing())
        {
            waitDialog.dismiss();
        }

        if (stringCallback != null) {
            // trigger callback
            stringCallback.onMessage(result);
        }
    }
}
