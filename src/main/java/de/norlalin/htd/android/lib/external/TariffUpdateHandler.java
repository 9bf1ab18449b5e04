/*
 * Runs a tariff update for an external caller and reports the result through an ExternalConnector.
 * execute shows its own progress dialog, turns off the loader's progress display and loads tariff
 * data for the initial kvp. It passes an extra empty argument when the stored structure version
 * differs from the current one. execute2 starts UpdateManager, and each onDataUpdateDone then
 * starts the next step: LogPay setup, tariff structure request and ticket store sync. After the
 * last step it finishes with result 1; a failure finishes with result 2.
 */
package de.norlalin.htd.android.lib.external;

import android.app.Dialog;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.HTDHiddenActivity;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.update.DataUpdateCallback;
import de.norlalin.htd.android.lib.update.UpdateManager;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.TariffLoader;

public class TariffUpdateHandler implements DataUpdateCallback, Callback {
	private static final String logTag = TariffUpdateHandler.class.getSimpleName();

	private HTDHiddenActivity activity = null;
	private ExternalConnector connector = null;
	private int kvp = 0;
	private Dialog progressDialog = null;
	/**
	 * Counts completed update steps in onDataUpdateDone. Values 0 to 2 select the next step, and
	 * any higher value ends the run.
	 */
	private int updateStep = 0;

	public TariffUpdateHandler(HTDHiddenActivity activity, ExternalConnector connector) {
		this.activity = activity;
		this.connector = connector;
		this.kvp = connector.getInitialKvp();
	}

	public void execute() {
		AppLog.verbose(logTag, "execute");
		progressDialog = ProgressDialogs.showWorkingDialog(activity);
		AppLog.debug(logTag, "Switch to Org: " + kvp);

		// Update Tarifdaten starten
		TariffLoader thisDataUpdate = new TariffLoader(activity, this);
		thisDataUpdate.setShowProgress(false);

		// Sind die Daten evtl. schon aktuell?
		SharedPreferences settings = GlobalSettings.getPrefs();
		String tarifStrukturVersionString = settings.getString("TARIF_STRUKTUR_VERSION", "");
		String currentTarifStrukturVersionString = AppMetaConfig.getInstance(activity).getTmsv();
		AppLog.verbose(logTag, "compare: " + currentTarifStrukturVersionString + " - " + tarifStrukturVersionString);
		// Example: on first use the stored value is "", so the new-structure branch runs. The
		// current version is written before loading, so a later call takes the first branch even
		// if this load fails.
		if (tarifStrukturVersionString.length() != 0
				&& currentTarifStrukturVersionString.compareTo(tarifStrukturVersionString) == 0) {
			AppLog.verbose(logTag, "alte Struktur");
			thisDataUpdate.load(kvp);
		} else {
			AppLog.verbose(logTag, "neue Struktur");
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("TARIF_STRUKTUR_VERSION", currentTarifStrukturVersionString);
			editor.commit();
			thisDataUpdate.load(kvp, "");
		}
	}

	@Override
	public void execute2() {
		AppLog.verbose(logTag, "onHtdRegionChanged");
		UpdateManager update = new UpdateManager(activity, this);
		update.startUpdate(kvp, 0, false);
	}

	// DataUpdateCallback Method
	@Override
	public void onDataUpdateDone() {
		AppLog.info(logTag, "onDataUpdateDone: " + updateStep);
		// Each step creates a new UpdateManager bound to this handler.
		UpdateManager update = new UpdateManager(activity, this);
		switch (updateStep) {
		case 0:
			updateStep++;
			update.initLogPay();
			break;
		case 1:
			updateStep++;
			update.requestTariffStructure(false);
			break;
		case 2:
			updateStep++;
			update.syncTicketStore(false);
			break;
		default:
			dismissProgress();
			this.connector.setResult(1); // Meldung an Activity zurückgeben
			activity.finishForResult(this.connector);
			break;
		}
	}

	// DataUpdateCallback Method
	@Override
	public void onDataUpdateFailed(String message) {
		dismissProgress();
		this.connector.setResult(2); // Meldung an Activity zurückgeben
		activity.finishForResult(this.connector);
	}

	private void dismissProgress() {
		// Exceptions from dismiss are swallowed, so the connector result is still set and the
		// activity still finishes.
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
}
