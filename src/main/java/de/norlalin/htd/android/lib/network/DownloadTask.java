/*
 * Runs one server request off the main thread and notifies a DataListener when it finishes.
 * execute passes string parameters to doInBackground, which builds an HttpsRequestHandler and
 * posts it with HttpRequester.postXml. A non-null XML root is fed to ProcessDataHandler, and the
 * task itself returns no data. On the main thread, onPostExecute hides progress and calls
 * onDataAvailable with the url, while cancellation only hides progress. An optional IdlingProvider
 * is marked busy in onPreExecute and marked idle again only after the listener returns normally.
 */
package de.norlalin.htd.android.lib.network;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import org.w3c.dom.Element;

/**
 * AsyncTask for download of data from server. the path of file can be given directly after construction
 */
public class DownloadTask extends AsyncTask<String, Integer, Void> {

    protected DataListener        listener  = null;
    protected       HttpsRequestHandler request   = null;
    protected final String        url;
    protected       boolean       encrypted = false;
    /**
     * Stays null with the two-argument constructor; every use checks both it and its getIdle
     * result first.
     */
    private IdlingProvider idlingHolder;

    /**
     * Construct a new DownloadTask
     */
    public DownloadTask(final DataListener listener, String url) {
        this.listener = listener;
        this.url = url;
        this.request = null;
        encrypted = false;
    }

    public DownloadTask(final DataListener listener, String url, boolean encrypted, IdlingProvider idlingHolder) {
        this.listener = listener;
        this.url = url;
        this.request = null;
        this.encrypted = encrypted;
        this.idlingHolder = idlingHolder;
    }

    @Override
    protected void onPreExecute() {
        if (idlingHolder != null && idlingHolder.getIdle() != null) {
            idlingHolder.getIdle().setIdle(false);
        }
    }

    @Override
    protected Void doInBackground(final String... params) {
        // get data from server
        return sendRequest(params);
    }

    /**
     * Four parameters map in order to the handler's four string arguments. With three, the
     * handler's fourth-position string receives null and params[2] fills the last one, and fewer
     * than three throws ArrayIndexOutOfBoundsException. For example, NetworkTaskLauncher passes
     * process name, body and trailing parameter, or all four with the optional parameter third.
     */
    protected Void sendRequest(final String... params) {
        if (params.length > 3) {
            request = new HttpsRequestHandler(url, params[0], params[1], params[2], params[3], encrypted);
        } else {
            request = new HttpsRequestHandler(url, params[0], params[1], null, params[2], encrypted);
        }
        final Element root = HttpRequester.postXml(request);
        // A null root skips processing, but onPostExecute still notifies the listener.
        if (root != null) {
            ProcessDataHandler.processResponse(root, request);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        deliverResult(result);
    }

    /**
     * hideProgress runs first and any exception from it is ignored, so the listener is still
     * notified. Exceptions thrown by onDataAvailable are logged and not propagated.
     */
    protected void deliverResult(final Void result) {
        try {
            hideProgress();
        } catch (Exception e) {
        }
        if (listener != null) {
            try {
                listener.onDataAvailable(url);
                if (idlingHolder != null && idlingHolder.getIdle() != null) {
                    idlingHolder.getIdle().setIdle(true);
                }
            } catch (IllegalStateException e)
            {
                AppLog.error("DOWNLOAD TASK", "Exception caught!");
                e.printStackTrace();
            }
            catch (Exception e) {
                AppLog.error("DOWNLOAD TASK", "Exception caught!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        onProgress(progress);

    }

    /**
     * Empty hook that subclasses can override to react to publishProgress calls; the base task
     * never publishes progress.
     */
    protected void onProgress(final Integer... progress) {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        hideProgress();

    }

    @Override
    protected void onCancelled(final Void result) {
        onCancelledResult(result);
    }

    /**
     * The AsyncTask implementation of onCancelled(Result) calls the no-argument onCancelled, which
     * is overridden above to hide progress. Cancellation therefore calls the listener's
     * hideProgress twice.
     */
    protected void onCancelledResult(final Void result) {
        super.onCancelled(result);
        hideProgress();
    }

    private void hideProgress() {
        if (listener != null) {
            listener.hideProgress();
        }
    }
}
