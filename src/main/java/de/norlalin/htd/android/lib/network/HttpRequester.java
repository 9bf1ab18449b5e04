/*
 * Sends POST requests to two server endpoints with Apache HttpClient and turns the replies into
 * results the caller can use. postXml posts the request's string payload to the data portal URL,
 * undoes Base64 and optional decryption on the reply, and parses it into an XML element.
 * postMultipart uploads the request's files plus a few form fields to the entitlement URL and
 * returns the status code with the raw body. Both build a fresh client per attempt and share the
 * same retry rule: up to three attempts on IOException, and an immediate stop on any other
 * exception. On failure they fall back to a fixed error result.
 */
package de.norlalin.htd.android.lib.network;

import android.util.Pair;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.api.ServerUrls;
import de.norlalin.htd.android.lib.util.AppContext;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DeviceInfo;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.sys4.lib.Base64Codec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Element;

/**
 * Request module to perform HTTP operations.
 */
public class HttpRequester {

    /**
     * Perform post operation against the data portal
     *
     * @param request Initialized HttpsRequestHandler object with parameters for the post operation
     *
     * @return Returns the xml-tree of the returned content
     */
    public static Element postXml(HttpsRequestHandler request)
    {
        Element xmlResult = null;
        boolean done = false;
        // Fallback error document used whenever no usable reply is obtained; it carries error="1"
        // and the localized timeout text, so callers see a failure in the same XML shape as a
        // server error.
        final String postTimeout = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<mserviceResponse error=\"1\">" + "<error>"
            + FragmentFactory.getAppContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
        // Counts only attempts that failed with an IOException; together with the check at the end
        // of the loop, this allows at most three attempts.
        int numberAttempt = 0;
        while (!done) {
            try {
                HttpParams params = new BasicHttpParams();
                // A new client with a 30 s connect timeout and a 45 s read timeout is built on
                // each pass, so each retry starts with its own client.
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 45000);
                DefaultHttpClient httpClient = new DefaultHttpClient(params);
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
                String encoding = "UTF-8";
                final HttpPost httpPost = new HttpPost(ServerUrls.getDataPortalUrl());

                // Any non-plain encoding sends its ordinal in the E-CODE header and encodes the
                // body as ISO-8859-1; the plain case keeps UTF-8.
                if( request.getEncryptionOrdinal() != PayloadEncoding.PLAIN.ordinal()) {
                	httpPost.setHeader("E-CODE", String.valueOf(request.getEncryptionOrdinal()));
                	encoding = "ISO-8859-1";
                }
                httpPost.setHeader("deviceId", DeviceInfo.getInstance(AppContext.getContext()).getDeviceId());
                httpPost.setEntity(new StringEntity(request.getRequest(),encoding));

                final HttpResponse response = httpClient.execute(httpPost);
                final HttpEntity httpEntiy = response.getEntity();
                // A non-empty string from ErrorResponseBuilder takes precedence over the body: it
                // is parsed and the loop ends without reading the entity.
                String responseData = ErrorResponseBuilder.buildErrorResponse(response);


                if (!StringUtils.isEmpty(responseData))
                {
                    done = true;
                    xmlResult = XmlResponseParser.parseXml(responseData);
                } else if (httpEntiy != null) {
                    final String rawResponse = EntityUtils.toString(httpEntiy);
                    AppLog.debug("Conn", rawResponse);
                    //check if response is plain xml
                    if (!rawResponse.startsWith("<?xml"))
                    {
                        // A body that does not start with the XML declaration is taken as Base64,
                        // and decoding it to ISO-8859-1 gives one char per byte. Which string is
                        // parsed then depends on the ordinal: for 0 the decoded text; for 1 the
                        // decoded text if it already holds XML, otherwise the decrypted raw text;
                        // for any other value the raw body itself.
                        final byte[] decodedResponse = Base64Codec.decode(rawResponse);
                        responseData = new String(decodedResponse, "ISO-8859-1");
                        if( request.getEncryptionOrdinal() == 1) {
                            if(responseData.contains("<?xml")) { // is xml as plaintext?
                                AppLog.error("plain text!", request.getProcessName());
                            } else { // must be encrypted
                                // decrypt is given the raw Base64 text, not the decoded string.
                                responseData = EncryptionManager.getInstance().decrypt(rawResponse);
                            }
                        }
                        else if(request.getEncryptionOrdinal() != 0) {
                        	responseData = rawResponse;
                        }
                    } else {
                        responseData = rawResponse;
                    }

                    AppLog.debug("HttpsConnection", "responseData: " + responseData);

                    // An empty body, or any step above that ends with an empty string, is replaced
                    // by the timeout document, so parseXml never receives an empty string.
                    if (responseData.length() == 0) {
                        AppLog.debug("HttpsConnection", "no response Data - change to default: " + responseData);
                        responseData = postTimeout;
                    }
                    // A 502 status discards whatever body arrived and yields the timeout document
                    // instead; every other status, including other error codes, parses the body.
                    if (response.getStatusLine().getStatusCode() == 502) {
                        xmlResult = XmlResponseParser.parseXml(postTimeout);
                        done = true;
                    } else {
                        xmlResult = XmlResponseParser.parseXml(responseData);
                        done = true;
                    }
                } else {
                    // a reply without a body counts as an empty one
                    xmlResult = XmlResponseParser.parseXml(postTimeout);
                    done = true;
                }
            } catch (final IOException e) {
                AppLog.error("HttpsConnection", e.toString());
                e.printStackTrace();
                // Trace: the first failure sets the count to 1 and retries; the second sets it to
                // 2 and already stores the timeout result; the third sets it to 3, and the check
                // below leaves the loop with that result. A success on the third attempt
                // overwrites the result and sets done.
                numberAttempt++;
                if (numberAttempt >= 2) {
                    xmlResult = XmlResponseParser.parseXml(postTimeout);
                }

            } catch (final Exception e) {
                // Any other exception is logged frame by frame and ends the loop at once with the
                // timeout document, without a retry.
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    AppLog.error("#", e.getStackTrace()[i].toString());
                }
                AppLog.error("", "Nay, did not work");
                xmlResult = XmlResponseParser.parseXml(postTimeout);
                break;
            }
            // Caps the loop after three IOException failures; passes that set done leave through
            // the loop condition instead.
            if (numberAttempt >= 3) {
                break;
            }
        }
        return xmlResult;
    }

    
    public static Pair<Integer, String> postMultipart(HttpsRequestHandler request)
    {
        Pair<Integer,String> xmlResult = null;
        boolean done = false;
        final String postTimeout = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<mserviceResponse error=\"1\">" + "<error>"
            + FragmentFactory.getAppContext().getString(R.string.msg_Timeout) + "</error></mserviceResponse>";
        int numberAttempt = 0;
        while (!done) {
            try {
                HttpParams params = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 45000);
                DefaultHttpClient httpClient = new DefaultHttpClient(params);
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
                final HttpPost httpPost = new HttpPost(ServerUrls.getEntitlementUrl());

                // The request's results must be an ArrayList of File; any other type throws
                // ClassCastException, which the generic catch below turns into the 404 result.
                ArrayList<File> files = (ArrayList<File>) request.getResults();

                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

                for (File file : files) {
                    // Each file becomes a part named after the file itself, so two files with the
                    // same name produce two parts with the same field name.
                    multipartEntity.addPart(file.getName(), new FileBody(file));
                }
                // add other form fields
                multipartEntity.addPart("alias", new StringBody(request.getUserId()));
                // The user id and pin go as plain form fields next to the files; kvp is the value
                // of the shared Counters.kvpId at send time.
                multipartEntity.addPart("scode",new StringBody(request.getPin()));
                multipartEntity.addPart("ticketType",new StringBody("YoungTicketPLUS"));
                multipartEntity.addPart("kvp",new StringBody(""+Counters.kvpId));

                httpPost.setEntity(multipartEntity);

                final HttpResponse response = httpClient.execute(httpPost);
                final HttpEntity httpEntiy = response.getEntity();

                if (httpEntiy != null) {
                    String responseData = EntityUtils.toString(httpEntiy);

                    AppLog.debug("HttpsConnection", "responseData: " + responseData);
                    // Unlike postXml, the status code is returned with the unparsed body, so the
                    // caller decides how to treat replies that are not successful.
                    xmlResult = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), responseData);
                    done = true;
                } else {
                    // a reply without a body counts as an empty one
                    xmlResult = new Pair<Integer, String>(response.getStatusLine().getStatusCode(), "");
                    done = true;
                }
            } catch (final IOException e) {
                AppLog.error("HttpsConnection", e.toString());
                e.printStackTrace();
                // Same three-attempt rule as postXml; after the second failure the result becomes
                // (300, "Timeout"), a pair built here rather than sent by the server.
                numberAttempt++;
                if (numberAttempt >= 2) {
                    xmlResult = new Pair<Integer,String>(300, "Timeout");
                }

            } catch (final Exception e) {
                for (int i = 0; i < e.getStackTrace().length; i++) {
                    AppLog.error("#", e.getStackTrace()[i].toString());
                }
                AppLog.error("", "Nay, did not work");
                // Any other exception returns (404, "Not found") at once, without a retry.
                xmlResult = new Pair<Integer,String>(404, "Not found");
                break;
            }
            if (numberAttempt >= 3) {
                break;
            }
        }
        return xmlResult;
    }

    

}
