/*
 * Forwards page load progress from the payment web view to its fragment, which moves and finally
 * hides the progress bar.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class PaymentWebChromeClient extends WebChromeClient {
  final PaymentWebViewFragment owner;

  PaymentWebChromeClient(PaymentWebViewFragment owner) {
    this.owner = owner;
  }

  public void onProgressChanged(WebView view, int progress) {
    this.owner.updateProgress(progress);
    super.onProgressChanged(view, progress);
  }
}
