/*
 * Lets the user enter a start and a destination stop, with autocomplete from a word list loaded
 * from the database for the id stored under ACTIVE_KVP, and opens a PsaOverviewFragment for the
 * pair. Settings come from the first PSA entry of KvpConfig2. Its behaviour bits decide which
 * inputs validateInput accepts and whether it fires a server request. Pressing Enter or Search in
 * a field runs onKey, which clears searchDone, validates the text, falls back to completePrefix on
 * rejection, and then moves focus or opens the next screen. Typed text is kept in fields so
 * onResume can put it back, and lastParams carries the search parameters from sendSearchRequest to
 * onDataAvailable.
 */
package de.norlalin.htd.android.lib.psa;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.hsm.JourneyLabelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class PsaParamsFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnKeyListener, DataListener {

    /**
     * Taken from KvpConfig2 in onCreate. Its behaviour bits, word list key and hints are read in
     * onActivityCreated and onResume, so it must be set before either runs.
     */
    private PsaEntry searchSettings = null;
    /**
     * the start and destination autocomplete controls
     */
    private AutoCompleteTextView startEdit = null;
    private AutoCompleteTextView destinationEdit = null;
    /**
     * the search button
     */
    private Button searchButton = null;
    /**
     * Last text of each field, written on Enter or a search press and put back into the fields by
     * onResume.
     */
    private String startText = "";
    private String destinationText = "";
    /**
     * the option flags of the search settings
     */
    private int settingsFlags = 0;
    /**
     * the current origin selection (Org. of stops list)
     */
    private String originKey = "";
    /**
     * Filled by setSuggestions in onActivityCreated, before onResume builds the adapters from it;
     * while empty, nothing matches or completes.
     */
    private String[] suggestions = new String[0];
    private boolean allowUnknown = false;
    /**
     * Cleared by onKey just before each validateInput call.
     */
    private boolean searchDone = false;
    /**
     * Set by validateInput when the text equals a word list entry ignoring case, and read by the
     * request choice in the same call.
     */
    private boolean matchedSuggestion = false;
    private boolean allowNumeric = false;
    private boolean allowEmpty = false;
    private boolean allowSuggestions = false;
    private boolean forceSearch = false;
    private boolean arrivalOnly = false;
    /**
     * Is -1 when no ACTIVE_KVP preference exists; it picks the word list and is sent as orgId.
     */
    private int activeKvpId = 0;
    /**
     * Set just before a request starts and reported by onDataAvailable, which then replaces it
     * with empty parameters.
     */
    private SearchParams lastParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchSettings = KvpConfig2.getInstance(getActivity()).getPsa(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.screen_psa_params, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug(getTAG(), "onActivityCreated()");
        activeKvpId = GlobalSettings.getPrefs()
                .getInt("ACTIVE_KVP", -1);
        originKey = searchSettings.getWordlistKey();
        settingsFlags = searchSettings.getBehaviour();
        // Each bit of the behaviour value switches one rule: for example 0x05 sets
        // allowSuggestions and allowEmpty and leaves the other four false.
        allowSuggestions = (settingsFlags & 0x01) == 0x01;
        allowUnknown = (settingsFlags & 0x02) == 0x02;
        allowEmpty = (settingsFlags & 0x04) == 0x04;
        allowNumeric = (settingsFlags & 0x08) == 0x08;
        forceSearch = (settingsFlags & 0x10) == 0x10;
        arrivalOnly = (settingsFlags & 0x20) == 0x20;
        // The raw list must hold only Strings, since setSuggestions casts each element.
        List list = DbHandler.getInstance(getActivity()).getWortlist(
                activeKvpId, originKey);
        setSuggestions(list);
    }

    @Override
    public void onResume() {
        super.onResume();

        updateHeader(getString(R.string.menu_PSA));
        ArrayAdapter<String> aa = null;
        startEdit = (AutoCompleteTextView) findViewById(R.id.vba_start_edittext);
        // The layout's own hint stays when the configured hint is empty.
        if (StringUtils.isNotEmpty(searchSettings.getStartHint())) {
            startEdit.setHint(searchSettings.getStartHint());
        }
        // Each field gets its own adapter over the same suggestions array.
        aa = new ArrayAdapter<String>(getActivity(), R.layout.psa_suggest_item,
                suggestions);
        startEdit.setAdapter(aa);
        // Only the two text fields get this key listener, so onKey sees Enter only from them.
        startEdit.setOnKeyListener(this);
        // Restores text kept from before the fragment was paused or left.
        startEdit.setText(startText);

        destinationEdit = (AutoCompleteTextView) findViewById(R.id.vba_destination_edittext);
        if (StringUtils.isNotEmpty(searchSettings.getDestinationHint())) {
            destinationEdit.setHint(searchSettings.getDestinationHint());
        }
        aa = new ArrayAdapter<String>(getActivity(), R.layout.psa_suggest_item,
                suggestions);
        destinationEdit.setAdapter(aa);
        destinationEdit.setOnKeyListener(this);
        destinationEdit.setText(destinationText);
        searchButton = (Button) findViewById(R.id.vba_suche_button);
        searchButton.setOnClickListener(this);
        searchButton.setOnFocusChangeListener(this);
    }

    @Override
    public BaseFragment reset() {
        // Resets the shared route search state and hands back this fragment so it can be reused.
        RouteSearchState.reset();
        return this;
    }

    public void onClick(View view) {
        BaseFragment next = null;
        if (view == searchButton) {
            // Old routes are cleared before the next screen searches again, and both texts are
            // saved so they come back on return.
            RouteSearchState.clearRoutes();
            startText = startEdit.getText().toString();
            destinationText = destinationEdit.getText().toString();
            next = new PsaOverviewFragment(startText, destinationText,
                    searchSettings);

        }
        // For any other view, next is still null when it is passed on.
        switch2Next(next);

    }

    public void onFocusChange(View view, boolean hasfocus) {
        AppLog.info(getTAG(), "onFocusChange: " + view.getId() + " / "
                + hasfocus);
        // Focus on the start field is passed on only when gained, focus on the destination field
        // on both gain and loss; onClick builds a screen only for the search button, so neither
        // case builds one.
        if (view == startEdit) {
            if (hasfocus) {
                onClick(startEdit);
            }
        } else {
            if (view == destinationEdit) {
                onClick(destinationEdit);
            }
        }
    }

    /**
     * Returns 8000 for empty input that is not allowed, 8001 for an unknown name that is not
     * allowed, and 0 otherwise, including a rejected number. After a run that gets past these
     * checks, searchDone stays true until the next Enter or search press clears it, so calls in
     * between return 0 without checking or sending anything.
     */
    private int validateInput(String suggestion) {
        if (!searchDone) {
            // Reset on each run so a match from an earlier text does not carry over.
            matchedSuggestion = false;
            // suche Vorschlag, wenn im Text-Eingabefeld Vorschlagwort steht
            for (int i = 0; i < suggestions.length; i++) {
                // A case-insensitive match swaps in the list's own spelling, so markt becomes
                // Markt if the list holds Markt. This spelling goes only into the request, not
                // back into the field.
                if (0 == suggestion.compareToIgnoreCase(suggestions[i])) {
                    matchedSuggestion = true;
                    suggestion = suggestions[i];
                    break;
                }
            }
            // Checked after the swap, so a list entry made of digits counts as numeric.
            boolean isNumeric = GlobalSettings.isNumeric(suggestion);
            // empty input is not allowed
            if (0 == suggestion.length() && !allowEmpty) {
                return 8000;
            }
            if (isNumeric) {
                if (!allowNumeric) {
                    return 0;
                }
                // Drops leading zeros, so 007 becomes 7; a value outside int range would make
                // parseInt throw NumberFormatException.
                suggestion = Integer.toString(Integer.parseInt(suggestion));
            } else if (!allowUnknown && !matchedSuggestion) {
                // unknown name
                return 8001;
            }
            // Arrival-only settings send an arrival request for every accepted name. Otherwise a
            // departure request goes out for an unlisted name when suggestions are allowed, or
            // always when forceSearch is set. Example: behaviour 0x03 with an unlisted Markt
            // passes the unknown check and calls sendSearchRequest(false, Markt).
            if (arrivalOnly && !isNumeric) {
                sendSearchRequest(true, suggestion);
            } else if ((allowSuggestions && !matchedSuggestion)
                    || forceSearch) {
                sendSearchRequest(false, suggestion);
            }
            // Set even when no request was sent, so repeated calls before the next key press do
            // nothing.
            searchDone = true;
            return 0;
        }
        return 0;
    }

    private void sendSearchRequest(boolean arrival, String suggestion) {
        SearchParamsBuilder siBuilder = new SearchParamsBuilder();
        // Elements are appended in a fixed order: request type, orgPv, orgId and ortVon, followed
        // by datum, zeit and isArrival only when arrival is false.
        StringBuffer sb = new StringBuffer();
        // add locations
        if (arrival) {
            sb.append(GlobalSettings.buildElement(
                    "rqp", "ort",
                    null, null));
        } else {
            sb.append(GlobalSettings.buildElement(
                    "rqp", "vba",
                    null, null));
        }
        // orgPv is the quantity of item (0, 0) of the KVP config, written as decimal text.
        String pvid = Integer.toString(KvpConfig2.getInstance(getActivity())
                .getItem(0, 0).quantity);
        String orgId = Integer.toString(activeKvpId);
        sb.append(GlobalSettings.buildElement("orgPv", pvid,
                null, null));
        sb.append(GlobalSettings.buildElement("orgId", orgId,
                null, null));
        sb.append(GlobalSettings.buildElement("ortVon",
                suggestion, null, null));
        // add date, time and arrival flag for the stop request
        if (!arrival) {
            String date = "";
            String time = "";
            Calendar cal = Calendar.getInstance();
            String timestamp = DateUtil.formatPaddedDate(cal);
            timestamp += DateUtil.formatPaddedTime(cal);
            // The padded date and time are joined and split again: the first ten characters become
            // the date and the next five the time. This relies on the padded date being exactly
            // ten characters long and the time at least five.
            int datindex = 10;
            date = timestamp.substring(0, datindex);
            time = timestamp.substring(datindex, datindex + 5);
            sb.append(GlobalSettings.buildElement("datum",
                    date, null, null));
            sb.append(GlobalSettings.buildElement("zeit",
                    time, null, null));
            sb.append(GlobalSettings.buildElement(
                    "isArrival", "true", null, null));
        }
        DownloadTask dt = new DownloadTask(this,
                "generic.AuskunftProzess");

        // Built before execute so the parameters are in place when onDataAvailable reports the
        // result.
        lastParams = siBuilder.withSearchTerm(
                new JourneyLabelBuilder().setFromName(suggestion).build()
                        .describeJourney()).build();

        // onDataAvailable matches its action against the same name given to the DownloadTask
        // constructor.
        dt.execute(
                new String[] { sb.toString(), "inf", null });

    }

    public void onDataAvailable(String action) {
        // Other actions are ignored. The error message from ProcessDataHandler is sent with
        // lastParams, which is then replaced by empty parameters so a later callback does not
        // report the same search twice.
        if (0 == action.compareTo("generic.AuskunftProzess")) {
            AppLog.error(getTAG(), "onDataInFromToZone");
            AnalyticsEvents.sendSearchEvent(action,
                    ProcessDataHandler.consumeErrorMessage(), lastParams);
            lastParams = new SearchParamsBuilder().build();
        }
    }

    @Override
    public String getTAG() {
        return "PSAParams";
    }

    private void setSuggestions(List list) {
        // Sized to the list, so an empty list gives an empty array; a non-String element makes the
        // cast throw ClassCastException.
        suggestions = new String[list.size()];
        int i = 0;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            suggestions[i] = (String) it.next();

            i++;
        }
    }

    public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
        // Only the key-up of Enter or Search counts, so each press is handled once; any other key
        // returns false and gets normal handling.
        if ((KeyEvent.KEYCODE_ENTER == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode)
                && KeyEvent.ACTION_UP == arg2.getAction()) {
            // Cleared first so validateInput checks the new text instead of returning early.
            searchDone = false;
            if (arg0.getId() == startEdit.getId()) {
                String far = startEdit.getText().toString();
                // Drops a trailing line break that the Enter key put in.
                if (far.endsWith("\n")) {
                    far = far.substring(0, far.length() - 1);
                }
                int result = validateInput(far);
                // A rejected empty or unknown text is replaced by the best match from
                // completePrefix, or by an empty string when nothing matches.
                if (8001 == result
                        || 8000 == result) {
                    far = completePrefix(far);
                }
                startEdit.setText(far);
                startText = far;
                // Returning true consumes the key so the field does not handle Enter itself.
                destinationEdit.requestFocus();
                return true;
            } else if (arg0.getId() == destinationEdit.getId()) {
                String far = destinationEdit.getText().toString();
                if (far.endsWith("\n")) {
                    far = far.substring(0, far.length() - 1);
                }
                int result;
                result = validateInput(far);
                if (8001 == result
                        || 8000 == result) {
                    far = completePrefix(far);
                }
                destinationEdit.setText(far);
                destinationText = far;
                // The start text is read fresh from its field, since it may have changed without
                // Enter.
                startText = startEdit.getText().toString();
                // With no start text yet, focus goes back to the start field instead of searching.
                if (startText.length() > 0) {
                    RouteSearchState.clearRoutes();
                    BaseFragment next = new PsaOverviewFragment(startText,
                            destinationText, searchSettings);
                    switch2Next(next);
                } else {
                    startEdit.requestFocus();
                }
                return true;
            }

        }
        return false;

    }

    /**
     * Drops characters from the end until what is left matches the start of some suggestion,
     * ignoring case, and returns that whole suggestion. Example with suggestions Hauptbahnhof and
     * Markt: Hauptx fails at length 6 and is cut to Haupt. Haupt matches the first five letters of
     * Hauptbahnhof, so Hauptbahnhof is returned. Empty input, or no match at any length, gives an
     * empty string.
     */
    private String completePrefix(String suggestion) {
        boolean found = false;
        // shorten the input until it is a prefix of a suggestion and take
        // that suggestion
        String result = suggestion;
        while (!found && result.length() > 0) {
            int len = result.length();
            String next = result;
            for (int i = 0; i < suggestions.length; i++) {
                String str = suggestions[i];
                // A suggestion shorter than the text is compared whole, so it can only match when
                // both lengths are equal.
                int cmp = str.substring(0, len < str.length() ? len : str.length())
                        .compareToIgnoreCase(result);
                if (0 == cmp) {
                    found = true;
                    next = str;
                    break;
                }
            }
            if (!found) {
                next = result.substring(0, len - 1);
            }
            // Each failed pass shortens the text by one character, so the loop ends after at most
            // as many passes as the text has characters.
            result = next;
        }
        return result;
    }
}
