/*
 * Posts the JSON body with a bearer token to the given URL on a background thread and returns the
 * response body, or null. Back on the main thread, the response is parsed and the result goes to
 * ActivationCallback as either onSuccess or onError.
 */
package de.norlalin.htd.android.lib.abo;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivateAboTask extends AsyncTask<Void, Void, String> {
    private String token;
    private String url;
    private ActivationCallback callback;
    private JSONObject requestBody;

    public ActivateAboTask(String token, String url, JSONObject body, ActivationCallback callback) {
        this.token = token;
        this.url = url;
        this.callback = callback;
        this.requestBody = body;
    }

    @Override
    protected String doInBackground(Void... params) {
        return sendRequest(params);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResponse(result);
    }


    /**
     * Uses a 30 s connect timeout and a 45 s read timeout. The body is read only for status codes
     * below 500, so a 4xx JSON error still reaches handleResponse; a 5xx status, an empty body or
     * any exception gives null.
     */
    protected String sendRequest(Void... params) {
        String result = null;
        try {
            final BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
            HttpConnectionParams.setSoTimeout(httpParams, 45000);
            HttpClient client = new DefaultHttpClient(httpParams);
            HttpPost request = new HttpPost(url);
            request.setHeader("Authorization", "Bearer " + token);
            request.setHeader("Content-Type", "application/json");
            // The JSON text is encoded with the charset named "UTF8" and sent with a JSON
            // content-type header.
            StringEntity body = new StringEntity(requestBody.toString(), "UTF8");

            request.setEntity(body);
            HttpResponse response = client.execute(request);

            if (response.getStatusLine().getStatusCode() < 500) {

                HttpEntity respEntity = response.getEntity();

                if (respEntity != null) {

                    String resultStr = EntityUtils
                            .toString(respEntity);

                    if (!TextUtils.isEmpty(resultStr)) {
                        result = resultStr;
                    }
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected void handleResponse(String result) {

        // Both "success" and "in_work" count as success. For example,
        // {"status":"in_work","message":"m"} calls onSuccess("m"). When an "error" key is present,
        // error_description is passed on; if that key is missing, getString throws and the catch
        // reports onError(null).
        if (result != null) {
            try {
                JSONObject resp = new JSONObject(result);
                if (resp.has("status") &&
                        (resp.getString("status").equals("success")
                                || resp.getString("status").equals("in_work"))) {
                    callback.onSuccess(resp.getString("message"));
                } else {
                    if (resp.has("error")) {
                        callback.onError(resp.getString("error_description"));
                    }else{
                        callback.onError(null);
                    }
                }

            } catch (JSONException e) {
                // Unparseable JSON or missing fields are reported as an error without description.
                e.printStackTrace();
                callback.onError(null);
            }
        } else {
            // A null result, meaning no usable response, is reported as an error without a
            // description.
            callback.onError(null);
        }
    }

}
