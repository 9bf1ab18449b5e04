/*
 * Parses XML replies from the mservice server and spreads their contents over static fields, the
 * database behind DbHandler, shared preferences and local files; screens then read results through
 * the static getters. processResponse is the single entry point: it turns a missing or foreign
 * root into a synthetic timeout error, sends error replies to handleError, and otherwise
 * dispatches each section by element name to an inline parser or a store method, then makes a
 * second pass to store news messages. Errors are never thrown to the caller but parked in one
 * pendingError slot until consumeErrorMessage or consumePendingError takes and clears it. All
 * state is static and shared by every caller, so each new section of a kind replaces the value
 * left by the previous one, and reset restores only six of these fields.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftMessage;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Document;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.logpay.payment.CheckoutPaymentResponse;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.logpay.settings.model.PaymentMethodsResponse;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.network.ErrorInfo;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.network.XmlResponseParser;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceDetails;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.ServerConfig;
import de.norlalin.sys4.lib.Base64Codec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class receives & persists data returned from a server process.
 */
public class ProcessDataHandler {

    /**
     * Raw Vector of de.norlalin.htd.android.lib.util.Ticket2 entries, one per organisation;
     * storeListOrganisation replaces the whole Vector on each listOrganisation section instead of
     * appending to it.
     */
    private static Vector organisationList = new Vector();
    private static Vector secondaryList = new Vector();
    /**
     * Result of the latest preisAuskunftProzessResponse section; stays null until the first such
     * section arrives.
     */
    private static PriceInfo priceInquiry = null;
    /**
     * Result of the latest ticketErwerbsProzessResponse section; it is handed straight to
     * confirmPurchase when parsed.
     */
    private static PriceDetails ticketPurchase = null;
    /**
     * GisObject entries from the latest gis section; loadAreas clears and refills this same list
     * in place, so a list reference obtained earlier through getAreas sees the new contents.
     */
    private static List areas=new ArrayList();;
    /**
     * Replaced by a fresh list on every directPaymentMethods section and holds only the child
     * element names that DirectPaymentMethod.isDirectPaymentType accepts.
     */
    private static ArrayList<DirectPaymentMethod> directPaymentMethods = new ArrayList<>();

    /**
     * Single slot for the error to show next; a later error from the same or a later reply
     * overwrites an unconsumed one, and only the consume methods clear it.
     */
    private static ErrorInfo pendingError;

    private static String pendingText = "";
    /**
     * Holds the text of the first requestID child of a getVBAuskunftIDResponse section.
     */
    private static String requestId = "";
    /**
     * Set by setBusy and by syncTickets, which clears it when a TicketsStatus list arrives and
     * sets it again when the stored tickets do not match that list.
     */
    private static boolean busy = false;
    /**
     * Text of the first child node of getKontostandProzessResponse, kept as a String without
     * parsing.
     */
    private static String accountBalance = "";
    private static String pinRequestId = "";
    /**
     * Version attribute of the last versionTemplate child seen by storeVersionTemplate.
     */
    private static String templateVersion = "";
    /**
     * Filled from the status child of getEntitlementInfoProcessResponse; canBuy below comes from
     * the same section, and a missing child leaves the previous value.
     */
    private static String entitlementStatus = "";
    /**
     * This and customerId are filled from checkoutCustomerMethodProcessResponse or
     * addPaymentMethodProcessResponse sections, whichever arrived last.
     */
    private static String redirectUrl = "";
    private static String customerId = "";
    private static String clientToken = "";
    private static boolean canBuy = false;
    private static boolean newRegister = false;
    private static boolean customerSet = false;

    /**
     * Maps each control question id to its value text; replaced by a new map on each
     * controlQuestionResponse, so answers from an older response never mix with new ones.
     */
    private static HashMap controlAnswers = new HashMap();

    // LOGPAY-relevant statics
    private static LogPayStatus logpayState = LogPayStatus.UNKNOWN;
    /**
     * Set from checkCustomerRegisteredProcessResponse; a result text other than the three known
     * ones leaves the previous state in place, and reset returns it to UNKNOWN.
     */
    private static RegistrationState customerRegistration = RegistrationState.UNKNOWN;
    /**
     * Both completion states are filled from checkUserCompletedProcessResponse through
     * parseCompletionState, which maps unknown texts to UNKNOWN.
     */
    private static CompletionStatus userCompleted = CompletionStatus.UNKNOWN;
    private static CompletionStatus addressCompleted = CompletionStatus.UNKNOWN;

    /**
     * Parsed from changeUserDataResponse and handed out by getDirectPayment.
     */
    private static PersonalData changeUserData = null;
    /**
     * Parsed from direktPaymentResponse and handed out by getDirectPaymentResponse.
     */
    private static DirectPaymentResponse directPayment = null;
    /**
     * Set by registerProzessResponse; getRegisterData calls getResult on it, so it must be
     * non-null when that getter runs.
     */
    private static ResponseParser registerResponse = null;
    private static PaymentMethodsResponse paymentMethods = null;
    private static CheckoutPaymentResponse checkoutPayment = null;
    private static SubscriptionTexts subscriptionTexts = null;
    /**
     * Starts as a default-constructed object and reset puts a new default back, so
     * getOrganisationFeatures does not return null unless a section parse sets it so.
     */
    private static PaymentFeatures organisationFeatures = new PaymentFeatures();

    /**
     * Parses an mservice response and stores the contained data in the static
     * fields, the database or the preferences. A missing or foreign response is
     * treated as a timeout error.
     */
    @SuppressWarnings("unchecked")
    public static void processResponse(Element xmlElement,
                                       HttpsRequestHandler handler) {
        // Context captured once and reused by the inline branches for string resources and
        // DbHandler lookups.
        Context ctx = AppContext.getContext();
        // A null root, or a root whose element name is not mserviceResponse, is swapped for a
        // synthetic reply with error="1" and the timeout text, so the code below always works on
        // an mserviceResponse element and callers see a timeout through the normal error path.
        if (xmlElement == null || (xmlElement.getNodeName() != null && !xmlElement.getNodeName().equals("mserviceResponse"))) {
            // The timeout text comes from FragmentFactory.getAppContext rather than ctx; the error
            // code in the built document is 1, which handleError later parses.
            String error = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><mserviceResponse error=\"1\"><error>" + FragmentFactory.getAppContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
            xmlElement = XmlResponseParser.parseXml(error);
        }
        // Begin with reading the relevant information
        NodeList rootNodes = xmlElement.getFirstChild().getChildNodes();

        // Per the DOM API getAttribute returns an empty string when the attribute is absent, so
        // the length test separates success replies from error replies.
        String error = xmlElement.getAttribute("error");
        if (error != null && error.length() > 0) {
            // Errors of downloadVersionTemplate processes are dropped without setting any pending
            // error; a null process type still takes the handleError path.
            if (handler.getProcessType() == null || !handler.getProcessType().contains("downloadVersionTemplate")) {
                handleError(xmlElement, handler);
            }
        } else {
            // Each root child wraps the real section as its first child, and the section's element
            // name picks the branch; some branches use contains and some equals. Because contains
            // is case-sensitive, preisAuskunftProzessResponse does not fall into the
            // auskunftProzessResponse branch checked before it: the capital A differs.
            for (int px = 0; px < rootNodes.getLength(); px++) {
                Node node = rootNodes.item(px).getFirstChild();
                // Success replies only reach this dispatch; on an error reply the sections are not
                // parsed here, though the news pass below still runs.
                if (node.getNodeName().equals("listOrganisation")) {
                    storeListOrganisation(node);
                } else if (node.getNodeName().equals("stylingInfo")) {
                    saveConfig(node, handler);
                } else if (node.getNodeName().equals("download")) {

                    // Download sections are told apart by the request's process type, not by the
                    // section name. downloadFileList must stay ahead of downloadFile, since the
                    // former also contains the latter and would otherwise be saved as a single
                    // file.
                    if (handler.getProcessType().contains("downloadLogo")) {
                        saveLogo(node, handler);
                    } else if (handler.getProcessType().contains("downloadTarife")) {
                        // Requires the process type to contain kvpId="; otherwise split returns
                        // one element and index 1 throws ArrayIndexOutOfBoundsException. Example:
                        // a process type containing kvpId="42" gives 42" after the split, the
                        // substring up to the next quote gives 42, and parseInt yields 42.
                        String kvp = handler.getProcessType().split("kvpId=\"")[1];
                        kvp = kvp.substring(0, kvp.indexOf("\""));
                        int kvpId = Integer.parseInt(kvp);
                        // When FragmentFactory.isFlag() is true the tariff is still parsed and
                        // made active, but its text is not written to the database.
                        if (FragmentFactory.isFlag()) {
                            saveTarifData(node, kvpId, false);    // Don't store in DB
                        } else {
                            saveTarifData(node, kvpId, true);
                        }
                    } else if (handler.getProcessType().contains("downloadVersionTemplate")) {
                        storeVersionTemplate(node);
                    } else if (handler.getProcessType().contains("downloadTemplate")) {
                        saveTemplates(node);
                    } else if (handler.getProcessType().contains("downloadFileList")) {
                        saveFiles(node, handler);
                    } else if (handler.getProcessType().contains("downloadFile")) {
                        saveFile(node, handler);
                    } else if (handler.getProcessType().contains("downloadStoerungsmeldung")) {
                        saveMessages(node, handler);
                    }
                } else if (node.getNodeName().contains("auskunftProzessResponse")) {
                    // Route search, departure monitor and route sections are parsed by
                    // RouteSearchState, which keeps their results.
                    RouteSearchState.parseResponse(node);
                } else if (node.getNodeName().contains("hstmonProzessResponse")) {
                    RouteSearchState.parseDepartureMonitor(node);
                } else if (node.getNodeName().contains("preisAuskunftProzessResponse")) {
                    priceInquiry = new PriceInfo(node);
                } else if (node.getNodeName().contains("direktPaymentResponse")) {
                    directPayment = new DirectPaymentResponse(node);
                } else if (node.getNodeName().contains("psaProzessResponse")) {
                    RouteSearchState.parseRoutesSection(node);
                } else if (node.getNodeName().contains("getVBAuskunftIDResponse")) {
                    // Only the first requestID child is taken; the loop breaks as soon as one is
                    // found.
                    NodeList list = node.getChildNodes();

                    for (int ix = 0; ix < list.getLength(); ix++) {
                        Node n = list.item(ix);
                        if (n.getNodeName().contains("requestID")) {
                            requestId = n.getChildNodes().item(0).getNodeValue();
                            break;
                        }
                    }
                } else if (node.getNodeName().contains("nutzerFreischalten")) {
                    // We should have gotten a number of data items, so search for them
                    NodeList list = node.getChildNodes();
                    String tmp;
                    DbHandler db;
                    // Each recognised child is written to the database config under its own key:
                    // freischaltCode to uid, cryptoKey to key, orgId to pkvp and agbs to agbs.
                    // Missing children leave the existing config items unchanged, and names are
                    // matched with contains.
                    for (int nx = 0; nx < list.getLength(); nx++) {
                        Node n = list.item(nx);
                        if (n.getNodeName().contains("freischaltCode")) {
                            tmp = n.getChildNodes().item(0).getNodeValue();
                            db = DbHandler.getInstance(ctx);
                            db.setConfigItem("uid", tmp);
                        } else if (n.getNodeName().contains("cryptoKey")) {
                            tmp = n.getChildNodes().item(0).getNodeValue();
                            db = DbHandler.getInstance(ctx);
                            db.setConfigItem("key", tmp);
                        } else if (n.getNodeName().contains("orgId")) {
                            tmp = n.getChildNodes().item(0).getNodeValue();
                            db = DbHandler.getInstance(ctx);
                            db.setConfigItem("pkvp", tmp);
                        } else if (n.getNodeName().contains("agbs")) {
                            tmp = n.getChildNodes().item(0).getNodeValue();
                            db = DbHandler.getInstance(ctx);
                            db.setConfigItem("agbs", tmp);
                        }
                    }
                } else if (node.getNodeName().contains("ticketErwerbsProzessResponse")) {
                    // The parsed purchase is kept for getTicketPurchase and then confirmed right
                    // away, which stores its tickets and starts their confirmation.
                    ticketPurchase = new PriceDetails(node);
                    confirmPurchase(ticketPurchase);
                } else if (node.getNodeName().contains("getKontostandProzessResponse")) {
                    // The balance is the value of the section's first child node itself, so the
                    // section is expected to hold its text directly.
                    accountBalance = node.getChildNodes().item(0).getNodeValue();
                } else if (node.getNodeName().contains("syncTicketResponse")) {
                    syncTickets(node);
                } else if (node.getNodeName().contains("stornoBestaetigung")) {
                    // A cancellation confirmation resets the ticket notification with an empty
                    // text.
                    AppLog.debug ("ProcessDataHandler", "Stornierung bestätigt");
                    NotificationHandler nHandler = NotificationHandler.getInstance(ctx.getApplicationContext());
                    nHandler.updateTicketNotification("");
                } else if (node.getNodeName().contains("manageNewsProzessResponse")) {
                    // Diese werden in der folgenden Schleife behandelt
                } else if (node.getNodeName().contains("tarifVersionResponse")) {
                    storeAutocompleteSettings(node);
                } else if (node.getNodeName().contains("retrievePinProzessResponse")) {
                    // The first child's text 0 means success and sets nothing; 1 and 2 set
                    // different pending errors, and any other value sets no error at all.
                    if (node.getFirstChild().getNodeValue().compareTo("0") != 0) {
                        if (node.getFirstChild().getNodeValue().compareTo("1") == 0) {
                            setPendingError(new ErrorInfo(ctx.getString(R.string.err_inkonsistent)));
                        } else if (node.getFirstChild().getNodeValue().compareTo("2") == 0) {
                            setPendingError(new ErrorInfo(ctx.getString(R.string.err_inactive)));
                        }
                    }
                } else if (node.getNodeName().contains("changeUserDataResponse")) {
                    // The parsed user data is exposed through getDirectPayment.
                    AppLog.info("ProcessDataHandler", "Got user response.");
                    changeUserData = new PersonalData(node);
                } else if (node.getNodeName().contains("registerProzessResponse")) {
                    // The HE status is written to preferences before the general register parser
                    // is built from the same node.
                    storeHeStatus(node);
                    registerResponse = new ResponseParser(node);
                } else if (node.getNodeName().contains("requestPINProcessResponse")) {
                    // Takes the text of the first child element of the section, which must exist
                    // and contain a text node.
                    pinRequestId = node.getFirstChild().getChildNodes().item(0).getNodeValue();
                } else if (node.getNodeName().contains("newRegisterResponse")) {
                    // Boolean.parseBoolean gives true only for the text true in any letter case;
                    // anything else, including an empty text, gives false.
                    newRegister = Boolean.parseBoolean(node.getFirstChild().getChildNodes().item(0).getNodeValue());
                } else if (node.getNodeName().contains("fetchLogpayEnabledProcessResponse")) {
                    // Both this section and the features section below set the payment state; the
                    // features branch also replaces organisationFeatures.
                    logpayState = Boolean.parseBoolean(node.getFirstChild().getChildNodes().item(0).getNodeValue()) ? LogPayStatus.LOGPAY : LogPayStatus.NOTLOGPAY;
                } else if (node.getNodeName().contains("fetchOrganisationFeaturesProcessResponse")) {
                    organisationFeatures = new PaymentFeatures(node);
                    logpayState = organisationFeatures.isLogpayEnabled() ? LogPayStatus.LOGPAY : LogPayStatus.NOTLOGPAY;
                } else if (node.getNodeName().contains("pruefeBonitaetsProzessResponse")) {
                    //GUI Error Handling
                    NodeList list = node.getChildNodes();
                    // Children are read in document order: a score of true breaks the loop, so an
                    // errMsg after it is ignored, while an errMsg placed before the score child
                    // has already set the pending error.
                    for (int ix = 0; ix < list.getLength(); ix++) {
                        Node n = list.item(ix);
                        if (n.getNodeName().compareTo("score") == 0) {
                            boolean success = Boolean.parseBoolean(n.getFirstChild().getNodeValue());
                            if (success)
                                break;
                        } else if (n.getNodeName().compareTo("errMsg") == 0) {
                            String errMsg = n.getFirstChild().getNodeValue();
                            // Unrecognised error codes keep this generic prefix with a trailing
                            // space; the final text is then prefix, a colon and the common
                            // explanation string, and the code itself is not included.
                            String errorText = ctx.getString(R.string.err_schufa_fehlercode) + " ";
                            if (errMsg.compareTo("ERR_SCHUFA_SCORE_NIEDRIG") == 0) {
                                errorText = ctx.getString(R.string.err_schufa_score_niedrig);
                            } else if (errMsg.compareTo("ERR_SCHUFA_SCORE_KEIN") == 0) {
                                errorText = ctx.getString(R.string.err_schufa_score_kein);
                            } else if (errMsg.compareTo("ERR_SCHUFA_VORBEHALT_ADRESSE") == 0) {
                                errorText = ctx.getString(R.string.err_schufa_vorbehalt_adresse);
                            } else if (errMsg.compareTo("ERR_SCHUFA_COUNT") == 0) {
                                errorText = ctx.getString(R.string.err_schufa_count);
                            } else if (errMsg.compareTo("ERR_SCHUFA_GENERIC") == 0) {
                                errorText = ctx.getString(R.string.err_schufa_generic);
                            }
                            // Every branch, known or unknown code, gets the same common
                            // explanation appended after a colon.
                            errorText = errorText + ": " + ctx.getString(R.string.err_schufa_text);
                            setPendingError(new ErrorInfo(errorText));
                        }
                    }
                } else if (node.getNodeName().equals("pruefeBlacklistProzessResponse")) {
                    //GUI Error Handling
                    NodeList list = node.getChildNodes();
                    // Every success child with the text false sets the same error, so several of
                    // them leave just one pending error.
                    for (int ix = 0; ix < list.getLength(); ix++) {
                        Node n = list.item(ix);
                        if (n.getNodeName().equals("success")
                                && n.getFirstChild().getNodeValue().equals("false")) {
                            setPendingError(new ErrorInfo(ctx.getString(R.string.err_blacklist_text)));
                        }
                    }
                } else if (node.getNodeName().equals("gis")) {
                    loadAreas(node);
                } else if (node.getNodeName().equals("controlQuestionResponse")) {
                    // Each child is cast to Element and must contain id and value descendants;
                    // with duplicate ids the later value wins in the map.
                    controlAnswers = new HashMap();
                    NodeList questions = node.getChildNodes();

                    for (int ax = 0; ax < questions.getLength(); ax++) {
                        Node question = questions.item(ax);
                        Node id = ((Element) question).getElementsByTagName("id").item(0);
                        Node value = ((Element) question).getElementsByTagName("value").item(0);
                        controlAnswers.put(id.getTextContent(), value.getTextContent());
                    }
                } else if (node.getNodeName().equals("getEntitlementInfoProcessResponse")) {

                    NodeList entitlementInfos = node.getChildNodes();
                    // Only status and canBuy children are read; if one is missing, the value from
                    // an earlier response stays.
                    for (int nx = 0; nx < entitlementInfos.getLength(); nx++) {
                        Node info = entitlementInfos.item(nx);
                        if (info.getNodeName().equals("status")) {
                            entitlementStatus = info.getTextContent();
                        } else if (info.getNodeName().equals("canBuy")) {
                            canBuy = Boolean.parseBoolean(info.getTextContent());
                        }

                    }
                } else if (node.getNodeName().equals("fetchPaymentMethodsResponse")) {
                    paymentMethods = new PaymentMethodsResponse(node);
                } else if (node.getNodeName().equals("checkUserCompletedProcessResponse")) {

                    NodeList paymentStatus = node.getChildNodes();
                    for (int nx = 0; nx < paymentStatus.getLength(); nx++) {
                        // Each completion child goes through parseCompletionState, so a text other
                        // than OK or NOT_COMPLETED becomes UNKNOWN.
                        if ("userCompleted".equals(paymentStatus.item(nx).getNodeName())) {
                            userCompleted = parseCompletionState(paymentStatus.item(nx).getTextContent());
                        } else if ("addressCompleted".equals(paymentStatus.item(nx).getNodeName())) {
                            addressCompleted = parseCompletionState(paymentStatus.item(nx).getTextContent());
                        }

                    }

                } else if (node.getNodeName().equals("checkoutCustomerMethodProcessResponse") || node.getNodeName().equals("addPaymentMethodProcessResponse")) {

                    // Both response kinds fill the same two fields; a child that is absent leaves
                    // the previous URL or customer id in place.
                    NodeList paymentItems = node.getChildNodes();
                    for (int nx = 0; nx < paymentItems.getLength(); nx++) {
                        Node paymentItem = paymentItems.item(nx);
                        if (paymentItem.getNodeName().equals("redirectUrl")) {
                            redirectUrl = paymentItem.getTextContent();
                        } else if (paymentItem.getNodeName().equals("kundeId")) {
                            customerId = paymentItem.getTextContent();
                        }
                    }

                } else if (node.getNodeName().equals("checkCustomerRegisteredProcessResponse")) {

                    // Reads the text of the first child's first child; OK, NOT_REGISTERED and
                    // IS_MNO map to states, and any other text keeps the state already held.
                    String checkCustomerResult = node.getFirstChild()
                                                      .getChildNodes().item(0).getTextContent();
                    if (checkCustomerResult.equals("OK")) {
                        customerRegistration = RegistrationState.REGISTERED;
                    } else if (checkCustomerResult.equals("NOT_REGISTERED")) {
                        customerRegistration = RegistrationState.NOTREGISTERED;
                    } else if (checkCustomerResult.equals("IS_MNO")) {
                        customerRegistration = RegistrationState.IS_MNO;
                    }

                } else if (node.getNodeName().equals("setCustomerProcessResponse")) {
                    // Same parseBoolean rule as newRegister: only the text true, ignoring case,
                    // yields true.
                    customerSet = Boolean.parseBoolean(node.getFirstChild().getChildNodes().item(0).getNodeValue());
                } else if (node.getNodeName().equals("checkoutPaymentResponse")) {
                    checkoutPayment = new CheckoutPaymentResponse(node);
                } else if (node.getNodeName().equals("fetchSubscriptionTextsProcessResponse")) {

                    subscriptionTexts = new SubscriptionTexts(node);

                } else if (node.getNodeName().equals("directPaymentMethods")) {
                    // Child element names are the payment type markers; names that
                    // isDirectPaymentType rejects are skipped rather than causing an error.
                    directPaymentMethods = new ArrayList<DirectPaymentMethod>();
                    NodeList directPaymentItems = node.getChildNodes();
                    for (int nx = 0; nx < directPaymentItems.getLength(); nx++) {
                        String directPaymentItem = directPaymentItems.item(nx).getNodeName();
                        if (DirectPaymentMethod.isDirectPaymentType(directPaymentItem))
                            directPaymentMethods.add(new DirectPaymentMethod(directPaymentItem));
                    }
                }else if(node.getNodeName().equals("generateClientTokenProcessResponse")) {
                    // The token is the text content of the first child's first child.
                    clientToken = node.getFirstChild().getChildNodes().item(0).getTextContent();
                }

            }
        }

        // Now go over all nodes in order to store System News & Alerts
        for (int px = 0; px < rootNodes.getLength(); px++) {
            Node node = rootNodes.item(px).getFirstChild();
            if (node != null && node.getNodeName().contains("manageNewsProzessResponse")) {
                NodeList messages = node.getChildNodes();
                // The message notification is refreshed once per news section, and only when that
                // section holds at least one message.
                if (messages.getLength() > 0) {
                    for (int mx = 0; mx < messages.getLength(); mx++) {
                        AppLog.debug ("ProcessDataHandler", "Ahh, eine neue Mitteilung");
                        DbHandler dbh = DbHandler.getInstance(ctx);
                        // Each news child becomes a Message and is inserted into the database one
                        // at a time.
                        Message m = new Message(messages.item(mx));
                        dbh.insertMitteilung(m);
                    }
                    NotificationHandler nHandler = NotificationHandler.getInstance(ctx.getApplicationContext());
                    nHandler.updateMessageNotification("");
                }
            }
        }
        AppLog.debug ("ProcessDataHandler", "mservice-------------------------------------------------");
    }

    /**
     * Maps the two known texts to their states and everything else to UNKNOWN; a null text makes
     * the switch throw NullPointerException.
     */
    private static CompletionStatus parseCompletionState(String stateString) {
        switch (stateString) {
            case "OK":
                return CompletionStatus.OK;
            case "NOT_COMPLETED":
                return CompletionStatus.NOT_COMPLETED;
        }
        return CompletionStatus.UNKNOWN;
    }

    /**
     * Clears the shared list first, then adds one GisObject per child; every child must carry both
     * an area and a qual attribute, or getNodeValue is called on null.
     */
    private static void loadAreas(Node nod) {
        areas.clear();
        NodeList list = nod.getChildNodes();
        for (int sx = 0; sx < list.getLength(); sx++) {

            Node area = list.item(sx);

            NamedNodeMap map = area.getAttributes();
            Node namearea = map.getNamedItem("area");
            Node namequal = map.getNamedItem("qual");
            areas.add(new GisObject(namearea.getNodeValue(), namequal.getNodeValue()));
        }
    }

    /**
     * Stores the autocomplete wait time and the active tariff version.
     *
     * @param node
     */
    private static void storeAutocompleteSettings(Node node) {
        // First: Die Zeit setzen
        NamedNodeMap map = node.getAttributes();
        // The wait time is written only when an autocomplete attribute exists; a non-numeric value
        // throws NumberFormatException here, since only the kvp parse below is guarded.
        SharedPreferences spf = GlobalSettings.getPrefs();
        Node autocomplete = map.getNamedItem("autocomplete");
        if (autocomplete != null) {
            int timeSegment = Integer.parseInt(autocomplete.getNodeValue());
            SharedPreferences.Editor e = spf.edit();
            e.putInt("AUTOCOMPLETE_WAIT_TIME", timeSegment);
            e.commit();
        }

        // Second: Die übernommenen Daten eintragen

        Node kvpNode = map.getNamedItem("kvp");
        Node versionTNode = map.getNamedItem("version");

        // Tariff data is taken over only when both kvp and version attributes are present.
        if (kvpNode != null && versionTNode != null) {
            int kvp;
            try {
                // A non-numeric kvp attribute is turned into 0 instead of aborting.
                kvp = Integer.parseInt(kvpNode.getNodeValue());
            } catch (NumberFormatException nfe) {
                kvp = 0;
            }
            String tm = versionTNode.getNodeValue();
            Context ctx = AppContext.getContext();
            // With no stored ACTIVE_KVP the default -1 never equals a parsed kvp, so the first
            // response always takes this branch. Example: stored 5, response kvp 7, so kvp, tariff
            // version and structure version are all written.
            if (kvp != spf.getInt("ACTIVE_KVP", -1)) {
                AppLog.error ("ProcessDataHandler", "Kein Aktiver KVP? " + kvp + ", " + spf.getInt("ACTIVE_KVP", -1));
                SharedPreferences.Editor editor = spf.edit();
                editor.putInt("ACTIVE_KVP", kvp);
                editor.putString("ACTIVE_TM_VERSION", tm);
                editor.putString("TARIF_STRUKTUR_VERSION", AppMetaConfig.getInstance(ctx).getTmsv());
                editor.commit();
            } else {
                // With the same kvp only the tariff version is written, and only when it differs
                // from the version held by KvpConfig2.
                if (tm.compareTo(KvpConfig2.getInstance(ctx).getKvpVersion()) != 0) {
                    SharedPreferences.Editor editor = spf.edit();
                    editor.putString("ACTIVE_TM_VERSION", tm);
                    editor.commit();
                }
            }
        }

    }

    /**
     * Builds the organisation list with one entry per organisation.
     *
     * @param node
     */
    private static void storeListOrganisation(Node node) {
        // The new Vector is sized to the child count; the name, urlregister and id attributes are
        // required, and id must parse as an int.
        NodeList organisations = node.getChildNodes();
        organisationList = new Vector(organisations.getLength());
        for (int ox = 0; ox < organisations.getLength(); ox++) {
            Node n = organisations.item(ox);
            NamedNodeMap map = n.getAttributes();
            // Holen wir erstmal Namen, URL und ID heraus, das ist erstmal das
            // minimum
            Node namelist = map.getNamedItem("name");
            String name = namelist.getNodeValue();
            String kvp = map.getNamedItem("urlregister").getNodeValue();
            String idpers = map.getNamedItem("id").getNodeValue();
            boolean isExternal = false;
            String showIn = "";
            String assortmentDescr = "";

            // Only the exact text true marks an organisation as external; any other value, or a
            // missing attribute, leaves it false.
            if(map.getNamedItem("is_external") != null){
                String is_external = map.getNamedItem("is_external").getNodeValue();
                isExternal = is_external.equals("true");
            }

            if(map.getNamedItem("listsToShowIn") != null){
                showIn = map.getNamedItem("listsToShowIn").getNodeValue();
            }

            // An empty assortmentDescr is treated like a missing one and stays as the empty
            // string.
            if(map.getNamedItem("assortmentDescr") != null &&
                    !map.getNamedItem("assortmentDescr").getNodeValue().isEmpty()){
                assortmentDescr = map.getNamedItem("assortmentDescr").getNodeValue();
            }

            // The urlregister value is passed as the second constructor argument and the fourth
            // argument is always an empty string.
            de.norlalin.htd.android.lib.util.Ticket2 t = new de.norlalin.htd.android.lib.util.Ticket2(name, kvp, Integer.parseInt(idpers), "",showIn, isExternal, assortmentDescr);



            organisationList.add(t);
        }
    }

    /**
     * Stores a downloaded organisation logo.
     */
    @Deprecated
    private static void saveLogo(Node node, HttpsRequestHandler handler) {
        // An empty or missing blob writes nothing; otherwise the base64 text is decoded and
        // written as the logo file.
        String logoString = getBlobText(node.getChildNodes());
        if (logoString.length() > 0) {
            String req = handler.getProcessType();
            String tmp = "kvpId=\"";
            // Searches for the value after kvpId=" up to the next quote; a value that does not
            // parse keeps Counters.kvpId, but only a NumberFormatException is caught here.
            int index = req.indexOf(tmp);
            int endIndex = req.indexOf("\"", index + tmp.length());
            int tmpKvp = Counters.kvpId;
            try {
                tmpKvp = Integer.parseInt(req.substring(index + tmp.length(), endIndex));
            } catch (NumberFormatException nfe) {
                // keep the default kvp
            }
            // The file name is built from GlobalSettings.zeroPadInt(tmpKvp, 5) between logo_ and
            // .png.
            String fileName = "logo_" + GlobalSettings.zeroPadInt(tmpKvp, 5)
                    + ".png";
            FileUtil.writeBytes(AppContext.getContext(), fileName,
                                     Base64Codec.decode(logoString));
        }
    }

    /**
     * If several versionTemplate children exist, the last one sets templateVersion; each one must
     * carry a version attribute.
     */
    private static void storeVersionTemplate(Node node) {
        NodeList nl = node.getChildNodes();
        for (int x = 0; x < nl.getLength(); x++) {
            Node templ = nl.item(x);
            if (templ.getNodeName().compareTo("versionTemplate") == 0) {
                NamedNodeMap m = templ.getAttributes();
                Node version = m.getNamedItem("version");
                templateVersion = version.getNodeValue();
            }
        }
    }

    /**
     * Stores downloaded HTML templates.
     */
    @Deprecated
    private static void saveTemplates(Node node) {
        // Each template child needs pv and kvp attributes and a text child holding base64; the
        // file name joins both padded values and the content is decoded before writing.
        NodeList nl = node.getChildNodes();
        for (int x = 0; x < nl.getLength(); x++) {
            Node templ = nl.item(x);
            if (templ.getNodeName().compareTo("template") == 0) {
                NamedNodeMap m = templ.getAttributes();
                Node namePV = m.getNamedItem("pv");
                Node nameKvp = m.getNamedItem("kvp");
                String pv = namePV.getNodeValue();
                String kvp = nameKvp.getNodeValue();
                String html = templ.getChildNodes().item(0).getNodeValue();
                String filename = "template_"
                        + GlobalSettings.padLeft(kvp, 5) + "_"
                        + GlobalSettings.padLeft(pv, 5) + ".html";
                FileUtil.writeBytes(AppContext.getContext(), filename,
                                         Base64Codec.decode(html));
            }
        }
    }

    /**
     * Files are stored under ACTIVE_KVP from preferences, -1 when none is set, and the whole list
     * is handed to updateDocuments at once.
     */
    private static void saveFiles(Node node, HttpsRequestHandler handler) {
        SharedPreferences spf = GlobalSettings.getPrefs();
        int kvp = spf.getInt("ACTIVE_KVP", -1);

        Vector docList = new Vector();
        NodeList nl = node.getChildNodes();
        for (int x = 0; x < nl.getLength(); x++) {
            Node templ = nl.item(x);
            if (templ.getNodeName().compareTo("file") == 0) {
                Document doc = new Document(kvp, templ);
                docList.add(doc);
            }
        }

        DbHandler db = DbHandler.getInstance(AppContext
                                                         .getContext());
        db.updateDocuments(kvp, docList);
    }

    /**
     * Works like saveFiles: message children become AuskunftMessage objects and go to
     * updateStoerungen for the active kvp, -1 when none is set.
     */
    private static void saveMessages(Node node, HttpsRequestHandler handler) {
        SharedPreferences spf = GlobalSettings.getPrefs();
        int kvp = spf.getInt("ACTIVE_KVP", -1);

        Vector msgList = new Vector();
        NodeList nl = node.getChildNodes();
        for (int x = 0; x < nl.getLength(); x++) {
            Node templ = nl.item(x);
            if (templ.getNodeName().compareTo("message") == 0) {
                AuskunftMessage m = new AuskunftMessage(templ);
                msgList.add(m);
            }
        }

        DbHandler db = DbHandler.getInstance(AppContext
                                                         .getContext());
        db.updateStoerungen(kvp, msgList);
    }

    /**
     * The styling is saved under the active kvp first, and StyleHelper.loadActiveKvp runs only
     * after saveStyling has stored it.
     */
    private static void saveConfig(Node node, HttpsRequestHandler handler) {
        SharedPreferences spf = GlobalSettings.getPrefs();
        int kvp = spf.getInt("ACTIVE_KVP", -1);

        ServiceConfig sc = new ServiceConfig();
        sc.load(node);
        Context ctx = AppContext.getContext();
        DbHandler db = DbHandler.getInstance(ctx);
        db.saveStyling(kvp, sc);

        StyleHelper.loadActiveKvp(ctx);
    }

    /**
     * Reads kvpId, fileName and fileType from the quoted attribute values in the process type.
     * Example: kvpId="3" fileName="a.pdf" fileType="pdf" gives 3, a.pdf and pdf. Any exception on
     * the way is logged and the file is not written.
     */
    private static void saveFile(Node node, HttpsRequestHandler handler) {
        AppLog.info("ProcessDataHandler", handler.getProcessType());
        try {
            String documentString = getBlobText(node.getChildNodes());
            // Wir suchen die notwendigen Informationen aus dem Handler:
            // Kvp, Dateiname und Dateityp

            String req = handler.getProcessType();
            int kvpIndex = req.indexOf("kvpId");
            int quoteIndex = req.indexOf("\"", kvpIndex);
            int quoteEnd = req.indexOf("\"", quoteIndex + 1);
            String kvpId = req.substring(quoteIndex + 1, quoteEnd);
            int kvpInt = Integer.parseInt(kvpId);
            // The leading space in the search keeps the match on the separate fileName and
            // fileType attributes.
            kvpIndex = req.indexOf(" fileName");
            quoteIndex = req.indexOf("\"", kvpIndex);
            quoteEnd = req.indexOf("\"", quoteIndex + 1);
            String fileNameFromRequest = req.substring(quoteIndex + 1, quoteEnd);
            kvpIndex = req.indexOf(" fileType");
            quoteIndex = req.indexOf("\"", kvpIndex);
            quoteEnd = req.indexOf("\"", quoteIndex + 1);
            String fileType = req.substring(quoteIndex + 1, quoteEnd);

            Document doc = new Document(kvpInt, fileNameFromRequest, fileType);
            // The database entry is saved before the bytes are written, so a failure in decoding
            // or writing leaves the entry without its file.
            doc.saveToDatabase();
            AppLog.info("ProcessDataHandler", "fileName = " + doc.buildFileName());
            String fileName = doc.buildFileName();
            FileUtil.writeBytes(AppContext.getContext(), fileName,
                                     Base64Codec.decode(documentString));

        } catch (Exception e) {
            AppLog.info("ProcessDataHandler", "updateFile", e);
        }
    }

    /**
     * Static synchronized, so only one tariff load runs at a time. A fresh KvpConfig2 becomes the
     * preference helper and is initialized from the blob text, the text is stored when requested,
     * and only then is the kvp set active.
     */
    public synchronized static void saveTarifData(Node node, int kvp,
                                                  boolean storeTmInDb) {

        String tarifString = getBlobText(node.getChildNodes());

        Context context = AppContext.getContext();
        FragmentFactory.setPreferenceHelper(KvpConfig2.getInstance((context),
                                                                   false));

        FragmentFactory.getPreferenceHelper(context).initFromString(tarifString);
        if (storeTmInDb) {
            DbHandler db = DbHandler.getInstance(context);
            db.storeTarif(kvp, tarifString);
        }

        GlobalSettings.setActiveKvp(context, kvp);
    }


    /**
     * Returns the live Vector, so callers share it with later rebuilds of this class; the other
     * getters likewise return the stored objects themselves.
     */
    public static Vector getOrganisationList() {
        return organisationList;
    }

    public static Vector getSecondaryList() {
        return secondaryList;
    }

    public static PriceInfo getPriceInquiry() {
        return priceInquiry;
    }

    public static PriceDetails getTicketPurchase() {
        return ticketPurchase;
    }

    public static String getAccountBalance() {
        return accountBalance;
    }

    public static String getTemplateVersion() {
        return templateVersion;
    }

    public static String getEntitlementStatus() {
        return entitlementStatus;
    }

    public static String getRedirectUrl() {
        return redirectUrl;
    }

    public static String getCustomerId() {
        return customerId;
    }

    public static boolean isCanBuy() {
        return canBuy;
    }

    public static boolean isNewRegister() {
        return newRegister;
    }

    public static CompletionStatus getUserCompleted() {
        return userCompleted;
    }

    public static CompletionStatus getAddressCompleted() {
        return addressCompleted;
    }

    public static RegistrationState getCustomerRegistration() {
        return customerRegistration;
    }

    public static boolean isCustomerSet() {
        return customerSet;
    }

    /**
     * The map is replaced, not cleared, on each controlQuestionResponse, so a reference obtained
     * earlier keeps the old answers.
     */
    public static HashMap getControlAnswers() {
        return controlAnswers;
    }

    public static boolean isBusy() {
        return busy;
    }

    public static List getAreas() {
        return areas;
    }

    public static String getPinRequestId() {
        return pinRequestId;
    }

    public static PaymentMethodsResponse getPaymentMethods() {
        return paymentMethods;
    }

    public static LogPayStatus getLogpayState() {
        return logpayState;
    }

    public static CheckoutPaymentResponse getCheckoutPayment() {
        return checkoutPayment;
    }

    public static SubscriptionTexts getSubscriptionTexts() {
        return subscriptionTexts;
    }

    public static ArrayList<DirectPaymentMethod> getDirectPaymentMethods() {
        return directPaymentMethods;
    }

    public static PaymentFeatures getOrganisationFeatures() {
        return organisationFeatures;
    }

    public static String getClientToken() {
        return clientToken;
    }

    /**
     * Lets callers set the flag that syncTickets also sets and clears.
     */
    public static void setBusy(boolean busy) {
        ProcessDataHandler.busy = busy;
    }

    public static void setLogpayState(LogPayStatus status) {
        ProcessDataHandler.logpayState = status;
    }

    /**
     * Throws NullPointerException when no registerProzessResponse has been parsed since start or
     * since reset.
     */
    public static KvpConfig getRegisterData() {
        return registerResponse.getResult();
    }

    /**
     * Returns the user data from changeUserDataResponse, not the direktPaymentResponse result.
     */
    public static PersonalData getDirectPayment() {
        return changeUserData;
    }

    public static DirectPaymentResponse getDirectPaymentResponse() {
        return directPayment;
    }

    public static ResponseParser getRegisterResponse() {
        return registerResponse;
    }

    /**
     * The error attribute must parse as an int, or NumberFormatException is thrown; for the
     * synthetic timeout reply the code is 1.
     */
    private static void handleError(Element xmlElement,
                                    HttpsRequestHandler handler) {
        String err = null;
        int code = Integer.parseInt(xmlElement.getAttribute("error"));
        int i = 0;
        Node errorNode = null;
        // Scans every direct child; when several are named error, the last one wins.
        while (i < xmlElement.getChildNodes().getLength()) {
            Node child = xmlElement.getChildNodes().item(i);
            if (child.getNodeName().equals("error")) {
                errorNode = child;
            }
            i++;
        }

        // Uses the error element's first child value; when that is missing, a generic title text
        // is used and the numeric code is not kept.
        if (errorNode != null && errorNode.getFirstChild() != null)
            err = errorNode.getFirstChild().getNodeValue();

        String hsAusk = handler.getProcessName();

        ErrorInfo ei;
        if (err == null) {
            Context ctx = AppContext.getContext();
            ei = new ErrorInfo(ctx.getString(R.string.title_Fehler));
        } else {
            ei = new ErrorInfo(err, code);
        }

        // Errors of the route search and departure monitor processes go to RouteSearchState as a
        // pending message; all other processes set pendingError.
        if (hsAusk.compareTo("generic.AuskunftProzess") != 0 && hsAusk.compareTo("generic.HaltestellenMonitorProzess") != 0)
            setPendingError(ei);
        else {
            // Hier kommt das Error Objekt rein, muss dann auf der UI richtig dargestellt werden
            RouteSearchState.setPendingMessage(ei.getMessage());
        }
    }

    /**
     * Overwrites any unconsumed error.
     */
    private static void setPendingError(ErrorInfo errInfo) {
        pendingError = errInfo;
    }

    /**
     * Returns an empty string when no error is pending and clears the slot in every case, so a
     * second call returns empty.
     */
    public static String consumeErrorMessage() {
        String error = "";
        if (pendingError != null)
            error = pendingError.getMessage();
        pendingError = null;
        return error;
    }

    /**
     * Returns null when nothing is pending and clears the slot, so each error is handed out once.
     */
    public static ErrorInfo consumePendingError() {
        ErrorInfo error = pendingError;
        pendingError = null;
        return error;
    }

    private static void syncTickets(Node node) {
        // Server date defaults to the current time and is replaced when a systemDate child
        // arrives.
        Calendar serverDate = Calendar.getInstance();
        NodeList list = node.getChildNodes();
        Vector<String> invalid = new Vector<String>();
        Vector<Ticket2> berechtigungen = new Vector<Ticket2>();
        Map<String, String> favorites = new HashMap<String, String>();
        ServerConfig config = new ServerConfig();
        Context ctx = AppContext.getContext();
        // Diese Liste holen wir uns vor diesem Downloadprozess aus der Datenbank, um vorhin gesetzte Daten zu bewahren
        for (Ticket2 t : DbHandler.getInstance(ctx).getBerechtigungenWithBarcode()) {
            if (t.getFavorit() != null && !t.getFavorit().equals("null") && t.getFavorit().length() > 0)
                favorites.put(t.getTicketId(), t.getFavorit());
        }

        for (int nodeIdx = 0; nodeIdx < list.getLength(); nodeIdx++) {
            Node node1 = list.item(nodeIdx);

            try {
                // Logging only; children without a text child throw here and are skipped silently.
                AppLog.info("ProcessDataHandler", node1.getNodeName() + ": " + node1.getChildNodes().item(0).getNodeValue());
            } catch (Exception e) {
            }

            // If DateUtil.parseXmlDate returns null, the expiry cleanup at the end is skipped.
            if (node1.getNodeName().compareTo("systemDate") == 0)
                serverDate = DateUtil.parseXmlDate(node1.getChildNodes().item(0).getNodeValue());
            else if (node1.getNodeName().compareTo("nutzerName") == 0)
                config.setName(node1.getChildNodes().item(0).getNodeValue());
            else if (node1.getNodeName().compareTo("nutzerBirthDate") == 0)
                config.setUrl(node1.getChildNodes().item(0).getNodeValue());
            else if (node1.getNodeName().compareTo("nutzerKMTyp") == 0)
                config.setToken(node1.getChildNodes().item(0).getNodeValue());
            else if (node1.getNodeName().compareTo("berechtigungen") == 0) {
                // Tickets in this list are collected for storing and each one immediately gets a
                // confirmation DownloadTask, before anything is written to the database; their
                // favorites are not restored.
                NodeList bNode = node1.getChildNodes();
                for (int bIdx = 0; bIdx < bNode.getLength(); bIdx++) {
                    Node node3 = bNode.item(bIdx);
                    AppLog.debug("ProcessDataHandler", XmlUtil.format(node3));
                    if (node3.getNodeName().compareTo("berechtigung") == 0) {
                        Ticket2 temp = new Ticket2(node3);
                        berechtigungen.add(temp);
                        // Das Ticket wird sofort bestätigt
                        DownloadTask welchertyp = new DownloadTask(null, "generic.TicketBestaetigungProzess");
                        welchertyp.execute(new String[]{temp.getTicketId(), "confirmTicket", null});

                    }
                }
            } else if (node1.getNodeName().compareTo("ungueltig") == 0) {
                // Collects the text of each ungueltig child; those barcodes are cleared after all
                // tickets are stored.
                NodeList invalidBarcodes = node1.getChildNodes();
                for (int nBar = 0; nBar < invalidBarcodes.getLength(); nBar++)
                    invalid.add(invalidBarcodes.item(nBar)
                                               .getChildNodes().item(0).getNodeValue());
            } else if (node1.getNodeName().compareTo("ticketsynchronization") == 0)
            {
            	 // Within ticketsynchronization, Tickets and TicketsStatus children are handled in
            	 // document order.
            	 NodeList bSyncNodes =node1.getChildNodes();
            	 for (int sIdx = 0; sIdx < bSyncNodes.getLength(); sIdx++) {
                     Node syncNode = bSyncNodes.item(sIdx);
                     if (syncNode.getNodeName().compareTo("Tickets") == 0){

                         NodeList bNode = syncNode.getChildNodes();
                         for (int bIdx = 0; bIdx < bNode.getLength(); bIdx++) {
                             Node node3 = bNode.item(bIdx);
                             AppLog.debug("ProcessDataHandler", XmlUtil.format(node3));
                             // Tickets here get their earlier favorite back, or an empty string,
                             // and are queued for storing.
                             if (node3.getNodeName().compareTo("berechtigung") == 0) {
                                 Ticket2 temp = new Ticket2(node3);
                                 String favorite = favorites.get(temp.getTicketId());
                                 if (favorite == null)
                                     favorite = "";
                                 temp.setFavorit(favorite);
                                 berechtigungen.add(temp);
                             }
                           }
                         // All stored tickets are deleted once the Tickets list is parsed; since
                         // storing happens only after the loop, the queued tickets then rebuild
                         // the table.
                         DbHandler.getInstance(ctx).deleteAllBerechtigungen();
                     }
                     else if (syncNode.getNodeName().compareTo("TicketsStatus") == 0) {
                    	 // Busy is cleared first and set again only when the status map does not
                    	 // match the stored tickets; the break then skips the remaining sync
                    	 // children.
                    	 busy = false;
                    	 Map<String, String> statusMap = new HashMap<String, String>();
                    	 NodeList stati = syncNode.getChildNodes();
                    	 for (int sIdx2 = 0; sIdx2 < stati.getLength(); sIdx2++) {
                    	 	// Each status child is cast to Element and must carry TicketId and
                    	 	// Status attributes; with duplicate ids the last status wins.
                    	 	Element statusNode = (Element)stati.item(sIdx2);
                    	 	String id = statusNode.getAttribute("TicketId");
                    	 	String status = statusNode.getAttribute("Status");
                    	 	statusMap.put(id, status);
                    	 }
                    	 if (!DbHandler.getInstance(ctx).compareBerechtigungen(statusMap)) {
                         	busy = true;
                         	break;
                         }
                     }
                }
            }
        }
        // Next step: Persist all of this
        for (Ticket2 t2 : berechtigungen)
            DbHandler.getInstance(ctx).storeBerechtigung(t2);

        for (String id : invalid)
            DbHandler.getInstance(ctx).clearBarcode(id);

        if (serverDate != null)
            DbHandler.getInstance(ctx).deleteExpiredBerechtigungen(serverDate);
    }

    /**
     * Returns the text of the last blob child, or an empty string when there is none.
     */
    @Deprecated
    private static String getBlobText(NodeList nodes) {
        String documentString = "";
        // Auch hier haben wir ein B64-String zu erwarten. Erstmal rausziehen,
        // da der Rumpf noch für alle Fälle gleich ist
        for (int bIdx = 0; bIdx < nodes.getLength(); bIdx++) {
            Node child = nodes.item(bIdx);
            if (child.getNodeName().compareTo("blob") == 0) {
                documentString = child.getTextContent();
            }
        }
        return documentString;
    }

    /**
     * Each ticket of the purchase gets status 0 and the serialized current selection as its
     * favorite, is stored, and gets its own confirmation DownloadTask.
     */
    private static void confirmPurchase(PriceDetails pd) {
        AppLog.debug("ProcessDataHandler", pd.getPrice() + pd.getCurrency());
        AppLog.debug("ProcessDataHandler", pd.getAgreementText());

        Iterator<Ticket2> berIter = pd.getPermissions().iterator();
        Context ctx = AppContext.getContext();
        while (berIter.hasNext()) {
            Ticket2 t = berIter.next();
            t.setStatus("0");
            t.setFavorit(FragmentFactory.getSelection().serialize());
            DbHandler.getInstance(ctx).storeBerechtigung(t);

            // Außerdem wird das Ticket direkt bestätigt
            DownloadTask welchertyp = new DownloadTask(null, "generic.TicketBestaetigungProzess");
            welchertyp.execute(new String[]{t.getTicketId(), "confirmTicket", null});
        }

        // Notification setzen
        NotificationHandler nh = NotificationHandler.getInstance(ctx.getApplicationContext());
        nh.updateTicketNotification(ctx.getString(R.string.notify_new_ticket));
    }

    /**
     * Reads mode, msisdn and statusBool by contains; mode must parse as an int, and status is true
     * when the text contains OK.
     */
    private static void storeHeStatus(Node node) {
        String phoneNumber = "";
        int type = 0;
        boolean status = false;
        // Zuerst ziehen wir alles an Informationen herraus
        NodeList list = node.getChildNodes();
        for (int hIdx = 0; hIdx < list.getLength(); hIdx++) {
            Node child = list.item(hIdx);
            if (child.getNodeName().contains("mode"))
                type = Integer.parseInt(child.getChildNodes().item(0)
                                             .getNodeValue());
            else if (child.getNodeName().contains("msisdn"))
                phoneNumber = child.getChildNodes().item(0).getNodeValue();
            else if (child.getNodeName().contains("statusBool"))
                status = child.getChildNodes().item(0).getNodeValue()
                              .contains("OK");
        }
        // Only mode 60 writes the HE preferences; a missing mode keeps type 0 and writes nothing.
        // Example: mode 60 and statusBool OK store HE_STATUS true, the number, and empty country
        // and operator.
        int HE_TYPE = 60;
        if (type == HE_TYPE) {
            SharedPreferences.Editor editor = GlobalSettings.getPrefs()
                                                            .edit();
            editor.putBoolean("HE_STATUS", status);
            editor.putString("HE_MSISDN", phoneNumber);
            editor.putString("HE_COUNTRY", "");
            editor.putString("HE_OPERATOR", "");
            editor.commit();
        }
    }

    /**
     * Restores registration and payment objects only; pendingError, busy, the payment state, the
     * completion states and the stored lists keep their values.
     */
    public static void reset() {
        customerRegistration = RegistrationState.UNKNOWN;
        changeUserData = null;
        directPayment = null;
        registerResponse = null;
        paymentMethods = null;
        organisationFeatures = new PaymentFeatures();
    }
}
