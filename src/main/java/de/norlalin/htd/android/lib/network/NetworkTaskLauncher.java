/*
 * Starts a DownloadTask from the values collected in a RequestData. Before the task runs, the
 * launcher optionally shows progress through the listener and clears pending errors in
 * ProcessDataHandler, both on the calling thread.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.network.data.RequestData;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

public class NetworkTaskLauncher {

    /**
     * Starts an asynchronous network service with a supplied RequestData object
     * @param requestData Contains all information for the network call
     */
    public static void launch(RequestData requestData) {
        final DataListener listener = requestData.getListener();
        if (requestData.isShowProgress() && listener != null) {
            listener.onProgress(requestData.getUrl());
        }
        if (requestData.isResetErrors()) {
            ProcessDataHandler.consumeErrorMessage();
        }
        // The optional parameter decides the argument count. Without it, three strings are passed,
        // and DownloadTask.sendRequest fills the optional slot with null. With it, four strings
        // are passed in the order process name, body, optional, trailing. AsyncTask.execute
        // requires launch to be called on the main thread.
        DownloadTask downloadTask = new DownloadTask(listener, requestData.getUrl(), requestData.isEncrypted(), requestData.getIdlingProvider());
        if (requestData.getOptionalParameter() == null) {
            downloadTask.execute(requestData.getProcessName(), requestData.getRequestBody(), requestData.getTrailingParameter());
        } else {
            downloadTask.execute(requestData.getProcessName(), requestData.getRequestBody(), requestData.getOptionalParameter(), requestData.getTrailingParameter());
        }
    }

}
