/*
 * Builds the request body for fetching community disruption reports and turns the server's JSON
 * reply into a GetReportsResponse. createJson sends the user id and, only when asked, a permit
 * flag. parseResponse streams the reply with Jackson and matches field names case-insensitively.
 * The Reports array becomes Report objects with their nested References, while Code and Error fill
 * the response's error fields. A Permits value is written into the shared ProfileManager instance
 * as a side effect, and parse and I/O errors are logged and rethrown.
 */
package com.ixvatro.efa.social.disruptions.messages;

import android.util.Log;

import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.social.disruptions.data.GetReportsResponse;
import com.ixvatro.efa.social.disruptions.data.Reference;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Building up messages and parsing replies for community disruption reports.
 * 
 */
public class GetReportsMessage {

  public final static String TYPE = "Type";
  public final static String CREATION_TIME = "CreatedAt";
  public final static String LIABILITY = "Liability";
  private final static String PERMITS = "Permits";
  private final static String REPORTS = "Reports";
  private final static String REFERENCES = "References";
  public final static String DATA = "Data";
  public final static String CREATOR = "Creator";
  private final static String ERROR = "Error";
  private final static String USER_ID = "UserId";
  private final static String CODE = "Code";
  private final static String ID = "Id";
  public final static String CONTENT = "Content";
  private final static String AMOUNT_RATINGS = "AmountRatings";
  private final static String TAG = "GetReportsMessage";

  public static JSONObject createJson(String userid,
      boolean requestedWithPermitCheck) throws JSONException {

    JSONObject json = new JSONObject();
    try {
      json.put(USER_ID, userid);
      // When the flag is false, the Permits key is left out entirely rather than sent as false.
      if (requestedWithPermitCheck) {
        json.put(PERMITS, requestedWithPermitCheck);
      }
    } catch (JSONException e1) {
      // The JSON error is logged under the class tag and then passed on to the caller.
      Log.e(TAG, e1.getMessage());
      throw e1;
    }
    return json;
  }

  /**
   * Parses JSON reply for Mobile Community report messages.
   * 
   * @param in stream with the JSON reply
   * @return response with the list of reports and their references attached
   * @throws IOException
   */
  public static GetReportsResponse parseResponse(InputStream in) throws IOException {
    JsonParser jp = null;
    GetReportsResponse res = null;

    try {
      JsonFactory fac = new JsonFactory();
      // The response is created before parsing so that reports and error fields can be filled as
      // they are encountered.
      res = new GetReportsResponse();
      
      try {
        jp = fac.createJsonParser(in);
        // Reads the top-level START_OBJECT, so each pass of the loop below starts at a field name.
        jp.nextToken();
      } catch (JsonParseException e1) {
        Log.e(TAG, e1.getMessage());
        throw e1;
      } catch (IOException e1) {
        Log.e(TAG, e1.getMessage());
        throw e1;
      }
      // The labelled loop ends at the top-level END_OBJECT. Each pass reads one field name, moves
      // to its value and dispatches on the name.
      outerWhile: while (true) {
        try {
          if (jp.nextToken() == JsonToken.END_OBJECT) {
        	  break outerWhile;
          }
          String fieldname = jp.getCurrentName();
          jp.nextToken(); // move to value, or [ or { (start of object or
          // array)
          if (fieldname.toUpperCase().equals(REPORTS.toUpperCase())) {


            // Inside the Reports array, each START_OBJECT token starts a new Report, and END_ARRAY
            // ends the list.
            while (true) {
              if (jp.nextToken() == JsonToken.END_ARRAY) {
            	  break;
              }
              Report report = new Report();
              while (true) {
                if (jp.nextToken() == JsonToken.END_OBJECT) {
                	break;
                }
                String sub_fieldname = jp.getCurrentName();
                jp.nextToken(); // move to value.
                // Both names are compared in upper case, so "id", "ID" and "Id" all match the Id
                // key.
                if (ID.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                  report.setId(jp.getIntValue());
                }
                else if (CONTENT.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                	report.setContent(jp.getText());
                }
                else if (TYPE.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                  report.setType(jp.getText());
                }
                else if (LIABILITY.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                	report.setLiability( jp.getFloatValue());
                }
                else if (AMOUNT_RATINGS.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                	report.setRating(jp.getIntValue());
                }
                else if (CREATOR.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                  report.setCreator(jp.getBooleanValue());
                }
                else if (CREATION_TIME.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                  // The creation time arrives as text and Report parses it. An unparsable value
                  // leaves the time null on this new report.
                  report.setCreationTime(jp.getText());
                }
                else if (REFERENCES.toUpperCase().equals(sub_fieldname.toUpperCase())) {
                  // References is an array of objects with Type and Data fields. Each parsed
                  // Reference is appended to the report's own list, which the no-argument
                  // constructor created empty.
                  while (true) {
                    if (jp.nextToken() == JsonToken.END_ARRAY) {
                      break;
                    }
                    Reference ref = new Reference();
                    while (true) {
                      if (jp.nextToken() == JsonToken.END_OBJECT)
                        break;
                      String sub_fieldname2 = jp.getCurrentName();
                      jp.nextToken(); // move to value, or [ or { (start of
                      // object or array)
                      if (TYPE.toUpperCase().equals(
                          sub_fieldname2.toUpperCase())) {
                        ref.setType(jp.getText());
                      } else if (DATA.toUpperCase().equals(
                          sub_fieldname2.toUpperCase())) {
                        // Data is kept as raw text; Report decodes it later according to the
                        // reference type.
                        ref.setData(jp.getText());
                      }
                    }
                    report.getReferencesList().add(ref);
                  }
                }
              }
              // A report is appended once its closing brace is reached, so the list keeps the
              // server's order.
              res.getReportList().add(report);
            }
            
          }

          else if (CODE.toUpperCase().equals(fieldname.toUpperCase())) {
            res.setErrorCode(jp.getIntValue());
          } else if (ERROR.toUpperCase().equals(fieldname.toUpperCase())) {
            res.setErrorMessage(jp.getText());
          } else if (PERMITS.toUpperCase().equals(fieldname.toUpperCase())) {
            // Permits updates the profile singleton directly instead of being stored on the
            // response.
            ProfileManager mgr = ProfileManager.getInstance();
            int permits = jp.getIntValue();
            mgr.setMobileCommunityPermits(permits);
          }
        } catch (JsonParseException e1) {
          Log.e(TAG, e1.getMessage());
          throw e1;
        } catch (IOException e1) {
          Log.e(TAG, e1.getMessage());
          throw e1;
        }
      }

    } finally {
      // Closing in finally releases the parser even when an exception propagates. A failure while
      // closing is only printed.
      if (jp != null) {

        try {
          jp.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

      }

    }
    return res;
  }
}
