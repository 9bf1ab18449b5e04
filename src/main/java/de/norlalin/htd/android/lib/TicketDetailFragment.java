/*
 * Shows one stored ticket by filling an HTML template read through FileUtil and loading it into a
 * WebView, with an optional uptime counter shown over it. The ticket is loaded from DbHandler in
 * onCreate. onActivityCreated then looks up the template and either renders it or requests a
 * template download, and the reply in onDataAvailable triggers the render. Rendering parses the
 * template as XML to drop empty description spans, serializes it back, substitutes ##…##
 * placeholders and strips any that remain. The counter depends on the device's automatic-time
 * state: each onFinished call recomputes the time elapsed since purchase and schedules a one-shot
 * CountDownTask one second ahead until the configured uptime is exceeded.
 */
package de.norlalin.htd.android.lib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.system.BooleanListener;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.task.SntpClientTask;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.CallbackTask;
import de.norlalin.htd.android.lib.util.ConnectivityCheck;
import de.norlalin.htd.android.lib.util.CountDownListener;
import de.norlalin.htd.android.lib.util.CountDownTask;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.EditTextHelper;
import de.norlalin.htd.android.lib.util.FileUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TaskListener;
import de.norlalin.htd.android.lib.util.XmlUtil;

/**
 * The view fields and the uptime settings are filled in onActivityCreated and renderTicket and
 * read by onFinished. countDownView and counterContainer stay null when no ticket was found.
 */
public class TicketDetailFragment extends BaseFragment implements DataListener, TaskListener, CountDownListener {
    private static final String ACT_TAG_TICKET_DETAIL = "TicketDetail";

    private static final String ARG_TICKET_ID = "ticketID";

    private FrameLayout counterContainer;
    private boolean hasBarcode = false;
    private boolean showUptime = false;
    /**
     * Set from isAutoTimeEnabled in onActivityCreated and later by setActive. It gates both the
     * counter in onFinished and the data request in onResume.
     */
    private boolean autoTimeEnabled;

    /**
     * Uptime limit in minutes after purchase. Defaults to 2 and is overridden by a
     * CTRL_UPTIME_MINUTES span in parseUptimeConfig.
     */
    private int uptimeMinutes = 2;
    /**
     * Behaviour once the limit is passed: 1 freezes the counter at the limit, 2 hides it, 3
     * freezes it and plays an animation (see onFinished).
     */
    private int uptimeMode = 1;

    private TextView countDownView = null;
    private Timer countDownTimer = null;

    private CountDownTask countDownTask = null;

    /**
     * Package-visible so TicketTouchListener can read the ticket id. A null value is handled by
     * the else branch of onActivityCreated.
     */
    Ticket2 ticket = null;

    /**
     * Stores the id under ARG_TICKET_ID, which is where onCreate looks it up.
     */
    public static TicketDetailFragment newInstance(String ticketId) {
        Bundle args = new Bundle();
        args.putString(ARG_TICKET_ID, ticketId);

        TicketDetailFragment fragment = new TicketDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Skips the database lookup when no arguments were set or when setTicket already supplied
        // a ticket.
        if (bundle != null && ticket == null) {
            ticket = DbHandler.getInstance(getActivity()).getBerechtigung(getTicketId(bundle));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        // The host activity must implement HeaderCallback, otherwise the cast throws
        // ClassCastException. onStart and onPause switch the header and the brightness handler in
        // opposite directions.
        if (activity != null) {
            ((HeaderCallback) activity).onDismiss();
            // Drops any counter left from an earlier start so that at most one Timer runs.
            stopTimer();
            BooleanListener brightController = getBrightHandler();
            if (brightController != null) {
                brightController.onStateChanged(true);
            }
        }
    }

    @Override
    public void onPause() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((HeaderCallback) activity).onRefresh();
            // Stops the counter while the fragment is paused.
            stopTimer();
            BooleanListener brightController = getBrightHandler();
            if (brightController != null) {
                brightController.onStateChanged(false);
            }
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.frag_ticket_w_template, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView myWebView = (WebView) findViewById(R.id.webView1);
        myWebView.setOnTouchListener(new TicketTouchListener(this));

        FragmentActivity activity;
        String template;

        if (ticket != null) {
            countDownView = (TextView) findViewById(R.id.tv_count_down);
            counterContainer = (FrameLayout) findViewById(R.id.counter_container);

            // The barcode section and the counter apply only to valid tickets that carry a barcode
            // image.
            hasBarcode = StringUtils.isNotEmpty(ticket.getBarcode()) && ticket.isValid();
            // When automatic time is off, this call also starts an SntpClientTask.
            autoTimeEnabled = isAutoTimeEnabled();

            activity = getActivity();
            if (activity != null) {
                ((HeaderCallback) activity).onDismiss();
                template = findTemplate();

                // With no template on the device, the web view and counter are hidden and a
                // template is requested from the server. Rendering then continues in
                // onDataAvailable.
                if (TextUtils.isEmpty(template)) {
                    findViewById(R.id.webView1).setVisibility(View.GONE);
                    findViewById(R.id.tv_count_down).setVisibility(View.GONE);

                    Display display = activity.getWindowManager().getDefaultDisplay();
                    // The payload carries the display size in pixels and the ticket's kvpId, e.g.
                    // <downloadTemplate width="1080" height="1920" color="32" kvpId="…"/>.
                    String txRq = "<downloadTemplate width=\"" + display.getWidth() + "\" height=\"" + display.getHeight() + "\" color=\"32\" kvpId=\"" + ticket.getKvpId() + "\"/>";
                    NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this).withProcess("generic.DownloadProzess").withPayload(txRq).withIdlingResource(getIdlingHandler()).build());
                } else {
                    renderTicket(template);
                }
            }
        } else {
            // With no ticket, the back handler is refreshed and the back stack mode is set to
            // R.id.btn_GekaufteTickets.
            SystemListener systemListener = getBackButtonHandler();
            if (systemListener != null) {
                systemListener.refresh();
            }

            Navigator navigator = getNavigationHandler();
            if (navigator != null) {
                navigator.setBackStackMode(R.id.btn_GekaufteTickets);
            }
        }
    }

    /**
     * Used only for external tickets. It turns the base64 logo and control graphic into PNG data
     * URIs and converts line-break markers in the three credential fields. The complete template
     * is written to the debug log.
     */
    private String mapIpsiFields(String html) {
        AppLog.info(ACT_TAG_TICKET_DETAIL, "Mapping fields to IPSI ticket started");
        AppLog.debug(ACT_TAG_TICKET_DETAIL, html);

        return html.replace("##LOGO##", "data:image/png;base64," + ticket.getLogo()).replace("##BERECHTIGUNG_ID##", String.valueOf(ticket.getId())).replace("##FELD_CRED_01##", convertLineBreaks(ticket.getCredentials01())).replace("##FELD_CRED_02##", convertLineBreaks(ticket.getCredentials02())).replace("##FELD_CRED_03##", convertLineBreaks(ticket.getCredentials03())).replace("##FELD_ANIMATED_LOGO##", "data:image/png;base64," + ticket.getLogo()).replace("##FELD_CONTROL_GRAPHIC##", "data:image/png;base64," + ticket.getKontrolGrafik());
    }

    /**
     * Maps #NOCR to a non-breaking space and #CR to <br>. Null becomes an empty string, so the
     * replace calls in mapIpsiFields never receive null.
     */
    private String convertLineBreaks(String target) {
        if (target != null) {
            target = target.replace("#NOCR", "&nbsp;").replace("#CR", "<br>");
        }
        return target != null ? target : "";
    }

    /**
     * Replaces ticketPrefix + key + "##" with each description value; e.g. key "05" with prefix
     * "##TICKET_" fills ##TICKET_05##. It then fills the security, validity, price and holder
     * placeholders and finally strips any that remain. The values map must hold String values.
     */
    private String fillTemplate(String html, HashMap values, Set<String> keys, String ticketPrefix) {
        for (String key : keys) {
            html = html.replace(ticketPrefix + key + "##", StringUtils.toHtml((String) values.get(key)));
        }

        // Reads the text of the TEMPLATE_STANDART span. The value "VDV" changes how ##KM_TYP## is
        // filled.
        String templateName = parseSpanText("TEMPLATE_STANDART", html);

        CharSequence title = getText(R.string.lbl_TicketUngueltig);

        // Expects exactly four newline-separated lines: [0] fills ##KONTROLL_CODE##, [1] fills the
        // KM fields, the first space-separated word of [2] fills ##CODEWORT##, and [3] fills
        // ##SIGNATUR##. Any other line count skips the KM, code word and ticket id placeholders.
        String[] secArray = ticket.getSicherheitsMerkmal().split("\n");
        if (secArray.length == 4) {
            String[] spArray = secArray[2].split(" ");
            html = html.replace("##KM##", secArray[1]);
            if (StringUtils.isNotEmpty(templateName) && templateName.equals("VDV")) {
                html = html.replace("##KM_TYP##", ticket.getNutzerMedia());
            } else {
                // Splits line [1] into its first character, middle and last character. For
                // example, "A1234B" gives KM_TYP "A", KM_NR "1234" and KM_AGENTUR "B".
                html = html.replace("##KM_TYP##", secArray[1].substring(0, 1)).replace("##KM_AGENTUR##", secArray[1].substring(secArray[1].length() - 1));
            }
            // A one-character code has no middle part, so KM_NR gets the whole code.
            if (secArray[1].length() > 1) {
                html = html.replace("##KM_NR##", secArray[1].substring(1, secArray[1].length() - 1));
            } else {
                html = html.replace("##KM_NR##", secArray[1]);
            }
            html = html.replace("##CODEWORT##", StringUtils.toHtml(spArray[0])).replace("##TICKET_ID##", String.valueOf(ticket.getTicketId()));
        }
        if (hasBarcode) {
            html = html.replace("##BARCODE##", "data:image/png;base64," + ticket.getBarcode());
            if (StringUtils.isNotEmpty(ticket.getSecureImage())) {
                // Deleting hidden="SECURE_IMAGE" makes the image visible. The same pattern reveals
                // KAUF_DATE and KM_HINT further down.
                html = html.replace("##SECURE_IMAGE##", "data:image/png;base64," + ticket.getSecureImage()).replace("hidden=\"SECURE_IMAGE\"", "");
            }
            // secArray is read here only when it has at least four lines; otherwise the
            // placeholders are cleared at the end.
            if (secArray.length >= 4) {
                html = html.replace("##SIGNATUR##", secArray[3]).replace("##KONTROLL_CODE##", secArray[0]);
            }
        } else {
            html = html.replace("##SIGNATUR##", "").replace("##KONTROLL_CODE##", "");
        }
        // ##UNGUELTIG## receives the lbl_TicketUngueltig text. For barcode tickets,
        // removeEmptyFields has already dropped the FELD_UNGUELTIG span.
        html = html.replace("##PREIS##", ticket.getPreis()).replace("##UNGUELTIG##", StringUtils.toHtml("" + title)).replace("##GUELTIG_AB##", ticket.getGueltigBeginn()).replace("##GUELTIG_BIS##", ticket.getGueltigEnde());
        if (StringUtils.isNotEmpty(ticket.getKaufZeitpunkt())) {
            html = html.replace("##KAUF_DATE##", ticket.getIssueDateText()).replace("hidden=\"KAUF_DATE\"", "");
        }

        if (ticket.getTarifInfo() != null) {
            html = html.replace("##TARIF_HINWEIS##", StringUtils.toHtml(ticket.getTarifInfo()));
        } else {
            html = html.replace("##TARIF_HINWEIS##", "");
        }

        // Local-medium tickets show the holder name, birthday and medium and hide the KM type,
        // number and agency fields. Other tickets reveal the KM_HINT element instead.
        boolean isLocalMedium = ticket.isLocalMedium();
        if (isLocalMedium) {
            html = showKontrolMediaInfo(html);

            html = hideKmFields(html).replace("##NAME##", (StringUtils.isEmpty(ticket.getNutzerName())) ? "" : ticket.getNutzerName()).replace("##BIRTHDATE##", (StringUtils.isEmpty(ticket.getNutzerBirthday())) ? "" : ticket.getNutzerBirthday());
            // Without a medium, ##MEDIA## is left for removePlaceholders to clear.
            if (StringUtils.isNotEmpty(ticket.getNutzerMedia())) {
                html = html.replace("##MEDIA##", ticket.getNutzerMedia());
            }
        } else {
            html = html.replace("hidden=\"KM_HINT\"", "");
        }

        // clear out spare placeholders
        html = removePlaceholders(html);
        return html;
    }

    private String showKontrolMediaInfo(String html) {
        // Only the exact attribute text, including its two spaces, is matched. Any other spacing
        // leaves the element unchanged.
        return html.replace("hidden=\"KM_HINT_P\"", "").replace("KontrolMediaInfo\"  style=\"text-align: center\"  hidden=\"\"", "KontrolMediaInfo\"  style=\"text-align: center\"");
    }

    private String hideKmFields(String html) {
        // Inserts hidden="" after the closing quote of each id value. For example, id="FELD_KM_NR"
        // becomes id="FELD_KM_NR"  hidden="" .
        return html.replace("FELD_KM_TYP\"", "FELD_KM_TYP\"  hidden=\"\" ").replace("FELD_KM_NR\"", "FELD_KM_NR\"  hidden=\"\" ").replace("FELD_KM_AGENTUR\"", "FELD_KM_AGENTUR\"  hidden=\"\" ");
    }

    private String removePlaceholders(String html) {
        // Clears any token of letters, digits and underscores between ## pairs, such as
        // ##FELD_TICKET_07##. Tokens containing other characters remain.
        Pattern pattern = Pattern.compile("##[A-Za-z0-9_]+##");
        Matcher matcher = pattern.matcher(new String(html));
        return matcher.replaceAll("");
    }

    /**
     * Returns the integer between the first '>' after identifier and the next </span>. For
     * example, id="CTRL_UPTIME_MINUTES">5</span> yields 5. Returns -1 when identifier is absent,
     * the indices do not fit, or the text is not a number.
     */
    private int parseSpanInt(String identifier, String html) {
        int returnVal = -1;
        int idx = html.indexOf(identifier);
        if (idx != -1) {
            try {
                idx = idx + identifier.length();
                String minutesStr = html.substring(html.indexOf(">", idx) + 1, html.indexOf("</span>", idx));
                returnVal = Integer.parseInt(minutesStr);
            } catch (Exception e) {
            }
        }
        return returnVal;
    }

    /**
     * Uses the same extraction as parseSpanInt but returns the raw text, or "" when identifier is
     * missing or the indices do not fit.
     */
    private String parseSpanText(String identifier, String html) {
        String returnVal = "";
        int idx = html.indexOf(identifier);
        if (idx != -1) {
            try {
                idx = idx + identifier.length();
                returnVal = html.substring(html.indexOf(">", idx) + 1, html.indexOf("</span>", idx));
            } catch (Exception e) {
            }
        }
        return returnVal;
    }

    /**
     * A missing or invalid minutes span restores the default of 2. ANIMATE is checked before HIDE,
     * so a template containing both markers gets mode 3.
     */
    private void parseUptimeConfig(String html) {
        int parsedMinutes = parseSpanInt("CTRL_UPTIME_MINUTES", html);
        if (parsedMinutes > -1) {
            uptimeMinutes = parsedMinutes;
        } else {
            uptimeMinutes = 2;
        }

        if (html.contains("CTRL_UPTIME_AFTER_ANIMATE")) {
            uptimeMode = 3;
        } else if (html.contains("CTRL_UPTIME_AFTER_HIDE")) {
            uptimeMode = 2;
        } else {
            uptimeMode = 1;
        }
    }

    /**
     * Builds a key/value map from the description, removes empty description spans through the
     * DOM, fills placeholders, sets up the counter, then loads the page. Any exception is printed
     * and nothing is loaded into the web view.
     */
    private void renderTicket(String html) {
        try {
            Document ticketDoc;
            // Records are '#'-separated key=value pairs. For example, "01=Zone A#02=#03" gives
            // 01→"Zone A", 02→"" and 03→"", because split drops trailing empty strings.
            String[] records = ticket.getBeschreibung().split("#");
            HashMap ticketValues = new HashMap();
            // A description without '#' is stored whole under key "99". This matches the
            // FELD_TICKET_99 span, which removeEmptyFields keeps when it has a value.
            if (records.length == 1) {
                ticketValues.put("99", records[0]);
            } else {
                for (int i = 0; i < records.length; i++) {
                    if (records[i].length() != 0) {
                        String[] descParts = records[i].split("=");
                        ticketValues.put(descParts[0], (descParts.length == 1) ? "" : descParts[1]);
                        AppLog.info(getTAG(), "put key = " + descParts[0] + ", value = '" + (String) ticketValues.get(descParts[0]) + "'");
                    }
                }
            }
            // If the template is not well-formed XML, the exception is printed and the unmodified
            // template goes on to placeholder filling.
            try {
                DocumentBuilderFactory ticketDocFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder ticketDocBuilder = ticketDocFactory.newDocumentBuilder();
                ticketDoc = ticketDocBuilder.parse(new InputSource(new StringReader(html)));
                Element documentElement = ticketDoc.getDocumentElement();
                Element ticketElement = removeEmptyFields(documentElement, ticketValues, hasBarcode);

                html = XmlUtil.format(ticketElement);
                // HTML parsers read a lone </br> as another line break, so serialized empty br
                // pairs are collapsed into <br />.
                html = html.replaceAll("<br></br>", "<br />");
                AppLog.info(getTAG(), "" + html.indexOf("FELD_TICKET_99"));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            Set ticketKeys = ticketValues.keySet();
            String ticketPrefix = "##TICKET_";
            // External tickets use the FELD_TICKET_ prefix and have the fixed FELD fields filled
            // first.
            if (ticket.isExternal()) {
                ticketPrefix = "##FELD_TICKET_";
                html = mapIpsiFields(html);
            }

            // do a replacement and hide placeholders, if value was unset
            html = fillTemplate(html, ticketValues, ticketKeys, ticketPrefix);
            // The CTRL_ markers are plain text in the template; their presence, not their value,
            // switches each feature on.
            showUptime = html.contains("CTRL_UPTIME_SHOW");

            if (showUptime && hasBarcode) {
                // Height and padding spans are read in dp and converted to pixels. A height of 0
                // or less, or an unparsable one, keeps the existing layout height.
                if (html.contains("CTRL_PLACEHOLDER_HEIGHT")) {
                    int customHeightDp = parseSpanInt("CTRL_PLACEHOLDER_HEIGHT", html);
                    if (customHeightDp > 0) {
                        counterContainer.getLayoutParams().height = EditTextHelper.dpToPx(getActivity(), customHeightDp);
                    }
                }

                if (html.contains("CTRL_PLACEHOLDER_PADDING")) {
                    int customPaddingDp = parseSpanInt("CTRL_PLACEHOLDER_PADDING", html);
                    // The cast requires counterContainer's layout params to be RelativeLayout
                    // params.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) counterContainer.getLayoutParams();
                    layoutParams.setMargins(0, EditTextHelper.dpToPx(getActivity(), customPaddingDp), 0, 0);
                }

                countDownView.setVisibility(View.VISIBLE);
                // External tickets show total seconds and others show mm:ss, matching the formats
                // that onFinished writes.
                if (ticket.isExternal()) {
                    countDownView.setText("0");
                } else {
                    countDownView.setText("00:00");
                }

                // Red text (Color.RED) signals that automatic time is off. setActive switches the
                // colour back to black.
                if (!autoTimeEnabled) {
                    countDownView.setTextColor(-65536);
                }

                parseUptimeConfig(html);
            }

            loadTicketHtml(html);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String findTemplate() {
        // Looks for template_<kvpId>_<pvId>.html, with each id passed through
        // GlobalSettings.zeroPadInt at width 5. If that file is empty or missing, it falls back to
        // the same kvpId with pvId 00000. The result may be empty or null.
        String templateFile = "template_" + GlobalSettings.zeroPadInt(ticket.getKvpId(), 5) + "_" + GlobalSettings.zeroPadInt(ticket.getPvId(), 5) + ".html";
        String html = FileUtil.readFile(this.getActivity(), templateFile);
        if (TextUtils.isEmpty(html)) {
            // try default template
            templateFile = "template_" + GlobalSettings.zeroPadInt(ticket.getKvpId(), 5) + "_00000.html";
            html = FileUtil.readFile(this.getActivity(), templateFile);
        }
        return html;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadTicketHtml(String html) {
        WebView myWebView = (WebView) findViewById(R.id.webView1);
        // Loaded with no base URL and an empty encoding argument; the charset is given inside the
        // MIME type string.
        myWebView.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "", null);
        myWebView.setPadding(0, 0, 0, 0);
        myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        myWebView.setScrollbarFadingEnabled(false);
        myWebView.setLongClickable(false);
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only restarts the counter flow when a barcode is shown and automatic time is on.
        if (hasBarcode && autoTimeEnabled) {
            requestData();
        }
    }

    @Override
    public BaseFragment reset() {
        return this;
    }

    @Override
    protected String getTAG() {
        return ACT_TAG_TICKET_DETAIL;
    }

    /**
     * For each index 0 to 99, removes the first span whose id is FELD_TICKET_ plus the two-digit
     * padded index when the description has no value, or an empty one, under that same padded key.
     * It then removes the DIV_KONTROLLE div and IMG_BARCODE image when there is no barcode, or the
     * FELD_UNGUELTIG span when there is one. The element is changed in place and returned.
     */
    private Element removeEmptyFields(Element doc, HashMap values, boolean hasBarcode) {
        // remove all empty ticket fields from description
        for (int index = 0; index < 100; index++) {
            String spanId = "FELD_TICKET_" + NumberUtil.padNumber(index, 2);
            // getElementsByTagName returns a live list, so it is fetched again for each index
            // after earlier removals.
            NodeList nList = doc.getElementsByTagName("span");

            for (int indexSpans = 0; indexSpans < nList.getLength(); indexSpans++) {
                Node nNode = nList.item(indexSpans);

                try {
                    // For a node without an id, getNamedItem returns null; the resulting
                    // NullPointerException is caught to skip that node.
                    if (nNode.getAttributes().getNamedItem("id").getNodeValue().compareTo(spanId) == 0) {
                        if (!values.containsKey(NumberUtil.padNumber(index, 2)) || ((String) values.get(NumberUtil.padNumber(index, 2))).equals("")) {
                            // remove node, if value is empty
                            nNode.getParentNode().removeChild(nNode);
                            // Stopping after one removal means at most one span per id is dropped,
                            // and the loop never walks the live list after it has shifted.
                            break;
                        }
                    }
                } catch (NullPointerException npe) {
                    // fall through and try next node
                }
            }
        }
        if (!hasBarcode) {
            Node nNode;
            NodeList nList = doc.getElementsByTagName("div");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                nNode = nList.item(temp);
                try {
                    if (nNode.getAttributes().getNamedItem("id").getNodeValue().compareTo("DIV_KONTROLLE") == 0) {
                        nNode.getParentNode().removeChild(nNode);
                        break;
                    }
                } catch (NullPointerException npe) {
                    // fall through and try next node
                }
            }

            nList = doc.getElementsByTagName("img");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                nNode = nList.item(temp);
                try {
                    if (nNode.getAttributes().getNamedItem("id").getNodeValue().compareTo("IMG_BARCODE") == 0) {
                        nNode.getParentNode().removeChild(nNode);
                        break;
                    }
                } catch (NullPointerException npe) {
                    // fall through and try next node
                }
            }
        } else {
            Node nNode;
            NodeList nList = doc.getElementsByTagName("span");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                nNode = nList.item(temp);
                try {
                    if (nNode.getAttributes().getNamedItem("id").getNodeValue().compareTo("FELD_UNGUELTIG") == 0) {
                        nNode.getParentNode().removeChild(nNode);
                        break;
                    }
                } catch (NullPointerException npe) {
                    // fall through and try next node
                }
            }
        }
        return doc;
    }

    /**
     * onFinished calls this before every reschedule, so at most one TicketCountDown timer exists
     * at a time.
     */
    private void stopTimer() {
        AppLog.debug(ACT_TAG_TICKET_DETAIL, "stopTimer");
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTask = null;
    }

    /**
     * Relies on countDownView having been set in onActivityCreated.
     */
    public void setCountDownText(String countDownText) {
        countDownView.setText(countDownText);
    }

    @Override
    public void onFinished() {
        int minutes;
        int seconds;
        boolean showUptimeMarkdown;
        if (!autoTimeEnabled) {
            stopTimer();
        } else {
            Calendar now = Calendar.getInstance();
            long delta = 0L;
            boolean exceeded = false;
            showUptimeMarkdown = showUptime;
            if (showUptimeMarkdown) {
                try {
                    Calendar tc = DateUtil.parseXmlDate(ticket.getKaufZeitpunkt());
                    // If parsing throws, delta stays 0 and exceeded stays false, so the counter
                    // shows zero and keeps rescheduling.
                    delta = (now.getTimeInMillis() - tc.getTimeInMillis()) / 1000;
                    // With the default of 2 minutes, the limit is passed at 121 seconds. Mode 2
                    // then hides the counter; modes 1 and 3 keep it shown.
                    exceeded = delta > uptimeMinutes * 60;
                    if (exceeded) {
                        if (uptimeMode == 1 || uptimeMode == 3) {
                            showUptimeMarkdown = true;
                        } else {
                            showUptimeMarkdown = false;
                        }
                    }
                } catch (Exception e) {
                }
            }

            if (!showUptimeMarkdown) {
                stopTimer();
                // In mode 2 past the limit, the counter is hidden and no timer is restarted.
                if (exceeded && uptimeMode == 2 && countDownView != null) {
                    countDownView.setVisibility(View.GONE);
                }
            } else {
                stopTimer();

                // The cast applies to delta before the division. For example, delta 95 gives
                // minutes 1 and seconds 35, which external tickets show as "95". A purchase time
                // ahead of the device clock gives negative parts, which are clamped to 0 below.
                minutes = (int) delta / 60;
                seconds = (int) delta - minutes * 60;

                // Past the limit, the display freezes at exactly the limit: e.g. 2 minutes 0
                // seconds, or "120" for external tickets.
                if (exceeded) {
                    minutes = uptimeMinutes;
                    seconds = 0;
                }
                if (minutes < 0) {
                    minutes = 0;
                }
                if (seconds < 0) {
                    seconds = 0;
                }

                if (ticket.isExternal()) {
                    setCountDownText(String.valueOf(minutes * 60 + seconds));
                } else {
                    setCountDownText(NumberUtil.padNumber(minutes, 2) + ":" + NumberUtil.padNumber(seconds, 2));
                }

                if (!exceeded) {
                    AppLog.debug(getTAG(), "startTimer");

                    countDownTimer = new Timer("TicketCountDown");
                    Calendar startTime = Calendar.getInstance();
                    startTime.setTimeInMillis(startTime.getTimeInMillis() + 1000);

                    countDownTask = new CountDownTask();
                    countDownTask.setListener(this);

                    // Scheduled once rather than at a fixed rate, so each further step needs
                    // another onFinished call.
                    countDownTimer.schedule(countDownTask, startTime.getTime());
                } else {
                    // Mode 3 plays R.anim.in_animation on the frozen counter. Loading the
                    // animation needs an attached activity.
                    if (uptimeMode == 3 && countDownView != null && getActivity() != null) {
                        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.in_animation);
                        countDownView.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Runs a CallbackTask bound to this fragment; called from onResume and setActive.
     */
    public void requestData() {
        new CallbackTask(this).execute();
    }

    /**
     * Returns true only when airplane mode is not 1 and AUTO_TIME is 1; a missing setting leaves
     * it false. When the result is false, an SntpClientTask bound to this fragment is started, and
     * the return value does not wait for that task.
     */
    private boolean isAutoTimeEnabled() {
        boolean autoTimeOn = false;
        try {
            if (Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 1) {
                autoTimeOn = (Settings.System.getInt(getActivity().getContentResolver(), Settings.Global.AUTO_TIME) == 1);
            }
        } catch (Settings.SettingNotFoundException e) {
        }

        if (!autoTimeOn) {
            try {
                new SntpClientTask(this).execute();
                AppLog.debug(ACT_TAG_TICKET_DETAIL, "response: " + autoTimeOn);
            } catch (Exception e) {
                AppLog.error(ACT_TAG_TICKET_DETAIL, "Unexpected error: ", e);
            }
        }
        return autoTimeOn;
    }

    @Override
    public void onDataAvailable(String value) {
        AppLog.debug(ACT_TAG_TICKET_DETAIL, "onDataAvailable(" + value + ")");
        String error = ProcessDataHandler.consumeErrorMessage();
        // Renders when no error message was queued, and also when the device is offline. Only an
        // error while connected shows the error dialog, titled with value and with msg_Timeout as
        // the details.
        if (error.length() == 0 || !ConnectivityCheck.isConnected(getContext())) {
            // The template is looked up again by name. If it is still missing, the no-template
            // dialog is shown.
            String template = findTemplate();

            if (TextUtils.isEmpty(template)) {
                ErrorDialogs.showNoTemplateDialog(getActivity());
            } else {
                // Reverses the hiding done in onActivityCreated before the download.
                findViewById(R.id.webView1).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_count_down).setVisibility(View.VISIBLE);
                renderTicket(template);
            }
        } else {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(value).setMessage(error).setDetails(getString(R.string.msg_Timeout)).build());
        }
    }

    /**
     * Lets a caller supply the ticket before onCreate, which then skips the database lookup.
     */
    public void setTicket(Ticket2 ticket) {
        this.ticket = ticket;
    }

    @Override
    public void setActive(boolean active) {
        // False turns the counter text red. True with no running timer turns it black
        // (Color.BLACK) and requests data again. countDownView must already be set by
        // onActivityCreated.
        autoTimeEnabled = active;

        if (!autoTimeEnabled) {
            countDownView.setTextColor(-65536);
        } else if (countDownTimer == null) {
            countDownView.setTextColor(-16777216);
            requestData();
        }
    }

    private String getTicketId(Bundle bundle) {
        return bundle.getString(ARG_TICKET_ID);
    }
}
