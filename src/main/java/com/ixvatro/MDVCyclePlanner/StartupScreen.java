/*
 * Extends the template startup screen so that a launch carrying a data Uri imports it as a GPX
 * trip. The trip is stored under the IMPORTED_TRIP global key, and a toast is shown when the
 * import fails.
 */
package com.ixvatro.MDVCyclePlanner;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.ixvatro.MDVCyclePlanner.model.GpxImporter;
import com.ixvatro.common.gpx.exception.GPXException;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.basic.Trip;

public class StartupScreen extends com.ixvatro.template.StartupScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (uri!=null) {
            // Clearing the data means later reads of this intent see no Uri, so the same file is
            // not imported again.
            getIntent().setData(null);
            try {
                Trip t =GpxImporter.getInstance(this).importGPXAsTrip(uri);
                // A null result ends the startup screen without storing anything.
                if (t!=null)
                GlobalDataManager.getInstance().saveGlobalValue("IMPORTED_TRIP",t);
                else
                    finish();

            } catch (Exception e) {
                // error code 3: track has too many points
                if (e instanceof GPXException &&  ((GPXException)e).getErrorCode() == 3)
                    Toast.makeText(getApplicationContext(), R.string.gpx_track_has_to_many_points, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), R.string.error_gpx_import_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
