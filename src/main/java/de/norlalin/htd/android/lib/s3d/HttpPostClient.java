/*
 * Sends a string as a UTF-8 POST body to a URL, using a new Apache HttpClient for each call, and
 * returns the response body as a string. Connect and read timeouts are 60 seconds each. Any
 * exception is logged and swallowed, so callers get an empty string on failure or when the
 * response has no entity.
 */
package de.norlalin.htd.android.lib.s3d;

import de.norlalin.htd.android.lib.util.AppLog;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpPostClient {

    public static String postRequest(String url, String request) {
        String result = "";
        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);

            HttpClient httpclient = new DefaultHttpClient(httpParams);
            // force the user-agent
            httpclient.getParams().setParameter("http.useragent",
                    System.getProperty("http.agent"));
            HttpPost httppost = new HttpPost(url);
            StringEntity se;

            // Content-Type: text/plain
            se = new StringEntity(request, "UTF-8");
            httppost.setEntity(se);

            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();

            // The body is returned whatever the status code is.
            if (resEntity != null) {
                String s = EntityUtils.toString(resEntity);
                result = s;
                AppLog.debug("HttpsConnection", "responseData: " + s);

            }
        } catch (Exception e) {
            AppLog.debug("HttpsConnection", "doRequest: " + e);
        }
        return result;
    }
}
