package de.norlalin.htd.android.lib.callback;

/**
 * Callback for reporting operation progress.
 */
public interface ProgressListener {

    /**
     * Called to report a progress update.
     *
     * @param message progress description
     */
    void onProgress(String message);

    /**
     * Called when the progress indicator should be dismissed.
     */
    void hideProgress();
}
