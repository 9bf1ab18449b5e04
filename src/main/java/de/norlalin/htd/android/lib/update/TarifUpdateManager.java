/*
 * Checks the tariff stored for Counters.kvpId against a stored version and, on a mismatch,
 * replaces it through a chain of downloads. checkVersion sends the version request, and
 * onDataAvailable either reports completion or deletes the active tariff and calls startDownload.
 * startDownload sets pendingSteps and sends the tariff request. Each DownloadProzess reply
 * decrements pendingSteps, and the switch then sends the next request, so the downloads run one
 * after another. Once the count drops below 1, the completion callback and every registered
 * UpdateListener are told. Retry and silent flags on each request follow showProgress and
 * cacheResults.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;

import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Runs the tariff update for the tariff id in Counters.kvpId: a version check, then a chain of
 * downloads driven by pendingSteps.
 */
public class TarifUpdateManager implements DataListener {
	
	private String tag = "TarifUpdateManager";
	
	/**
	 * Trigger handed to each UpdateListener when the download chain ends; it stays null unless
	 * setCallback is called.
	 */
	private UpdateTrigger callback;
	
	private Context context = null;
	private Display display = null;
	
	private List listeners = new ArrayList();
	private Dialog progressDialog;
	
	/**
	 * With showProgress false, retry is disabled on every request. With cacheResults true, the
	 * download requests are made silent, while the version request is silent in any case.
	 */
	private boolean showProgress = false;
	private boolean cacheResults = false;
	private DataUpdateCallback completionListener = null;
	/**
	 * Counts the download replies still expected. startDownload sets it to 5 or 4, and each
	 * DownloadProzess reply decrements it.
	 */
	private int pendingSteps = 0;
	
	private static TarifUpdateManager instance = null;
	
	public TarifUpdateManager(Context context,
			Display display, DataUpdateCallback completionListener, boolean showProgress, boolean cacheResults){
		
		this.context = context;
		this.display = display;
		this.completionListener = completionListener;
		this.showProgress = showProgress;
		this.cacheResults = cacheResults;
		}
	
	
	public void checkVersion() {
		// With kvpId 12 the payload is <getVersion kvpId="12"/>.
		String request = "<getVersion kvpId=\"" + Counters.kvpId + "\"/>";

		final RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.TarifVersionProzess")
				.withPayload(request)
				.enableSilent()
				.withIdlingResource(asIdling());

		if (!showProgress) {
			builder.disableRetry();
		}

		NetworkTaskLauncher.launch(builder.build());
	}
	
	public void addListener(UpdateListener p_View){
		listeners.add(p_View);
	}
	
	@Override
	public void onProgress(final String line) {
		hideProgress();
		progressDialog = ProgressDialogs.showWorkingDialog(context);
	}
	
	@Override
	public void hideProgress() {
		// progressDialog is null until the first onProgress and keeps its reference after
		// dismissal.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
@Override
public void onDataAvailable(final String process) {
	// Replies are told apart by process name. Every download step shares generic.DownloadProzess,
	// so only pendingSteps separates them.
	if (process.compareTo("generic.TarifVersionProzess") == 0) {
		// Clears the error message left over from the version request so it does not turn the
		// later completion into onDataUpdateFailed.
		ProcessDataHandler.consumeErrorMessage();
		final SharedPreferences prefs = GlobalSettings.getPrefs();
		final String currVer = prefs.getString("ACTIVE_TM_VERSION", "");
		
		final String currVer2 = KvpConfig2.getInstance(context).getKvpVersion();
		
		AppLog.debug(tag, "currVer (Server):"+currVer);
		AppLog.debug(tag, "currVer (App):"+KvpConfig2.getInstance(context).getKvpVersion());
		// Any difference deletes the tariff stored under ACTIVE_KVP and starts a full download for
		// Counters.kvpId, including an empty stored value against a non-empty app version. Equal
		// versions end the update at once through notifyListener.
		if (currVer2.compareTo(currVer) != 0) {
			final int active = prefs.getInt("ACTIVE_KVP", -1);
			DbHandler.getInstance(context).deleteTarif(active, false);
			startDownload(Counters.kvpId);
		} else {
			AppLog.debug(tag, "dont update...");
			notifyListener();
		}

	} else if (process.compareTo("generic.DownloadProzess") == 0) {

		pendingSteps--;
		// With styling, 5 drops to 4 after the tariff reply, so style info comes next, then
		// template (3), logo (2), file list (1) and completion (0). Without styling the count
		// starts at 4, so style info is skipped.
		switch (pendingSteps) {
		case 1:
			requestFileList(Counters.kvpId, showProgress);
			break;
		case 2:
			requestLogo(display, Counters.kvpId, showProgress);
			break;
		case 3:
			requestTemplate(display, Counters.kvpId, showProgress);
			break;
		case 4:
			requestStyleInfo(Counters.kvpId, showProgress);

			break;
		// Also reached for zero or below, so any further DownloadProzess reply after the chain
		// ends notifies again.
		default: // all downloads finished
			notifyListener();
			for(UpdateListener l:(List<UpdateListener>)listeners){
				l.onUpdateStateChanged(callback);
			}
		}
	}
}
	
	public void startDownload(int active){
		AppLog.debug(tag, "download new...");
		// The count includes the tariff request sent below, so it has to be set before that
		// request is launched.
		pendingSteps = AppMetaConfig.getInstance(context).isDownloadStyling() ? 5 : 4;
		
		requestTariff(active, Counters.pvId, showProgress);
		
		final Vector docs = new Vector();
		DbHandler.getInstance(context).updateDocuments(active, docs);
	}
	
	private void requestTariff(int kvpId, int pvId, boolean showProgress) {
		// For kvpId 7 and pvId 3 this yields <downloadTarife kvpId="7" ipsConnectionId=""
		// pvId="3"/>.
		String request = "<downloadTarife kvpId=\"" + kvpId + "\" ipsConnectionId=\"\" ";

		// A pvId of 0 leaves out the pvId attribute.
		if (pvId != 0) {
			request = request + "pvId=\"" + pvId + "\"";
		}

		request = request + "/>";

		final RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.DownloadProzess")
				.withPayload(request).withIdlingResource(asIdling());

		if (cacheResults) {
			builder.enableSilent();
		}

		if (!showProgress) {
			builder.disableRetry();
		}

		NetworkTaskLauncher.launch(builder.build());
	}
	
	private void requestTemplate(Display display, int active, boolean showProgress) {
		// The template is sized to the full display in pixels, with color fixed at 32.
		final String request = "<downloadTemplate width=\""
				+ display.getWidth() + "\" " + "height=\""
				+ display.getHeight() + "\" " + "color=\"32\" " + "kvpId=\""
				+ active + "\"/>";

		final RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.DownloadProzess")
				.withPayload(request).withIdlingResource(asIdling());

		if (cacheResults) {
			builder.enableSilent();
		}

		if (!showProgress) {
			builder.disableRetry();
		}

		NetworkTaskLauncher.launch(builder.build());
	}

	public void requestStyleInfo(int active, boolean showProgress) {
		// With -1 nothing is sent and completion is reported directly. pendingSteps then gets no
		// further reply, so the chain stops there and the UpdateListeners are not told.
		if (active != -1) {
			final String request = "<downloadStyleInfo kvpId=\"" + active
					+ "\" orgId=\"" + active + "\"/>";

			final RequestBuilder builder = new RequestBuilder()
					.withNetworkCallback(this)
					.withProcess("generic.DownloadProzess")
					.withPayload(request).withIdlingResource(asIdling());

			if (cacheResults) {
				builder.enableSilent();
			}

			if (!showProgress) {
				builder.disableRetry();
			}

			NetworkTaskLauncher.launch(builder.build());
		} else {
			AppLog.debug(tag, "dont update / kein Tarif aktiv");
			notifyListener();
		}
	}
	
	private void requestFileList(int active, boolean showProgress) {
		final String request = "<downloadFileList kvpId=\"" + active
				+ "\" fileType=\"*\"/>";

		final RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.DownloadProzess")
				.withPayload(request).withIdlingResource(asIdling());

		if (cacheResults) {
			builder.enableSilent();
		}

		if (!showProgress) {
			builder.disableRetry();
		}

		NetworkTaskLauncher.launch(builder.build());
	}
	
	private void requestLogo(Display display, int active, boolean showProgress) {
		final DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		int width, height;

		// Logo size follows the density bucket at a 15:4 ratio: high 180x48, medium 120x32, low
		// 90x24, and any other density 240x64.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			width = 180;
			height = 48;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			width = 120;
			height = 32;
			break;
		case DisplayMetrics.DENSITY_LOW:
			width = 90;
			height = 24;
			break;
		default:
			width = 240;
			height = 64;
			break;
		}

		final String request = "<downloadLogo width=\"" + width + "\" " + "height=\"" + height + "\" " + "color=\"32\" "
				+ "kvpId=\"" + active + "\"/>";

		final RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback(this)
				.withProcess("generic.DownloadProzess")
				.withPayload(request).withIdlingResource(asIdling());

		if (cacheResults) {
			builder.enableSilent();
		}

		if (!showProgress) {
			builder.disableRetry();
		}

		NetworkTaskLauncher.launch(builder.build());
	}
	
	private void notifyListener() {
		AppLog.debug(tag, "informListener()");

		// Without a completion listener nothing is reported, and the error message is not
		// consumed.
		if (completionListener != null) {
			String message = ProcessDataHandler.consumeErrorMessage();
			// A null or empty message counts as success; any other text is passed to
			// onDataUpdateFailed.
			if (message == null || message.length() == 0) {
				completionListener.onDataUpdateDone();
			} else {
				completionListener.onDataUpdateFailed(message);
			}
		}
	}
	
	public void setCallback(UpdateTrigger callback) {
		this.callback = callback;
	}
	
	/**
	 * Returns the context as an IdlingProvider when it implements one and null otherwise; every
	 * request here passes the result to withIdlingResource.
	 */
	private IdlingProvider asIdling() {
		return context instanceof IdlingProvider ? (IdlingProvider) context : null;
	}
}
