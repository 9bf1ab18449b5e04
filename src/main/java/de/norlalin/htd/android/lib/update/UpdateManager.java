/*
 * Drives the update tasks run at start-up; each task reports back through notifyListener to the
 * optional DataUpdateCallback. startUpdate hands the tariff work to a TarifUpdateManager that uses
 * the same callback. syncNews, syncTicketStore and requestTariffStructure send their own requests
 * with this object as listener, and initLogPay reports back through UpdateManagerCallback.
 * onDataAvailable turns each reply into one notification, except for the notification-id reply,
 * and stores the organisation list first. The tasks share the Counters ids and the ACTIVE_KVP and
 * TARIF_STRUKTUR_VERSION preferences.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ConnectivityCheck;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Ticket2;
import de.norlalin.htd.android.lib.util.TariffLoader;

import java.util.Vector;

/**
 * Runs the start-up update tasks and reports the result of each through the optional
 * DataUpdateCallback.
 */
public class UpdateManager implements DataListener {

	private DataUpdateCallback listener;
	private Activity activity;

	private Dialog progressDialog;
	
	public UpdateManager(Activity activity, DataUpdateCallback listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void onProgress(final String line) {
		hideProgress();
		progressDialog = ProgressDialogs.showWorkingDialog(activity);
	}

	@Override
	public void hideProgress() {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onDataAvailable(final String process) {
		// Replies to the notification-id registration produce no notification. Every process other
		// than the organisation list simply notifies.
		if (process.equals("generic.RegisterNotificationIdProzess")) {
			// Do nothing;
		} else if (process.compareTo("generic.ListOrganisationProzess") == 0) {

			// An empty organisation list shows the no-region dialog only while connected and
			// leaves the database unchanged.
			if (ProcessDataHandler.getOrganisationList().size() == 0 ) {
				if (ConnectivityCheck.isConnected(activity)) {
					InfoDialogs.showNoRegionFound(activity);
				}
				notifyListener();
			} else {
				DbHandler.getInstance(activity).updateTarife(ProcessDataHandler.getOrganisationList());
				notifyListener();
			}
		} else {
			notifyListener();
		}
	}

	public void syncNews(final boolean showProgress) {
		final SharedPreferences prefs = GlobalSettings.getPrefs();
		final String regMob = prefs.getString("REG_MOB", "");
		final String alias = DbHandler.getInstance(activity)
				.getConfigItem("uid");

		// Both the REG_MOB preference and the uid config item must be non-empty; otherwise nothing
		// is sent and the listener is notified at once.
		if (regMob.length() > 0 && alias.length() > 0) {
			final RequestBuilder builder = new RequestBuilder()
					.withNetworkCallback(this)
					.withProcess("web.ManageNewsProcess")
					.withPayload(regMob).withAction("alias").enableSilent()
					.withSession(PinStorage.getStoredPin())
					.withIdlingResource(asIdling());

			if (!showProgress) {
				builder.disableRetry();
			}

			NetworkTaskLauncher.launch(builder.build());
		} else {
			notifyListener();
		}
	}
	
	public void syncTicketStore(final boolean showProgress) {
		final SharedPreferences prefs = GlobalSettings.getPrefs();
		final String regMob = prefs.getString("REG_MOB", "");
		final String alias = DbHandler.getInstance(activity)
				.getConfigItem("uid");

		if (regMob.length() > 0 && alias.length() > 0) {
			final RequestBuilder builder = new RequestBuilder()
					.withNetworkCallback(this)
					.withProcess("generic.SyncTicketStoreProzess")
					.withAction("syncStore").enableSilent()
					.withSession(PinStorage.getStoredPin())
					.withIdlingResource(asIdling());

			if (!showProgress) {
				builder.disableRetry();
			}

			NetworkTaskLauncher.launch(builder.build());
		} else {
			notifyListener();
		}
	}
	
	public void startUpdate(int kvpId, int pvId, boolean showProgress) {

		// Stores the ids globally because TarifUpdateManager reads Counters.kvpId when it builds
		// its requests.
		Counters.kvpId = kvpId;
		Counters.pvId = pvId;
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		// cacheResults is true, so the tariff downloads are silent, and this manager's listener
		// gets the tariff result directly.
		final TarifUpdateManager tum = new TarifUpdateManager(activity,
				display, listener, showProgress, true);
		tum.setCallback(UpdateTrigger.APP_START);
		
		// A kvpId of -1 falls back to the stored active tariff.
		if(Counters.kvpId == -1){
			SharedPreferences prefs = GlobalSettings.getPrefs();
			Counters.kvpId = prefs.getInt("ACTIVE_KVP", -1);
		}
		
		if (Counters.kvpId != -1) {
			// A separate manager with no listener runs the structure steps. It saves the new
			// structure version and refreshes the stored tariffs before the full download starts.
			final UpdateManager um = new UpdateManager(activity, null);
			if (um.isTariffStructureOutdated()) {
				um.saveTariffStructureVersion();
				um.refreshActiveTariff();
				tum.startDownload(Counters.kvpId);
			} else {
				tum.checkVersion();
			}
		} else {
			AppLog.debug("UpdateManager", "dont update / kein Tarif aktiv");
			notifyListener();
		}
	}
	
	public void requestTariffStructure(boolean showProgress) {

		int active = Counters.kvpId;

		// fall back to the stored active tariff
		if (active <= 0) {
			final SharedPreferences prefs = GlobalSettings.getPrefs();
			active = prefs.getInt("ACTIVE_KVP", 0);
		}
		// Tariffs other than the active one are removed before the organisation list is requested;
		// onDataAvailable stores the reply through updateTarife.
		DbHandler.getInstance(activity).deleteTarifeNotIn(active);
		final RequestBuilder builder = RequestFactory.createListOrganisations(this, asIdling()).enableSilent();
		if (!showProgress) {
			builder.disableRetry();
		}
		NetworkTaskLauncher.launch(builder.build());
	}
	
	public void initLogPay() {
		// Clears the LogPay cache before asking whether LogPay is enabled. The answer goes to
		// UpdateManagerCallback, which only notifies the listener.
		LogPayManager.getInstance().clearCache();
		LogPayManager.getInstance().isLogPayEnabled(this.activity, new UpdateManagerCallback(this));
	}
	
	
	public boolean isTariffStructureOutdated() {
		final SharedPreferences prefs = GlobalSettings.getPrefs();

		final String tmsvApp = prefs.getString("TARIF_STRUKTUR_VERSION", "");
		// An empty stored version is always outdated. A stored "3" against a configured tmsv of
		// "3" is current, while "3" against "4" is outdated.
		return tmsvApp.length() == 0 || getTariffStructureVersion().compareTo(tmsvApp) != 0;
	}

	public void saveTariffStructureVersion() {
		final SharedPreferences prefs = GlobalSettings.getPrefs();
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString("TARIF_STRUKTUR_VERSION", getTariffStructureVersion());
		edit.apply();
	}

	private String getTariffStructureVersion() {
		return AppMetaConfig.getInstance(activity).getTmsv();
	}

	public void refreshActiveTariff() {
		final SharedPreferences prefs = GlobalSettings.getPrefs();
		final int active = prefs.getInt("ACTIVE_KVP", -1);

		if (active != -1) {
			final Vector tarife = DbHandler.getInstance(activity).getAllTarife();

			final Vector active_tarife = new Vector();
			for (int ticketIndex = 0; ticketIndex < tarife.size(); ticketIndex++) {
				Ticket2 tick = (Ticket2) tarife.get(ticketIndex);

				// Tariffs with info are collected first and deleted afterwards, the active one
				// included if it has info; the active tariff is then loaded again through
				// TariffLoader.
				if (tick.hasInfo()) {
					active_tarife.add(tick);
				}
			}

			for (int i = 0; i < active_tarife.size(); i++) {
				Ticket2 e = (Ticket2) active_tarife.elementAt(i);
				DbHandler.getInstance(activity).deleteTarif(e.getId(), false);
			}

			TariffLoader tl = new TariffLoader(activity, null);
			tl.loadTariff(active);
		}
	}

	/**
	 * Package-private so UpdateManagerCallback can call it. Without a listener, the pending error
	 * message is not consumed.
	 */
	final void notifyListener() {
		AppLog.debug("UpdateManager", "informListener()");

		if (listener != null) {
			String message = ProcessDataHandler.consumeErrorMessage();
			if (message == null || message.length() == 0) {
				listener.onDataUpdateDone();
			} else {
				listener.onDataUpdateFailed(message);
			}
		}
	}

	private IdlingProvider asIdling() {
		return activity instanceof IdlingProvider ? (IdlingProvider) activity : null;
	}
}
