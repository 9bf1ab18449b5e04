/*
 * Hosts the web-based payment method setup in a fragment. It loads the URL passed as an argument
 * into a JavaScript-enabled web view and shows load progress. PaymentWebViewClient turns confirm,
 * cancel and result URLs into calls back into this fragment. Confirm and cancel send
 * customer-process requests to the backend with this fragment as callback. onDataAvailable then
 * clears the stored customer ID and either pops back through the payment flow or goes back through
 * the back-button handler. Back presses walk the web history first, and only then cancel a pending
 * customer ID or leave the screen.
 */
package de.norlalin.htd.android.lib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.logpay.settings.ResultCallback;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.PdfWebViewClient;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Set;

@SuppressWarnings("FieldCanBeLocal")
public class PaymentWebViewFragment extends BaseFragment implements DataListener {

  private String title = "";
  private String url = "";
  /**
   * Payment method from the arguments; when non-empty, a confirmed customer process reports it to
   * analytics.
   */
  private String paymentMethod = "";
  private ProgressBar progressBar = null;
  private WebView webView = null;
  private PdfWebViewClient webViewClient = null;
  /**
   * Package-visible so PaymentWebViewClient can report the outcome of result pages; while null,
   * outcomes are not reported.
   */
  ResultCallback paymentSettingsListener;

  public static PaymentWebViewFragment newInstance(String url) {
    return newInstance(url, null);
  }

  /**
   * Empty or null values are left out of the arguments, so onCreate falls back to empty strings
   * and no page is loaded.
   */
  public static PaymentWebViewFragment newInstance(String url, String paymentMethod) {
    Bundle args = new Bundle();
    if (!TextUtils.isEmpty(paymentMethod)) {
      args.putString("paymentMethod", paymentMethod);
    }
    if (!TextUtils.isEmpty(url)) args.putString("url", url);
    PaymentWebViewFragment paymentWebViewFragment = new PaymentWebViewFragment();
    paymentWebViewFragment.setArguments(args);
    return paymentWebViewFragment;
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = this.getArguments();
    if (args != null) {
      this.url = args.getString("url", "");
      if (args.containsKey("paymentMethod")) {
        this.paymentMethod = args.getString("paymentMethod", "");
      }
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.frag_webview, container, false);
    this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    // A maximum of 100 matches the 0 to 100 range that WebChromeClient reports, so updateProgress
    // hides the bar when loading completes.
    this.progressBar.setMax(100);
    this.progressBar.setVisibility(View.VISIBLE);
    this.webView = (WebView) view.findViewById(R.id.webView1);
    return view;
  }

  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    AppLog.debug("PaymentWebView", "onActivityCreated");
    this.webViewClient = new PdfWebViewClient();
    this.webView.setWebChromeClient(new PaymentWebChromeClient(this));
    this.webView.setWebViewClient(this.webViewClient);
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setDomStorageEnabled(true);
    this.webView.getSettings().setUseWideViewPort(true);
    this.webView.getSettings().setLoadWithOverviewMode(true);
    this.webView.getSettings().setBuiltInZoomControls(true);
    this.webView.getSettings().setDefaultTextEncodingName("");
    // A web view holds one WebViewClient, so this payment client replaces the PdfWebViewClient set
    // above and decides how each URL is handled.
    this.webView.setWebViewClient(new PaymentWebViewClient(this));
    this.progressBar.setProgress(0);
    this.progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.progressbar_webview));
    if (StringUtils.isNotEmpty(this.url)) {
      this.webView.loadUrl(this.url);
    }

    // Hands this fragment to the back-button handler, if there is one; onPause and onBackPressed
    // later refresh that same handler.
    SystemListener returnListener = this.getBackButtonHandler();
    if (returnListener != null) {
      returnListener.setItem(this);
    }
  }


  /**
   * Pops one back-stack entry; does nothing once the fragment is detached and getActivity returns
   * null.
   */
  final void closeSelf() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.getSupportFragmentManager().popBackStack();
    }
  }

  public void onAttach(Activity activity) {
    super.onAttach(activity);
    AppLog.debug("PaymentWebView", "onAttach()");
  }

  public void onResume() {
    super.onResume();
    AppLog.verbose("PaymentWebView", "onResume");
    this.updateHeader(this.title);
  }

  public void onPause() {
    super.onPause();
    SystemListener returnListener = this.getBackButtonHandler();
    if (returnListener != null) {
      returnListener.refresh();
    }
  }

  /**
   * Web history comes first: goBack while the page can go back. With no history left, a stored
   * customer ID is cancelled on the server and the response drives navigation. Otherwise the
   * activity handles the back press.
   */
  public void onBackPressed() {
    super.onBackPressed();
    if (!this.webView.canGoBack()) {
      SystemListener returnListener = this.getBackButtonHandler();
      if (returnListener != null) {
        returnListener.refresh();
      }

      String customerId = getStoredIdToSend();
      if (!StringUtils.isEmpty(customerId)) {
        cancelCustomerProcess(customerId);
      } else {
        this.getActivity().onBackPressed();
      }
    } else {
      this.webView.goBack();
    }
  }

  @Override
  public BaseFragment reset() {
    return this;
  }

  public void setPaymentSettingsListener(ResultCallback paymentSettingsListener) {
    this.paymentSettingsListener = paymentSettingsListener;
  }

  @Override
  protected String getTAG() {
    return "PaymentWebView";
  }

  /**
   * The error message is consumed first, so a failed request shows a dialog titled with the
   * process name and skips navigation. On success both processes clear the stored ID, so a later
   * back press will not cancel again. Confirm pops two entries, and cancel asks the back-button
   * handler to go back.
   */
  @Override
  public void onDataAvailable(String process) {
    String errorMessage = ProcessDataHandler.consumeErrorMessage();
    if (!TextUtils.isEmpty(errorMessage)) {
      ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
        .setContext(getActivity())
        .setTitle(process)
        .setMessage(errorMessage)
        .build());
    } else if (process.equals("logpay.CancelCustomerProcess") || process.equals("generic.ConfirmCustomerProcess")) {
      clearStoredIdToSend();
      SystemListener refreshable = this.getBackButtonHandler();
      if ("generic.ConfirmCustomerProcess".equals(process)) {
        if (!TextUtils.isEmpty(paymentMethod)) {
          AnalyticsEvents.sendAddPaymentInfoEvent(paymentMethod);
        }
        popToPaymentStart();
      } else if (refreshable != null) {
        refreshable.onBackPressed();
      }
    }

  }

  /**
   * At 100 of 100 the bar is hidden, while a lower value such as 40 only moves it.
   */
  public void updateProgress(int progress) {
    this.progressBar.setProgress(progress);
    if (progress >= this.progressBar.getMax()) {
      this.progressBar.setVisibility(View.GONE);
    }
  }


  final void cancelCustomerProcess(String kundeId) {
    NetworkTaskLauncher.launch(RequestFactory.createCancelCustomer(this, this.getIdlingHandler(), kundeId).build());
  }

  /**
   * Both values are HTML-escaped before going into the XML payload: kundeId 4&2 and orgName shop
   * become <kundeId>4&amp;2</kundeId><orgName>shop</orgName>. The stored PIN is sent as the
   * session.
   */
  final void confirmCustomerProcess(String kundeId, String orgName) {
    String payload = "<kundeId>" + TextUtils.htmlEncode(kundeId) + "</kundeId><orgName>"
      + TextUtils.htmlEncode(orgName) + "</orgName>";
    NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this).withProcess("generic.ConfirmCustomerProcess")
      .withPayload(payload)
      .withIdlingResource(getIdlingHandler())
      .withSession(PinStorage.getStoredPin())
      .build());
  }

  /**
   * Accepts either kundeId or kunde_id, preferring kundeId. For .../confirm?kundeId=42 it returns
   * 42, and it returns an empty string when neither is present.
   */
  final String extractKundeId(String url) {
    Uri uri = Uri.parse(url);
    String kundeId = "";
    Set<String> parameterNames = uri.getQueryParameterNames();
    if (parameterNames.contains("kundeId")) {
      kundeId = uri.getQueryParameter("kundeId");
    } else if (parameterNames.contains("kunde_id")) {
      kundeId = uri.getQueryParameter("kunde_id");
    }
    return kundeId;
  }

  /**
   * Same lookup for orgName or org_name, with the value lowercased: org_name=Shop yields shop.
   */
  final String extractOrgName(String url) {
    Uri uri = Uri.parse(url);
    String orgName = "";
    Set<String> parameterNames = uri.getQueryParameterNames();
    if (parameterNames.contains("orgName")) {
      orgName = uri.getQueryParameter("orgName");
    } else if (parameterNames.contains("org_name")) {
      orgName = uri.getQueryParameter("org_name");
    }

    if (StringUtils.isNotEmpty(orgName)) {
      orgName = orgName.toLowerCase();
    }
    return orgName;
  }

  /**
   * Customer ID kept in shared preferences under ID_TO_SEND; empty when none is stored, which
   * onBackPressed treats as nothing to cancel.
   */
  private String getStoredIdToSend() {
    return GlobalSettings.getPrefs().getString("ID_TO_SEND", "");
  }

  private void clearStoredIdToSend() {
    GlobalSettings.getPrefs().edit().remove("ID_TO_SEND").apply();
  }

  /**
   * Pops two back-stack entries, one more than closeSelf, after a confirmed customer process;
   * skipped when detached.
   */
  private void popToPaymentStart() {
    FragmentActivity activity = getActivity();
    if (activity != null) {
      activity.getSupportFragmentManager().popBackStack();
      activity.getSupportFragmentManager().popBackStack();
    }
  }

  /**
   * Returns null when the URL has no paymethod_type parameter.
   */
  final String extractPaymentType(String url) {
    Uri uri = Uri.parse(url);
    return uri.getQueryParameter("paymethod_type");
  }
}
