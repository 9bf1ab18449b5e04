/*
 * Adds onDataAvailable, which DownloadTask calls with its url, to the inherited ProgressListener
 * callbacks.
 */
package de.norlalin.htd.android.lib.network;

import de.norlalin.htd.android.lib.callback.ProgressListener;

/**
 * Handler for data download finished from server
 */
public interface DataListener extends ProgressListener {
    void onDataAvailable(String url);
}
