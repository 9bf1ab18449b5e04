/*
 * Receives the result of the organisation-features request started by LogPayManager, forwards
 * progress events to an optional listener, and turns the LogPay state held in ProcessDataHandler
 * into a boolean for the caller. On success it also writes the answer into the manager's cache,
 * under the organisation id the request was made for, together with the current time so the
 * manager can let it expire.
 */
package de.norlalin.htd.android.lib.logpay;

import android.text.TextUtils;
import android.util.Pair;

import de.norlalin.htd.android.lib.callback.ProgressListener;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.LogPayStatus;

class FeatureFetchCallback implements DataListener {

    FeatureFetchCallback(LogPayManager logPayManager, ProgressListener progressCallback, String userOrgId, ResultCallback callback) {
        this.manager = logPayManager;
        this.progressCallback = progressCallback;
        this.userOrgId = userOrgId;
        this.resultListener = callback;
    }

    final LogPayManager manager;
    final ProgressListener progressCallback;
    final String userOrgId;
    final ResultCallback resultListener;

    @Override
    public void onProgress(String value) {
        // The progress listener is optional, so both progress hooks do nothing when it is null.
        if (progressCallback != null)
            progressCallback.onProgress(value);
    }

    @Override
    public void hideProgress() {

        if (progressCallback != null)
            progressCallback.hideProgress();
    }

    @Override
    public void onDataAvailable(String value) {
        // Success needs an empty error message from ProcessDataHandler and a LogPay state other
        // than UNKNOWN. Any other case reports false and stores nothing, so the next check queries
        // the server again.
        if (TextUtils.isEmpty(ProcessDataHandler.consumeErrorMessage()) && ProcessDataHandler.getLogpayState() != LogPayStatus.UNKNOWN) {

            boolean enabled = ProcessDataHandler.getLogpayState() == LogPayStatus.LOGPAY;
            manager.featuresCache.put(userOrgId, new Pair<>(System.currentTimeMillis(), enabled));

            resultListener.onResult(enabled);
        } else {

            AppLog.error("E", "isLogPayEnabled: ERR");
            resultListener.onResult(false);
        }
    }
}
