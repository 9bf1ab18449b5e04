/*
 * Turns a server reply that carries an "action" header into a made-up mserviceResponse error XML.
 * For LOGOUT it first clears the session through GlobalSettings.logout and then reports code 10
 * with the session-expired text. For UPDATE it reports code 0 with the update-app text. A null
 * response, a missing header or any other action yields null.
 */
package de.norlalin.htd.android.lib.network;

import android.content.Context;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ErrorResponseBuilder {

    public static String buildErrorResponse(HttpResponse res) {
        if (res != null) {
            final Header[] actionHeader = res.getHeaders("action");
            if (actionHeader != null && actionHeader.length > 0) {
                // Only the first "action" header counts, and matching is exact and case-sensitive,
                // so a value of "logout" falls through to null.
                final String action = actionHeader[0].getValue();

                final Context context = AppContext.getContext();
                if (action.equals("LOGOUT")) {
                    GlobalSettings.logout();
                    return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>",
                            10, // error code
                            context.getString(R.string.err_session_expired)); // error message

                } else if (action.equals("UPDATE")) {
                    return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"%1$s\"><error>%2$s</error></mserviceResponse>",
                            0, // error code
                            context.getString(R.string.msg_update_app)); // error message
                }

            }
        }
        return null;
    }
}
