// Stand-in for the camera barcode scanner (play-services vision), which can't be had here. It
// finds nothing: it returns CommonStatusCodes.SUCCESS without a "Barcode" extra at once, the
// answer of a scan left without a hit.
package de.norlalin.htd.android.lib.abo.scanner;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;

public class BarcodeCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a result code is set, with no intent, so the caller receives null data; finishing
        // inside onCreate means no window is ever shown.
        setResult(CommonStatusCodes.SUCCESS);
        finish();
    }
}
