/*
 * Serves as an activity that only runs one connector request and hands it back. onCreate reads the
 * serialized connector and picks a path by start function. Synchronisation and top-seller search
 * go to handlers that receive this activity; onCreate does not finish for them, so the activity
 * stays open until finishForResult is called. All other functions are answered at once from
 * FragmentFactory.handleConnector.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.external.GisTopSellerHandler;
import de.norlalin.htd.android.lib.external.TariffUpdateHandler;

/**
 * Runs one connector command of another app without a screen of its own and finishes with the
 * connector (its result 1 ok / 2 error) in the result intent under "EXTERNAL_CONNECTOR".
 * Start function 50 updates the region's data, 70 finds its top sellers; the others
 * (11, 31, 60, 80, 99) run in FragmentFactory.handleConnector.
 */
public class HTDHiddenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the library's settings, database and messages reach the app through this context
        AppContext.setApplication(getApplication());
        ExternalConnector connector = (ExternalConnector) getIntent().getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
        if (connector == null) {
            // A missing connector is the only case answered with RESULT_CANCELED and no data.
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (connector.getStartFunction() == ExternalConnector.FUNKTION_SYNCHRONISATION) {
            new TariffUpdateHandler(this, connector).execute();
        } else if (connector.getStartFunction() == ExternalConnector.FUNKTION_TOPSELLER_SUCHEN) {
            new GisTopSellerHandler(this, connector).execute();
        } else {
            finishForResult(FragmentFactory.handleConnector(this, connector));
        }
    }

    /**
     * Public so the handlers can end the activity. The result code is always RESULT_OK; success or
     * error travels in the connector itself.
     */
    public void finishForResult(ExternalConnector connector) {
        Intent data = new Intent();
        data.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, connector);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
