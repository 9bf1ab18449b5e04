/*
 * Implemented by whoever drives the 3-D Secure page; the view's helper clients call it only while
 * a listener is set on the view.
 */
package de.norlalin.htd.android.lib.s3d;

/**
 * Told about the 3-D Secure page shown by {@link S3DWebView}: its result (MD, PaRes and the
 * address it posted to), its loading progress and load errors.
 */
public interface AuthorizationListener {

    void onAuthorizationCompleted(String md, String paRes, String acsUrl);

    void onAuthorizationWebPageLoadingProgressChanged(int progress);

    /**
     * Gets the web view's error code, text and URL unchanged.
     */
    void onAuthorizationWebPageLoadingError(int errorCode, String description, String failingUrl);
}
