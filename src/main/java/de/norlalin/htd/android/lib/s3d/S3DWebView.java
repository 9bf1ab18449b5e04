/*
 * Provides a WebView with JavaScript on, zoom controls off, a JavaScript bridge object, and its
 * own page and chrome clients. handleAuthPage pulls the value attributes of the first inputs named
 * MD and PaRes out of raw page HTML. It hands them, together with redirectUrl, to the registered
 * AuthorizationListener.
 */
package de.norlalin.htd.android.lib.s3d;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class S3DWebView extends WebView {

    /**
     * Name under which the S3DJavascriptInterface object is visible to page scripts.
     */
    static String jsInterfaceName = "D3SJS";
    /**
     * Each tag pattern captures in group 1 the whole first tag whose name attribute has exactly
     * that double-quoted value and is preceded by a space.
     */
    private static Pattern downloadFormPattern = Pattern.compile(
            ".*?(<form[^<>]* name=\\\"downloadForm\\\"[^<>]*>).*?",
            Pattern.DOTALL);
    private static Pattern mdPattern = Pattern.compile(
            ".*?(<input[^<>]* name=\\\"MD\\\"[^<>]*>).*?", Pattern.DOTALL);
    private static Pattern paReqPattern = Pattern.compile(
            ".*?(<input[^<>]* name=\\\"PaReq\\\"[^<>]*>).*?", Pattern.DOTALL);
    private static Pattern termUrlPattern = Pattern.compile(
            ".*?(<input[^<>]* name=\\\"TermUrl\\\"[^<>]*>).*?", Pattern.DOTALL);
    private static Pattern paResPattern = Pattern.compile(
            ".*?(<input[^<>]* name=\\\"PaRes\\\"[^<>]*>).*?", Pattern.DOTALL);
    /**
     * Applied to a captured tag, this takes the first double-quoted value: for example, <input
     * type="hidden" name="MD" value="abc"> gives abc.
     */
    private static Pattern valuePattern = Pattern.compile(
            ".*? value=\\\"(.*?)\\\"", Pattern.DOTALL);
    private static Pattern actionPattern = Pattern.compile(
            ".*? action=\\\"(.*?)\\\"", Pattern.DOTALL);
    boolean ready = false;
    boolean debugMode = false;
    String redirectUrl = "";
    AuthorizationListener authorizationListener = null;

    /**
     * Every constructor runs initWebView, so views built in code and views inflated from layouts
     * are set up alike.
     */
    public S3DWebView(Context context) {
        super(context);
        initWebView();
    }

    public S3DWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWebView();
    }

    public S3DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    private void initWebView() {
        getSettings().setJavaScriptEnabled(true);
        getSettings().setBuiltInZoomControls(false);
        addJavascriptInterface(new S3DJavascriptInterface(this), jsInterfaceName);
        setWebViewClient(new S3DWebViewClient(this));
        setWebChromeClient(new S3DWebChromeClient(this));
    }

    /**
     * Extracts the MD and PaRes values from the given page and passes them
     * to the authorization listener.
     */
    final void handleAuthPage(String html) {
        String idStr = "";
        String paResStr = "";
        final Matcher mdMatcher = mdPattern.matcher(html);
        final Matcher paResMatcher = paResPattern.matcher(html);

        Matcher tempMatcher = null;
        if (mdMatcher.find()) {
            idStr = mdMatcher.group(1);
        }
        if (paResMatcher.find()) {
            paResStr = paResMatcher.group(1);
        }

        // A missing input leaves its string empty, and a tag without a matching value attribute is
        // passed on whole.
        if (!TextUtils.isEmpty(idStr)) {
            tempMatcher = valuePattern.matcher(idStr);
            if (tempMatcher.find()) {
                idStr = tempMatcher.group(1);
            }
        }
        if (!TextUtils.isEmpty(paResStr)) {
            tempMatcher = valuePattern.matcher(paResStr);
            if (tempMatcher.find()) {
                paResStr = tempMatcher.group(1);
            }
        }
        // Without a listener, the extracted values are dropped.
        if (null != authorizationListener) {
            authorizationListener.onAuthorizationCompleted(idStr, paResStr, redirectUrl);
        }
    }

    public void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public void setAuthorizationListener(
            final AuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
    }
}
