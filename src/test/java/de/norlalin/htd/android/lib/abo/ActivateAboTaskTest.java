/*
 * Feeds reply bodies straight to `handleResponse`, with no network involved, and records each
 * callback as "ok:" or "error:" plus its message. The bodies cover a success, an in-work status,
 * an OAuth-style error, an unknown status and no body at all.
 */
package de.norlalin.htd.android.lib.abo;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivateAboTaskTest {

    private final List<String> calls = new ArrayList<>();

    private final ActivationCallback callback = new ActivationCallback() {
        @Override
        public void onSuccess(String message) {
            calls.add("ok:" + message);
        }

        @Override
        public void onError(String message) {
            calls.add("error:" + message);
        }
    };

    private void reply(String body) {
        new ActivateAboTask("token", "https://api.tickets.example/subscriptions", null, callback).handleResponse(body);
    }

    @Test
    public void subscriptionReplyDecidesSuccessOrError() {
        reply("{\"status\":\"success\",\"message\":\"aktiviert\"}");
        reply("{\"status\":\"in_work\",\"message\":\"in Bearbeitung\"}");
        reply("{\"error\":\"invalid_token\",\"error_description\":\"Token abgelaufen\"}");
        reply("{\"status\":\"failed\"}");
        reply(null);
        // "success" and "in_work" both count as success with their message. An error reply yields
        // `error_description`, while an unknown status or a null body yields an error with a null
        // message.
        assertEquals(List.of("ok:aktiviert", "ok:in Bearbeitung", "error:Token abgelaufen", "error:null", "error:null"), calls);
    }
}
