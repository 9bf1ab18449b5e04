/*
 * Runs an HTTP GET, or HEAD when isHeadRequest is set, on the calling thread with a bounded number
 * of attempts, then reports the outcome to an optional listener. Basic-auth credentials are read
 * from global values at construction and sent on every attempt if both are present. run copies the
 * response headers into connectionHeaders and keeps the body in in for the listener. It then
 * closes that stream, so the listener must read it inside onResponseReceived. A 200 response ends
 * with return code 0 and a listener call; any other outcome ends in abort and leaves a negative
 * code or the last HTTP status.
 */
package com.ixvatro.common.http;

import android.util.Base64;

import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpGetRequest extends HttpRequest {
    /**
     * Holds the body stream on 200 and the error stream otherwise. It is closed at the end of run.
     */
    protected InputStream in;

    /**
     * Starts at construction time and is refreshed before connecting, after the response code
     * arrives, and after the body stream opens.
     */
    protected long lastServerContact = System.currentTimeMillis();
    /**
     * Created lazily in run and reused across attempts, so a later attempt overwrites headers with
     * the same name.
     */
    protected Map<String, String> connectionHeaders = null;

    protected String permanentAdditionalParameterString = null;

    // Auth Login for protected http sites
    protected String basicAuthUser = null;
    protected String basicAuthPassword = null;

    public HttpGetRequest() {
        super();
        initBasicAuthentication();
    }

    public HttpGetRequest(String url, IHttpListener listener) {
        super();
        setUrl(url);
        setHttpListener(listener);
        initBasicAuthentication();
    }

    public HttpGetRequest(HashMap<String, String> parameters) {
        super();
        if (parameters != null) {
            setAdditionalParameters(parameters);
        }
        initBasicAuthentication();
    }

    protected void initBasicAuthentication() {
        // Both global values must exist. If either is missing the fields stay null and no
        // Authorization header is sent.
        if (GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationUsername") && GlobalDataManager.getInstance().hasGlobalValue("BasicHTTPAuthenticationPassword")) {
            setBasicAuthUser((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationUsername"));
            setBasicAuthPassword((String) GlobalDataManager.getInstance().getGlobalValue("BasicHTTPAuthenticationPassword"));
        }
    }

    public String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public String getBasicAuthUser() {
        return basicAuthUser;
    }

    @Override
    public String getConnectionHeader(String name) {
        // Headers captured by run take precedence; names not seen fall back to the superclass
        // lookup.
        if (connectionHeaders != null && connectionHeaders.containsKey(name)) {
            return connectionHeaders.get(name);
        } else {
            return super.getConnectionHeader(name);
        }
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    public long getLastServerContact() {
        return lastServerContact;
    }

    /**
     * Gives "HTTP_HEAD" or "HTTP_GET".
     */
    protected String getLogTag() {
        String str = "HTTP_";
        if (isHeadRequest) {
            str += "HEAD";
        } else {
            str += "GET";
        }

        return str;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public String getPermanentAdditionalParameterString() {
        return permanentAdditionalParameterString;
    }

    public void run() {
        boolean done = false;
        int retries = 0;

        setActive(true);

        // With no network the loop is skipped, so the code stays -2 and the request aborts without
        // any attempt.
        if (!GlobalDataManager.getInstance().isNetworkAvailable()) {
            setReturnCode(-2);
        } else {
            // Each pass is one attempt, whether it succeeded or threw. With maxRetries 3 there are
            // at most three attempts; with 0 or less there are none.
            while (!done && (retries < maxRetries)) {
                try {
                    // The URL is generated once and then kept, so retries reuse the same address.
                    if (getUrl() == null) {
                        setUrl(generateUrl());
                    }


                    // Only spaces are escaped, so "a b" becomes "a%20b"; other characters pass
                    // through unchanged.
                    URL url = new URL(getUrl().replace(" ", "%20"));
                    MDVLogger.d(getLogTag(), url.toString());

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    if (isHeadRequest) {
                        conn.setRequestMethod("HEAD");
                    }

                    conn.setConnectTimeout(CONNECTION_TIMEOUT);
                    conn.setReadTimeout(CONNECTION_TIMEOUT);

                    // Additional header fields
                    if (additionalHeaderFields != null) {
                        for (Map.Entry<String, String> entry : additionalHeaderFields.entrySet()) {
                            conn.setRequestProperty(entry.getKey(), entry.getValue());
                        }
                    }

                    // Basic Authentication for protected URLs
                    // encode data on your side using BASE64
                    if (basicAuthUser != null && basicAuthPassword != null) {
                        String bodyAuth = basicAuthUser + ":" + basicAuthPassword;
                        // NO_WRAP keeps the encoded value on one line as a header needs. User "u"
                        // with password "p" encodes "u:p" to "dTpw".
                        String encoding = Base64.encodeToString(bodyAuth.getBytes("UTF-8"), Base64.NO_WRAP);
                        conn.setRequestProperty("Authorization", "Basic " + encoding);
                    }


                    lastServerContact = System.currentTimeMillis();

                    if (connectionHeaders == null) {
                        connectionHeaders = new HashMap<String, String>();
                    }
                    // Reading the header fields makes the connection perform the request.
                    // getHeaderField returns one value per name, so a repeated header keeps only
                    // one value here.
                    if (conn.getHeaderFields() != null) {
                        for (String headerName : conn.getHeaderFields().keySet()) {
                            connectionHeaders.put(headerName, conn.getHeaderField(headerName));
                        }
                    }

                    setReturnCode(conn.getResponseCode());
                    lastServerContact = System.currentTimeMillis();
                    MDVLogger.d(getLogTag(), "Response code: " + getReturnCode());

                    // Only 200 counts as success. Any other status stores the error stream and
                    // retries.
                    if (getReturnCode() == 200) {
                        in = conn.getInputStream();
                        lastServerContact = System.currentTimeMillis();
                        done = true;
                    } else {
                        in = conn.getErrorStream();
                    }
                } catch (MalformedURLException e) {
                    // Error mapping: -99 for a bad URL, an I/O failure or any other exception; -3
                    // for a timeout; -2 for a socket failure; 400 for an unknown host. The
                    // subclasses must be caught before IOException to get their own codes.
                    setReturnCode(-99);
                    e.printStackTrace();
                } catch (SocketTimeoutException e) {
                    setReturnCode(-3);
                } catch (SocketException e) {
                    setReturnCode(-2);
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    setReturnCode(400);
                    e.printStackTrace();
                } catch (IOException e) {
                    setReturnCode(-99);
                    e.printStackTrace();
                } catch (Exception ex) {
                    setReturnCode(-99);
                    ex.printStackTrace();
                }

                retries++;

                if (!done) {
                    try {
                        // A short pause between attempts. An interrupt is ignored and the loop
                        // goes on.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        if (done) {
            // Success replaces the 200 status with 0.
            setReturnCode(0);

            if (getHttpListener() != null) {
                try {
                    // If the listener throws, the code becomes -4 and the request is aborted even
                    // though the response arrived.
                    getHttpListener().onResponseReceived(this);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    setReturnCode(-4);
                    abort();
                }
            }
        } else {
            // The code from the last attempt, such as -3 or 404, is left in place for callers.
            abort();
        }

        setActive(false);

        // The stream is closed only after the listener has returned. A failure to close is
        // ignored.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) { /* */ }
    }

    public void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

    public void setBasicAuthUser(String basicAuthUser) {
        this.basicAuthUser = basicAuthUser;
    }

    public void setLastServerContact(long lastServerContact) {
        this.lastServerContact = lastServerContact;
    }

    /**
     * Takes effect on the next run. A value of 0 or less makes run abort without connecting.
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setPermanentAdditionalParameterString(
            String additionalParameterString) {
        this.permanentAdditionalParameterString = additionalParameterString;
    }

    /**
     * Runs this request on a new thread.
     */
    public void start() {
        // Marking the request active before the thread starts lets callers see it as busy at once;
        // run sets it again.
        setActive(true);
        new Thread(this).start();
    }
}
