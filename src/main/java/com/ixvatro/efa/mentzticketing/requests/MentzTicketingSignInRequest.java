/*
 * Exchanges a username and password for a customer token. request posts them as a JSON body to the
 * customer token endpoint. onResponseReceived stores the token when httpStatusCode is 0; otherwise
 * it keeps any server message and reports failure. The listener hears back through
 * onRequestFinished or onRequestFailed, after which getToken and getUsername can be read.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;

import java.io.IOException;

public class MentzTicketingSignInRequest extends AbstractMentzTicketingRequest {

    private final static int ERROR_GENERAL = 400;
    private final static int ERROR_WRONG_CREDENTIALS = 401;

    private String username;
    private String password;
    /**
     * Null until a successful response arrives; it is held with the surrounding quotes removed.
     */
    private String token;

    public MentzTicketingSignInRequest(MentzTicketingRequestListener listener, String username, String password) {
        this.listener = listener;
        this.username = username;
        this.password = password;
    }

    @Override
    public MentzTicketingError createMentzTicketingError() {
        MentzTicketingError error = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
        // 401 covers wrong credentials. Unlike the product listing, only server errors (5xx)
        // count as server not available; other client errors stay UNKNOWN.
        if (httpStatusCode == 401) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.AUTHORIZATION);
        }
        else if (httpStatusCode == -4) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.PARSER);
        }
        else if (httpStatusCode == -2) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.NO_NETWORK);
        }
        else if (httpStatusCode == -99) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.UNKNOWN);
        }
        else if (httpStatusCode == -3 || (httpStatusCode >= 500 && httpStatusCode < 600)) {
            error = new MentzTicketingError(MentzTicketingError.ErrorType.SERVER_NOTAVAILABLE);
        }
        error.setProcess(MentzTicketingError.Process.SIGNIN);
        return error;
    }

    @Override
    protected String getLogTag() {
        return "MentzTicketingSignInRequest";
    }

    @Override
    protected String getURL() {
        String URL = AppConfig.getInstance().MentzTicketing_BaseUrl + "/rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version +
                "/integration/customer/token";
        return URL;
    }

    public String getToken() {
        return token;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public void request() {
        // The body is the JSON built by getPostData, sent as application/json.
        super.requestPost(null, getPostData().getBytes(), "application/json");
    }

    private String getPostData() {
        // Gson escapes the values, so quotes or backslashes in a password still give valid JSON.
        JsonObject data = new JsonObject();
        data.addProperty("username", username);
        data.addProperty("password", password);
        return data.toString();
    }

    @Override
    public void onAborted(HttpRequest request) {
        httpStatusCode = request.getReturnCode();
        MDVLogger.d(getLogTag(), "Aborted...HttpStatusCode: " + httpStatusCode);
        // The body of an aborted request is only logged. A read error is printed and does not stop
        // the failure callback.
        try {
            String response = request.getResponseAsString();
            MDVLogger.d(getLogTag(), "Response: " + response);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        if (listener != null) {
            listener.onRequestFailed(this);
        }
    }

    @Override
    public void onContentUpdate(HttpRequest request) {

    }

    @Override
    public void onResponseReceived(HttpRequest request) {
        super.onResponseReceived(request);

        // 0 is taken as success here; any other code goes to the failure branch.
        if (httpStatusCode == 0) {
            try {
                String response = request.getResponseAsString();
                // The token arrives as a JSON string literal, so the outer quotes are dropped:
                // "abc", quotes included, becomes abc. Escapes inside are left as they are.
                if (response.startsWith("\"") && response.endsWith("\"")) {
                    response = response.substring(1, response.length() - 1);
                }
                this.token = response;
                if (listener != null) {
                    listener.onRequestFinished(this);
                }
            }
            catch (IOException e) {
                MDVLogger.w(getLogTag(), e.getMessage(), e);
                httpStatusCode = -4;
                if (listener != null) {
                    listener.onRequestFailed(this);
                }
            }
        }
        else {
            try {
                // The error body is read only for its message field.
                String response = request.getResponseAsString();
                MDVLogger.d(getLogTag(), "HttpStatusCode: " + httpStatusCode + " Response: " + response);

                JsonElement jElement = new JsonParser().parse(response);
                JsonObject jObject = jElement.getAsJsonObject();
                if (jObject.has("message") && !jObject.get("message").isJsonNull()) {
                    mentzTicketingErrorMessage = jObject.get("message").getAsString();
                }
            }
            catch (Exception e) {
                // A body that is not a JSON object overwrites the real status with -4, so a 401
                // with an HTML body becomes PARSER rather than AUTHORIZATION. The return keeps the
                // listener from being called a second time below.
                MDVLogger.w(getLogTag(), e.getMessage(), e);
                httpStatusCode = -4;
                if (listener != null) {
                    listener.onRequestFailed(this);
                }
                return;
            }
            if (listener != null) {
                listener.onRequestFailed(this);
            }
        }
    }
}
