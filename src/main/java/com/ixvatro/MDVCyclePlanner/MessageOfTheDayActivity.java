/*
 * Displays a message page in a WebView, loaded from the URL passed in the MESSAGE_OF_THE_DAY_URL
 * extra. A progress dialog covers each navigation the page starts and is removed when loading
 * finishes or fails, and a load error also closes the activity. Links to the close scheme or the
 * motd host close the activity. Mailto links are handed to an email app instead of the WebView.
 */
package com.ixvatro.MDVCyclePlanner;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvatro.common.i18n.I18n;

public class MessageOfTheDayActivity extends AppCompatActivity  {

    private WebView webView;
  /**
   * Intent extra key under which callers pass the page URL; a missing or empty value makes
   * onCreate throw.
   */
  public static final String MESSAGE_OF_THE_DAY_URL = "MESSAGE_OF_THE_DAY_URL";


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_message_of_the_day);


      webView = (WebView) findViewById(R.id.web_view);


      webView.setWebViewClient(new WebViewClient(){


          @Override
          public void onPageFinished(WebView view, String url1) {
              hideProgressDialog();
          }

          @Override
          public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              hideProgressDialog();
              finish();
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String url1) {

              // Returning false lets the WebView load the link itself, while true means the link
              // was handled here and the WebView does not navigate.
              boolean result = false;
              if (url1.contains("mdv://close") ||url1.startsWith("http://mdv.motd")||url1.startsWith("https://mdv.motd") )
              {
                  finish();
                  result = true;
              }
              else if (url1.startsWith("mailto:"))
              {
                  // Drops the seven-character mailto: prefix, and the recipient is the part before
                  // the first question mark. For example, x?subject=Hi gives the recipient x and
                  // the subject Hi.
                  String mailTo = url1.substring(7);
                  if (mailTo != null && !"".equals(mailTo))
                  {
                      Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                      emailIntent.setData(Uri.fromParts("mailto", mailTo.split("\\?", 2)[0], null));

                      if (mailTo.contains("?subject="))
                      {
                          // The subject runs from just after ?subject= to the end of the link, so
                          // any later parameters stay in it.
                          String subject = mailTo.substring(mailTo.indexOf("?subject=")+"?subject=".length());
                          if (subject != null || !"".equals(subject)) {
                              emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                          }

                      }

                      MessageOfTheDayActivity.this.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                  }
                  result=true;
              }
              else
                  showProgressDialog();
              return result;
          }


      });
      webView.getSettings().setJavaScriptEnabled(true);


      url = getIntent().getExtras().getString(MESSAGE_OF_THE_DAY_URL);

      if (url == null || "".equals(url))
          throw new IllegalArgumentException("Url must not be null or empty");


      // On recreation the saved WebView state is restored instead of loading the page again, while
      // a fresh start clears the cache first.
      if (savedInstanceState != null)
      {
          webView.restoreState(savedInstanceState);
      }
      else
      {

          webView.clearCache(true);

          // always load the url in order to have the latest version of the message
          webView.loadUrl(url);
      }



  }

    private String url;

    @Override
    protected void onResume() {
        super.onResume();



    }

    @Override
    public void onSaveInstanceState(Bundle outState) {


        // Stores the WebView's history and state so that onCreate can restore them.
        webView.saveState(outState);

    }


    private ProgressDialog progressDialog;
    public void hideProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }
    public void showProgressDialog() {
        showProgressDialog(I18n.get("PleaseWait"), null);
    }
    public synchronized void showProgressDialog(String text, DialogInterface.OnCancelListener onCancelListener) {
        // Dismissing first keeps at most one dialog open. When a cancel listener is given, the
        // dialog is also made cancelable.
        hideProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        if (onCancelListener != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(onCancelListener);
        }
        progressDialog.show();
    }

}
