// Stand-in for the GST token activity, a card-token service of another company that can't be had
// here. It reads no card and hands back no token: it answers RESULT_CANCELED at once, so
// AssignTokenFragment keeps the stored token.
package de.norlalin.htd.android.lib.gst;

import android.app.Activity;
import android.os.Bundle;

/**
 * Sets no layout; the activity closes inside onCreate before showing anything.
 */
public class GSTActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result is set before finish so the calling activity receives RESULT_CANCELED with no
        // data intent.
        setResult(RESULT_CANCELED);
        finish();
    }
}
