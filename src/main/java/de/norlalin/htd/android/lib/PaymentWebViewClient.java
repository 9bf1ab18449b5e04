/*
 * Intercepts navigation in the payment web view and routes it by URL. Confirm and cancel links
 * start the fragment's customer-process requests instead of loading. Result pages report success
 * or failure to the registered callback, send an analytics event and close the fragment while it
 * is still attached.
 */
package de.norlalin.htd.android.lib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;

class PaymentWebViewClient extends WebViewClient {
  final PaymentWebViewFragment owner;

  PaymentWebViewClient(PaymentWebViewFragment owner) {
    this.owner = owner;
  }

  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    boolean result = true;

    // && binds tighter than ||, so this matches any /confirm?kundeId URL, or a
    // PaymentMethodsProcess flow URL that also carries kunde_id.
    if (url.contains("/confirm?kundeId") || url.contains("web.PaymentMethodsProcess.flow?")
      && url.contains("kunde_id")) {
      String customerId = this.owner.extractKundeId(url);
      String orgName = this.owner.extractOrgName(url);
      this.owner.confirmCustomerProcess(customerId, orgName);
    } else if (url.contains("/cancel?kundeId")) {
      this.owner.cancelCustomerProcess(this.owner.extractKundeId(url));
    } else {
      // Result pages are still loaded by the web view after the outcome has been handled
      if (url.contains("/portals/web/mobile") || url.contains("CCDPSuccess.html") ||
        url.contains("CCDPFail.html")) {
        if (owner.paymentSettingsListener != null) {
          if (url.contains("CCDPSuccess.html")) {
            owner.paymentSettingsListener.onResult(true);
          } else if (url.contains("CCDPFail.html")) {
            owner.paymentSettingsListener.onResult(false);
          }
        }

        if (this.owner.isAdded()) {
          AnalyticsEvents.sendAddPaymentInfoEvent(this.owner.extractPaymentType(url));
          this.owner.closeSelf();
        }
      }
      // Returning false lets the web view load the URL itself; the true returned for confirm and
      // cancel links keeps those pages from loading.
      result = false;
    }

    return result;
  }
}
