/*
 * Builds the XML request for the mservice endpoint and prepares it for sending. The constructor
 * stores the process details and fills a missing user id from the database, then calls
 * buildRequest, which resolves the PIN into an MD5 hex scode and assembles the XML through
 * buildXml. getRequest later transforms that XML by process: plain on a test server with encoding
 * turned off, encrypted for the names listed in resolveEncryption, otherwise Base64 behind a
 * version prefix. getEncryptionOrdinal reports the same choice as an enum ordinal.
 */
package de.norlalin.htd.android.lib.network;

import android.content.Context;
import android.text.TextUtils;

import de.norlalin.efm.client.common.xml.XmlElement2;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.Md5Digest;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Baut aus den Ã¼bergebenen Informationen den UTF8-Request das WebService
 *
 */
public class HttpsRequestHandler {

    private String processName; // Prozessname (Action)
    private String processType; // Prozesstyp (Payload)
    private String alias;
    private String pin;
    private String userId;
    protected String request;
    protected Context context;
    private boolean emptyRequest;

    /**
     * Raw list that is only stored and returned through setResults and getResults; nothing else in
     * this class touches it.
     */
    private List results;

    public HttpsRequestHandler(String processName, String processType,
                               String alias, String userId, String pin,
                               boolean emptyRequest) {
        this.request = null;
        this.context = FragmentFactory.getAppContext();

        this.processName = processName;
        this.processType = processType;
        this.alias = alias;
        this.pin = pin;
        // A null or empty userId is replaced by the "uid" config item read through DbHandler.
        if (StringUtils.isNotEmpty(userId)) {
            this.userId = userId;
        } else {
            DbHandler dbh = DbHandler.getInstance(context);
            this.userId = dbh.getConfigItem("uid");
        }
        this.emptyRequest = emptyRequest;
        // Must stay last because buildRequest reads every field set above; as the method is
        // protected and overridable, a subclass override runs here before the subclass's own field
        // initializers.
        buildRequest();
    }

    /**
     * erzeugt die XML-Schnittstelle mit den uebergebenen Parametern
     */
    protected void buildRequest() {
        String pin = "";
        String scodeType = "0";

        // Any non-null pin, even an empty one, switches the scode type from "0" to "2" and is
        // resolved to a hash; with a null pin the scode stays empty and the XML is logged
        // unmasked.
        if (this.pin != null) {
            pin = resolvePin(this.pin);
            scodeType = "2";
        }

        String xml = null;

        if (this.emptyRequest) {
            // With emptyRequest the user id, scode and type become "", "" and "0", even when a pin
            // was resolved.
            xml = buildXml(processName, processType, alias, "", "", "0");
        } else {
            // Arguments map by position: alias fills buildXml's payload parameter, which ends up
            // in the process data element, and userId fills its alias parameter, which becomes the
            // ident/alias text.
            xml = buildXml(processName, processType, alias, userId, pin, scodeType);
        }

        // the scode must not end up in the log
        AppLog.debug("HttpsRequestHandler", pin.isEmpty() ? xml : xml.replace(pin, "********"));
        AppLog.debug("HttpsRequestHandler", "mservice-----------------------------------------------------");

        this.request = xml;
    }

    /**
     * A null pin yields "", and an empty pin is replaced by the STORED_PIN preference. Any value
     * whose length is not 32 is MD5-hashed to hex, so a 32-character value passes through as
     * already hashed; "1234" becomes its 32-character digest, and resolving that digest again
     * returns it unchanged.
     */
    private String resolvePin(String pin) {
        String result;
        if (pin != null) {

            if (pin.length() == 0) {
                pin = GlobalSettings.getPrefs().getString(
                        "STORED_PIN", "");
            }

            if (pin.length() != 32) {
                pin = (new Md5Digest(pin)).hexDigest();
            }
            result = pin;
        } else {
            result = "";
        }
        return result;
    }

    public String getRequest() {
        // Returns the request as-is, encrypted or Base64 encoded, depending on server and process.

        String result;
        // The test-server bypass takes priority over the per-process encoding;
        // getEncryptionOrdinal checks the same condition.
        if (ServerUrls.isTestServer() && GlobalSettings.isTurnOffRequestsEncoding()) {
            result = request;
        } else {
            if (resolveEncryption() == PayloadEncoding.ENCRYPTED) {
                try {
                    result = EncryptionManager.getInstance().encrypt(request);
                    if (!TextUtils.isEmpty(result)) {
                        return result;
                    }
                } catch (EncryptionException e) {
                    e.printStackTrace();
                }
                // Reached when encryption throws or returns an empty string, so an encrypted
                // process never falls back to sending plain XML.
                throw new IllegalStateException("Request encryption failed");
            } else if (resolveEncryption() == PayloadEncoding.BASE64) {
                // The Base64 form is the length-prefixed app version, then "#", then the Base64 of
                // the XML bytes, and it is stored back into the request field.
                String data = de.norlalin.sys4.lib.Base64Codec.encode(request.getBytes());
                DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
                request = GlobalSettings.toLengthPrefixed(deviceInfo.getAppVersion())
                        + "#" + data;
            }
            result = request;
        }

        return result;
    }

    /**
     * baut das XML der Request-Struktur
     */
    private String buildXml(String processName, String processType,
                            String payload, String alias, String scode, String scodeType) {
        XmlElement2 mserviceRequest = new XmlElement2("mserviceRequest");

        mserviceRequest.setAttribute("version", "2.0.2");
        mserviceRequest.setAttribute("responseEncoding", "UTF-8");

        XmlElement2 portal = new XmlElement2("portal");
        portal.setAttribute("name", "handyPortal");

        // the stored preference value wins, the app config is the fallback
        String tsmv = FragmentFactory.getPreferenceString("TARIF_STRUKTUR_VERSION");
        if (!StringUtils.isNotEmpty(tsmv)) {
            AppMetaConfig appConfig = AppMetaConfig.getInstance(context);
            tsmv = appConfig.getTmsv();
        }

        portal.setAttribute("version", tsmv);

        Calendar calendar = Calendar.getInstance();
        // The trigger time is the padded date and the padded time joined by one space, taken when
        // the constructor builds the request, not when the request is sent.
        String triggerTime = DateUtil.formatPaddedDate(calendar) + " " + DateUtil.formatPaddedTime(calendar);
        portal.setAttribute("triggerTime", triggerTime);

        XmlElement2 data = new XmlElement2("data");
        portal.addChild(data);

        mserviceRequest.addChild(portal);

        DeviceInfo info = DeviceInfo.getInstance(context);

        XmlElement2 device = new XmlElement2("device");
        device.setAttribute("deviceId", info.getDeviceId());
        device.setAttribute("deviceName", info.getDeviceName());
        device.setAttribute("deviceTyp", info.getDeviceType());
        device.setAttribute("osVersion", info.getOsVersion());
        device.setAttribute("appVersion", info.getAppVersion());
        device.setAttribute("externalVersion", info.getExternalVersion());
        device.setAttribute("appName", info.getAppName());

        mserviceRequest.addChild(device);

        XmlElement2 processes = new XmlElement2("processes");

        XmlElement2 process = new XmlElement2("process");
        process.setAttribute("id", "proc01");
        process.setAttribute("lang", Locale.getDefault().getLanguage());
        process.setAttribute("act", processName);
        process.setAttribute("appVersion", info.getAppVersion());
        process.setAttribute("externalVersion", info.getExternalVersion());

        XmlElement2 ident = new XmlElement2("ident");

        XmlElement2 aliasElement = new XmlElement2("alias", alias);
        ident.addChild(aliasElement);

        XmlElement2 scodeElement = new XmlElement2("scode", scode);
        scodeElement.setAttribute("type", scodeType);
        ident.addChild(scodeElement);

        process.addChild(ident);

        XmlElement2 dataTag;
        // A non-null payload is combined with processType by GlobalSettings.buildElement, and the
        // result is parsed as the data element's only child.
        if (payload != null) {
            dataTag = new XmlElement2("data");
            dataTag.addChild(XmlElement2.parse(GlobalSettings.buildElement(payload, processType, null, null)));
        } else {
            // Without a payload, processType is inserted unescaped between the data tags and then
            // parsed.
            dataTag = XmlElement2.parse("<data>" + processType + "</data>");
        }

        process.addChild(dataTag);
        processes.addChild(process);
        mserviceRequest.addChild(processes);

        return mserviceRequest.toString();
    }

    public String getUserId() {
        return userId;
    }


    public List getResults() {
        return results;
    }

    public void setResults(List results) {
        this.results = results;
    }

    /**
     * Returns the resolved form, so a plain PIN comes back as its MD5 hex and a null PIN as "".
     */
    public String getPin() {
        return resolvePin(pin);
    }

    public String getProcessName() {
        return processName;
    }

    public String getProcessType() {
        return processType;
    }

    /**
     * returns int representation of {@link PayloadEncoding} enum.
     *
     * @return int representation of PayloadEncoding enum
     */
    int getEncryptionOrdinal() {
        // Ordinals follow the declaration order in PayloadEncoding (BASE64 0, ENCRYPTED 1, PLAIN
        // 2), so reordering that enum changes the values returned here.
        return ServerUrls.isTestServer() && GlobalSettings.isTurnOffRequestsEncoding() ? PayloadEncoding.PLAIN.ordinal() : resolveEncryption().ordinal();
    }

    /**
     * Matches processName exactly; every unlisted name falls to BASE64, and a null processName
     * makes the String switch throw NullPointerException.
     */
    private PayloadEncoding resolveEncryption() {
        switch ((processName)) {
            case "generic.TicketErwerbsProzess":
            case "generic.ChangePinProzess":
            case "generic.SyncTicketStoreProzess":
            case "generic.GetKontostandProzess":

            case "web.ManageTicketsProzess":
            case "web.GetEntitlementStatusProcess":
            case "web.DeleteEntitlementProcess":

            case "generic.ChangeUserDataProcess":

            case "web.FetchPaymentMethodsProcess":
            case "web.AddPaymentMethodProcess":
            case "web.DeletePaymentMethodProcess":
            case "logpay.CheckoutCustomerMethodProcess":
            case "logpay.SelectFavoritePaymentMethodProcess":
            case "web.SetCustomerProcess":
            case "generic.ConfirmCustomerProcess":
            case "logpay.CancelCustomerProcess":
            case "logpay.LogpayTicketPurchaseProcess":
            case "web.FetchSubscriptionTextsProcess":

                return PayloadEncoding.ENCRYPTED;

            default:
                return PayloadEncoding.BASE64;
        }
    }
}
