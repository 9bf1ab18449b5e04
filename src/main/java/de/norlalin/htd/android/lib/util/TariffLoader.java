/*
 * Activates a tariff for a KVP id: loadTariff uses the JSON stored in the database when there is
 * some, otherwise it starts an UpdateManager download with this object as its DataUpdateCallback.
 * Both paths end in onDataUpdateDone, which calls the callback's execute2. setShowProgress only
 * affects downloads started after it is called.
 */
package de.norlalin.htd.android.lib.util;

import android.app.Activity;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpRecord;
import de.norlalin.htd.android.lib.update.DataUpdateCallback;
import de.norlalin.htd.android.lib.update.UpdateManager;

/**
 * Makes a KVP the active one: from its tariff data in the database when they are there,
 * otherwise by downloading them; then tells the callback (if any).
 */
public class TariffLoader implements DataUpdateCallback {

    private final Activity activity;
    private final Callback callback;
    private boolean showProgress = true;

    public TariffLoader(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void load(int kvp) {
        loadTariff(kvp);
    }

    /**
     * Loads the KVP's tariff from the server even when the database holds it (a route or
     * connection needs data the stored copy lacks, or the tariff structure changed); ref names
     * what asked for it and is only logged.
     */
    public void load(int kvp, String ref) {
        AppLog.debug("TariffLoader", "download tariff " + kvp + " for " + ref);
        Counters.kvpId = kvp;
        new UpdateManager(activity, this).startUpdate(kvp, 0, showProgress);
    }

    public void loadTariff(int kvp) {
        Counters.kvpId = kvp;
        KvpRecord record = DbHandler.getInstance(activity).getTarif(kvp);
        // A record whose JSON is empty counts as missing and goes to the download branch.
        if (record != null && StringUtils.isNotEmpty(record.getJson())) {
            KvpConfig2.getInstance(activity, false).initFromString(record.getJson());
            GlobalSettings.setActiveKvp(activity, kvp);
            // On this path the callback runs at once, inside the loadTariff call.
            onDataUpdateDone();
        } else {
            new UpdateManager(activity, this).startUpdate(kvp, 0, showProgress);
        }
    }

    @Override
    public void onDataUpdateDone() {
        if (callback != null)
            callback.execute2();
    }

    @Override
    public void onDataUpdateFailed(String message) {
        // Only logged: the callback is not told of the failure, so execute2 does not run for it.
        AppLog.warn("TariffLoader", "tariff not loaded: " + message);
    }
}
