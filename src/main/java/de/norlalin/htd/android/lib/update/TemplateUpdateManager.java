/*
 * Checks the server's template version for one tariff and downloads a new template when it differs
 * from the version stored in the database. requestTemplateVersion sends the version request with
 * this object as listener. onDataAvailable compares the version from ProcessDataHandler with the
 * one from DbHandler; on a difference, it sends a template download with its own anonymous
 * listener. That listener writes the new version only after an error-free download, so after a
 * failure the old version stays and the next check differs again.
 */
package de.norlalin.htd.android.lib.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.Display;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ProgressDialogs;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class TemplateUpdateManager implements DataListener {

	/**
	 * Tariff id used in every request and database lookup; it is fixed once the constructor
	 * finishes.
	 */
	private int kvpId;

	private Activity activity;

	private Dialog progressDialog;
	
	public TemplateUpdateManager(Activity activity, int kvpId) {
		
		this.activity = activity;
		
		// A kvpId of -1 loads the stored active tariff into Counters.kvpId as well as into this
		// field.
		if (kvpId == -1) {
			final SharedPreferences prefs = GlobalSettings.getPrefs();
			Counters.kvpId = prefs.getInt("ACTIVE_KVP", -1);
			this.kvpId = Counters.kvpId;
		} else {
			this.kvpId = kvpId;
		}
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
		// The process name is not checked, so any reply delivered to this listener starts the
		// comparison.
		final String newTemplateVersion = ProcessDataHandler
				.getTemplateVersion();
		final String oldTemplateVersion = DbHandler.getInstance(activity)
				.getTemplateVersion(kvpId);
		AppLog.debug("UpdateTemplateManager", "Template version:" + newTemplateVersion);
		AppLog.debug("UpdateTemplateManager", "old template version:" + oldTemplateVersion);
		if (!oldTemplateVersion.equals(newTemplateVersion)) {
			int width;
			int height;
			Display display = activity.getWindowManager().getDefaultDisplay();
			// Without a display, the template is requested at 240x64 pixels.
			if (display != null) {
				width = display.getWidth();
				height = display.getHeight();
			} else {
				width = 240;
				height = 64;
			}

			final String request = "<downloadTemplate width=\"" + width + "\" " + "height=\"" + height + "\" " + "color=\"32\" "
					+ "kvpId=\"" + kvpId + "\"/>";

			final RequestBuilder builder = new RequestBuilder()
					.withNetworkCallback(new DataListener() {
						// Both progress callbacks do nothing, so the template download shows no
						// dialog.
						@Override
						public void onProgress(final String line) {
						}

						@Override
						public void hideProgress() {
						}

						@Override
						public void onDataAvailable(final String downloadProcess) {
							// The new version is stored only once the download has delivered its
							// result without an error.
							if (ProcessDataHandler.consumeErrorMessage().length() == 0) {
								DbHandler.getInstance(activity).setTemplateVersion(kvpId,
										newTemplateVersion);

								AppLog.debug("UpdateTemplateManager", "updated template version from " + oldTemplateVersion + " to " + newTemplateVersion);
							}
						}
					})
					.withProcess("generic.DownloadProzess")
					.withPayload(request).disableRetry().enableSilent()
					.withIdlingResource(asIdling());

			NetworkTaskLauncher.launch(builder.build());
		}
	}
	
	public void requestTemplateVersion() {
		final String request = "<downloadVersionTemplate kvpId=\""
				+ kvpId + "\"/>";

		// The version request is not silent and never retries, while the template download is sent
		// silent.
		final RequestBuilder builder = new RequestBuilder()
				.withNetworkCallback((DataListener)this)
				.withProcess(
						"generic.DownloadProzess")
				.withPayload(request).disableRetry().withIdlingResource(asIdling());

		NetworkTaskLauncher.launch(builder.build());
	}

	private IdlingProvider asIdling() {
		return activity instanceof IdlingProvider ? (IdlingProvider) activity : null;
	}
}
