package de.norlalin.htd.android.lib.adapter;

import android.content.Context;
import android.os.AsyncTask;

import de.norlalin.htd.android.lib.network.HttpRequester;
import de.norlalin.htd.android.lib.network.HttpsRequestHandler;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;

import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Background task to load data from the web API
 */
public abstract class AbstractDataTask extends AsyncTask {

    /*
     * WEB Services
     */
    protected String serviceName = "";      //the name of the service

    /**
     * Name of the element one level below each child of the response's first node; doInBackground
     * returns the first one that matches.
     */
    protected String rootTag = "";          //expected name of the root tag returned by the service

    /**
     * The token is read only at construction, so a value stored later is not picked up by this
     * task.
     */
    protected boolean anonymous = true;     //False: the stored REG_MOB value is loaded for the service call

    protected Context context = null;       //Context bound to this data access

    protected String requestId = "";

    protected String regMob = "";

    protected String logTag = "DataAccessTask";

    /*
     * Error checking
     */
    protected String errorMessage = ""; //if we expect to return a single error message it can be found here

    /**
     * Constructor: builds a data task object with the given service name, action and root tag
     *
     * @param ctx         the application context object
     * @param service     the name of the service to be invoked
     * @param rootTag     the expected name of the root tag returned by the service
     * @param isAnonymous defines if the service is called anonymously (=true) or reg_mob is required
     */
    public AbstractDataTask(Context ctx, String service, String rootTag, boolean isAnonymous, String logTag) {
        this.context = ctx;
        this.serviceName = service;
        this.rootTag = rootTag;
        // A new random id for each task. Listeners receive it with the result or error so they can
        // match responses to requests.
        this.requestId = UUID.randomUUID().toString();
        this.anonymous = isAnonymous;
        this.logTag = logTag;

        if(!anonymous){
            regMob = GlobalSettings.getPrefs().getString("REG_MOB", "");
        }
    }

    /**
     * Expects at least four parameters: obj[0] to obj[3] are read directly, and non-null ones are
     * converted with String.valueOf. Fewer parameters throw ArrayIndexOutOfBoundsException.
     */
    @Override
    protected Object doInBackground(Object... obj) {
        Node spRoot = null;
        // Call the web service via the HTTP requester
        Element mserviceResponse = HttpRequester.postXml(
                new HttpsRequestHandler
                        (
                                this.serviceName,
                                obj[0] == null ? null : String.valueOf(obj[0]),
                                obj[1] == null ? null : String.valueOf(obj[1]),
                                obj[2] == null ? null : String.valueOf(obj[2]),
                                obj[3] == null ? null : String.valueOf(obj[3]),
                                this.anonymous
                        )
        );

        // Iterate and find the root node
        if (mserviceResponse == null) {
            AppLog.warn(logTag, "!! mserviceResponse = null");
            return spRoot;
        }

        // Is there an application level error?
        String errorAttr = mserviceResponse.getAttribute("error");

        // A non-empty error attribute means an application error. Its text is taken from the first
        // grandchild node, so that structure has to be present.
        if (!errorAttr.isEmpty()) {
            errorMessage = mserviceResponse.getFirstChild().getFirstChild().getNodeValue();
            AppLog.warn(logTag, errorMessage);
            return spRoot;  //no need to check any further
        } else {

            // The path searched is response, first child, each child, that child's first child.
            // Every child must have a first child or getNodeName throws.
            Node tmpResult = mserviceResponse.getFirstChild();

            // Iterate the service response nodes
            NodeList children = tmpResult.getChildNodes();

            // What root nodes do we have?
            for (int i = 0; i < children.getLength(); i++) {

                // Get the node
                Node tempNode = children.item(i);

                // Get another layer down
                Node nestedNode = tempNode.getFirstChild();

                if (nestedNode.getNodeName().equals(this.rootTag)) {
                    AppLog.info(logTag, "Found root tag " + this.rootTag);
                    spRoot = nestedNode;
                    break;
                }
            }
            // Returns null both when the service fails and when the tag is missing. In the second
            // case errorMessage is left unchanged.
            if (spRoot == null) {
                AppLog.warn(logTag, "Expected root " + this.rootTag + " tag not found!");
            }
        }

        return spRoot;
    }
}
