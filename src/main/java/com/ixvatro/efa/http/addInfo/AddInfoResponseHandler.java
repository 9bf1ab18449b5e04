/*
 * Turns an additional-information XML response into Note objects, appending each one to a list the
 * caller owns. startElement appends the element's local name to xPath, creates a fresh Note, Line,
 * Odv, Link or Validity at certain paths, and clears innerText. characters collects the element
 * text. endElement matches the full xPath to decide where that text goes, then removes the last
 * segment. Child elements close before their parent, so each child fills the current object and
 * the parent's close attaches it to the enclosing note. Once abort() clears the active flag, every
 * callback does nothing.
 */
package com.ixvatro.efa.http.addInfo;

import com.ixvatro.common.http.LiveUpdateListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Link;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.http.EfaResponseHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Holds no notes of its own: every accepted note goes into the list given to the constructor, in
 * document order.
 */
public class AddInfoResponseHandler extends EfaResponseHandler {
	/**
	 * Handles the AddInfoResponse-parsing
	 */

	// flag to indicate activity
	private boolean active = true;
	/**
	 * When set, each accepted note is also pushed out as soon as its element closes, before
	 * parsing ends.
	 */
	private LiveUpdateListener liveListener = null;
	// the container to store the parsed data
	private ArrayList<Note> results = null;
	// the node we are currently in
	private String xPath = "";
	// temporary storage object for the different xml-nodes
	private Note currentNote;
	private Line currentLine;
	private Odv currentStop;
	private Link currentNoteLink;
	private Note.Validity currentValidity;
	/**
	 * Shared by the created and validity blocks, and never reset, so a time element with no
	 * earlier date in its block reuses the last date read anywhere.
	 */
	private String currentDateString;
	private String currentTimeString;
	// buffer variables for holding the string-parts of complicated nodes
	private String innerText;
	private String sessionID;
	private String requestID;
	private String serverID;
	/**
	 * Set when a pa/n element closes; the pa/v branch compares it, so within each pa the n element
	 * has to close before v.
	 */
	private Object currentParameterName;

	public AddInfoResponseHandler(ArrayList<Note> results) {
		// initialize the storage for the parsed notes
		this.results = results;
	}

	/**
	 * Only clears the flag; notes already added to the results stay there.
	 */
	public void abort() {
		// set active to false
		active = false;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (active) {
			// add characters to the buffer
			super.characters(ch, start, length);
			// The parser may split one text node across several calls, so the pieces are appended.
			// startElement resets the buffer, so a parent element keeps only the text that follows
			// its last child.
			innerText += new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() throws SAXException {
		if (active) {
			super.endDocument();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// end-handling for the parsed xml-data

		if (active) {
			// close the node
			super.endElement(uri, localName, name);

			// check, which node was closed
			if (xPath.equals("/efa/now")) {
				try {
					// Turns the ISO separator into a space to fit the pattern, e.g. "...-dd" + "T"
					// + "HH:mm:ss" becomes "...-dd HH:mm:ss", read in the device's default time
					// zone. A positive difference means the device clock is ahead; on unparseable
					// text 0 is stored instead.
					String parse =  innerText.replace("T", " ");
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date serverTime = format.parse(parse);
					long diff = System.currentTimeMillis() - serverTime.getTime();


					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", diff);
				} catch (ParseException e) {
					GlobalDataManager.getInstance().saveGlobalValue("ServerTimeDifference", 0);
					e.printStackTrace();
				}

			} else if (xPath.equals("/efa/pas/pa/n")) {
				currentParameterName = innerText;
			} else if (xPath.equals("/efa/pas/pa/v")) {
				if (currentParameterName.equals("sessionID")) {
					sessionID = innerText;
					MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST SessionID=" + innerText);
				}
				else if (currentParameterName.equals("requestID")) requestID = innerText;
				else if (currentParameterName.equals("serverID")) {
					serverID = innerText;
					MDVLogger.d("ADDINFO_REQUEST", "ADDINFO_REQUEST ServerID=" + innerText);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no")) {
				// add the current note to the results
				if (currentNote.getHeader().length() > 0
						|| currentNote.getText().length() > 0) {
					// Notes with both an empty header and empty text are dropped. Clearing
					// currentNote afterwards means later note-level paths outside a new no element
					// have no note to write to.
					results.add(currentNote);

                    // call liveupdate of notes
                    if (liveListener!=null) {
                        try {
                            liveListener.onContentUpdate(null, currentNote);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        currentNote = null;
                    }

                    currentNote = null;
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li")) {
				// add the current line to the currentNote-Object
                String motType = currentLine.getName();

                // If the line has no name, the localized MOT name is used when it exists, e.g. MOT
                // type 5 looks up the key "Mot_5"; otherwise the name stays empty.
                if (motType == null
                        || motType.length() == 0) {
                    // fall back to the localized name of the MOT
                    if(I18n.has("Mot_" + currentLine.getMotType())) {
                        motType = I18n.get("Mot_" + currentLine.getMotType());
                        currentLine.setName(motType);
                    }
                }

				// Runs at the close of li, so dv, n, nu, co, ty, des and net have already filled
				// the line.
				currentNote.addConcernedLine(currentLine);
			} else if (xPath.equals("/efa/addInfo/ns/no/stops/s")) {
				currentNote.addConcernedStop(currentStop);
			} else if (xPath.equals("/efa/addInfo/ns/no/he")) {
				// Unescapes entities that reach this point as literal text. The header only gets
				// this replacement; the tx branch also strips CDATA markers and trims.
				innerText = innerText.replaceAll("&lt;", "<");
				innerText = innerText.replaceAll("&gt;", ">");

				currentNote.setHeader(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/id")) {
				currentNote.setId(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/tx")) {

				innerText = innerText.replaceAll("&lt;", "<");
				innerText = innerText.replaceAll("&gt;", ">");
				innerText = innerText.replaceAll("<!\\[CDATA\\[", "");
				innerText = innerText.replaceAll("\\]\\]>", "");

				currentNote.setText(innerText.trim());
			} else if (xPath.equals("/efa/addInfo/ns/no/sj")) {
				currentNote.setSubject(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/hr")) {
				// Appends to the existing link, so several hr elements in one note are joined into
				// a single string.
				currentNote
						.setReferenceLink(currentNote.getReferenceLink()
								+ innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/apc")) {
				currentNote.setAppearance(innerText);

			} else if (xPath.equals("/efa/addInfo/ns/no/pri")) {
				currentNote.setPriority(innerText);

			} else if (xPath.equals("/efa/addInfo/ns/no/sid")) {
				// The system id is used as an I18n key, and the localized text is stored as the
				// provider.
				String systemName = I18n.get(innerText);

				currentNote.setProvider(systemName);

			} else if (xPath.equals("/efa/addInfo/ns/no/uniAttr1")) {
				// Accepts only "key:value" with exactly one separator, e.g. "color:red" stores
				// color=red; "a:b:c" gives three parts and "a:" gives one part, so both are
				// ignored.
				if (innerText.indexOf(":") != -1 && innerText.split(":").length == 2) {
					currentNote.getGenericAttributes().put(innerText.split(":")[0], innerText.split(":")[1]);

				}

			} else if (xPath.equals("/efa/addInfo/ns/no/ty")) {

				currentNote.setType(innerText);

			} else if (xPath.equals("/efa/addInfo/ns/no/sty")) {

				currentNote.setSubType(innerText);

			} else if (xPath.equals("/efa/addInfo/ns/no/ity")) {
				// this attribute is different from sty
				currentNote.getGenericAttributes().put("infrastructureType", innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/used")) {
				// this attribute is different from sty + ity
				currentNote.getGenericAttributes().put("used", innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/specialTrafficLocation")) {
				// Keeps the text before the first ':' and then before the first '_', e.g.
				// "Main_St:12" gives the name "Main". A later symbol/c element replaces this
				// location.
				String[] array = innerText.split(":");
				Odv odv = new Odv();
				odv.setName(array[0].split("_")[0]);
				currentNote.setLocation(odv);
			} else if (xPath.equals("/efa/addInfo/ns/no/stops/s/id")) {
				currentStop.setID(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/stops/s/n")) {

				// Collapses a repeated pair such as "Town, Town" to "Town"; "Town, Station" is
				// kept whole.
				String[] names = innerText.split(",");
				if(names.length > 1 && names[0].trim().equals(names[1].trim())) {
					currentStop.setName(names[0]);
				} else {
					currentStop.setName(innerText);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/dv")) {
				currentLine.setFromEfaID(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/n")) {
				currentLine.setName(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/nu")) {
				// nu sets the name only if n has not set it yet, but an n element closing after nu
				// replaces it.
				if (currentLine.getName() == null)
					currentLine.setName(innerText);
				currentLine.setNumber(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/co")) {
				// use the code as MOT-type unless it was already specified by /efa/.../ty
				// and AppConfig is set to not override the setting
				if (currentLine.getMotType() == Integer.MAX_VALUE
						|| !AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT
						|| AppConfig.getInstance().AddInfoRequest_ForceUsingCodeAsMOT
						|| currentLine.getMotType() == -1) {
                    // Integer.MAX_VALUE and -1 count as no MOT type set, which lets the code win.
                    // Non-numeric text throws NumberFormatException, which leaves the handler.
                    int motType = Integer.parseInt(innerText);
                    currentLine.setMotType(motType);
				}
            }
			else if (xPath.equals("/efa/addInfo/ns/no/lns/li/ty"))
			{
				// use the type as MOT-type if AppConfig forces it or no MOT-type is set yet
				if (AppConfig.getInstance().TripRequest_ForceUsingTypeAsMOT
						|| currentLine.getMotType() == Integer.MAX_VALUE) {
                    // With TripRequest_ForceUsingTypeAsMOT set, ty replaces a type taken from co
                    // unless AddInfoRequest_ForceUsingCodeAsMOT makes a later co win again.
                    int motType = Integer.parseInt(innerText);
                    currentLine.setMotType(motType);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/des")) {
				currentLine.setDirection(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lns/li/net")) {
				currentLine.setNet(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk")) {
				// finish processing a link
				if (currentNoteLink != null)
					currentNote.getLinks().add(currentNoteLink);
			} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/n")) {
				// currentNoteLink is created only when a note was open at the lk start, so these
				// checks skip links outside a note.
				if (currentNoteLink != null)
					currentNoteLink.setLabel(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/lis/lk/hr")) {
				if (currentNoteLink != null)
					currentNoteLink.setUrl(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/created/da")) {
				currentDateString = innerText;
			} else if (xPath.equals("/efa/addInfo/ns/no/created/t")) {
				currentTimeString = innerText;

				// The creation time is computed when the time element closes, so the date has to
				// come first.
				if (currentDateString != null) {
					long time = DateTimeHelper.getStamp(currentDateString,
							currentTimeString);
					currentNote.setCreationTime(time);
                }
			} else if (xPath.endsWith("/validity/from/da")) {
				currentDateString = innerText;
			} else if (xPath.endsWith("/validity/from/t")) {
				currentTimeString = innerText;

				if (currentDateString != null) {
					long time = DateTimeHelper.getStamp(currentDateString,
							currentTimeString);

					// set timestamp for note
					currentNote.setValidFrom(time);

					// endsWith matches both no/validity and no/validities/validity. The time goes
					// to the note's single range and to the Validity being built.
					currentValidity.validFrom = time;
				}
			} else if (xPath.endsWith("/validity/until/da")) {
				currentDateString = innerText;
			} else if (xPath.endsWith("/validity/until/t")) {
				currentTimeString = innerText;

				if (currentDateString != null) {
					long time = DateTimeHelper.getStamp(currentDateString,
							currentTimeString);

					// set timestamp for note
					currentNote.setValidUntil(time);

					currentValidity.validUntil = time;

					// A Validity is attached only here, so a validity without an until date and
					// time is never added to the note.
					currentNote.addValidity(currentValidity);
				}
			} else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/ty")) {
				currentNote.setMapSymbolType(innerText);
			} else if (xPath.equals("/efa/addInfo/ns/no/itIncident/roads/symbol/c")) {
				String[] arrayOfCoords = innerText.split(",");
				if (arrayOfCoords.length == 2) {

					Odv location = new Odv();
					// Expects exactly "x,y", e.g. "8.5,47.3" gives X 8.5 and Y 47.3; any other
					// number of parts is ignored. Non-numeric parts throw NumberFormatException.
					location.setCoordX(Float.parseFloat(arrayOfCoords[0]));
					location.setCoordY(Float.parseFloat(arrayOfCoords[1]));

					currentNote.setLocation(location);
				}
			}

			// remove the endTag from the xPath
			StringBuilder sb = new StringBuilder(xPath);
			// Runs after matching, so the branches above see the full path of the closing element,
			// e.g. "/efa/now" becomes "/efa".
			sb.delete(xPath.lastIndexOf("/"), xPath.length());
			xPath = sb.toString();
		}
	}

	public LiveUpdateListener getLiveListener() {
		return liveListener;
	}

	/**
	 * Lets the caller check, after parsing, that the handler was not aborted before it uses the
	 * results.
	 */
	public boolean isActive() {
		return active;
	}

	public void setLiveListener(LiveUpdateListener liveListener) {
		this.liveListener = liveListener;
	}

	/**
	 * Resets innerText after creating objects, so each element's text starts empty.
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// start-handling for the parsed xml-data

		if (active) {
			// open the node
			super.startElement(uri, localName, name, attributes);

			// extend the xPath by localName
			xPath += "/" + localName;

			// initialize temporary storage objects on special nodes
			if (xPath.equals("/efa/addInfo/ns/no"))
				currentNote = new Note();
			else if (xPath.equals("/efa/addInfo/ns/no/lns/li"))
				currentLine = new Line();
			else if (xPath.equals("/efa/addInfo/ns/no/stops/s"))
				currentStop = new Odv();
			else if (xPath.equals("/efa/addInfo/ns/no/lis/lk")
					&& currentNote != null) {
				currentNoteLink = new Link();
			} else if (xPath.equals("/efa/addInfo/ns/no/validities/validity")) {
				// Both validity paths start a new Validity, which is filled by the from and until
				// branches in endElement.
				currentValidity = new Note.Validity();
			} else if (xPath.equals("/efa/addInfo/ns/no/validity")) {
				currentValidity = new Note.Validity();
			}

			// clear the buffer for character-data
			innerText = "";
		}
	}
}
