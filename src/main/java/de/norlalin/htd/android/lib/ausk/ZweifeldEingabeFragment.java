/*
 * Drives a two-field place entry screen whose chosen or resolved place is stored in
 * RouteSearchState as the start (settings mode 1) or the destination (any other mode). Typing is
 * debounced through a main-thread Handler into startSearch, whose ResolvePointTask gets this
 * fragment as its callback; onLoaded refills the list from the vector it receives. An explicit
 * submit (Enter or Search key, the Weiter button, or the menu item) goes through sendRequest to a
 * DownloadTask, and onDataAvailable then either advances with switchToNext or lists the matches.
 * The fields searchType, currentSelection and results are shared across these paths. onCreate must
 * load the settings before any view or callback reads them.
 */
package de.norlalin.htd.android.lib.ausk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.callback.ProgressListener;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.system.UpdateListener;
import de.norlalin.htd.android.lib.task.ResolvePointTask;
import de.norlalin.htd.android.lib.task.VectorCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NumberUtil;
import de.norlalin.htd.android.lib.util.ObjectUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Subclasses supply the settings through getSettings and the following screen through
 * createNextFragment.
 */
public abstract class ZweifeldEingabeFragment extends BaseFragment implements TextWatcher, View.OnClickListener,
        View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ProgressListener, DataListener, VectorCallback {

    private static final String LOG_TAG = ZweifeldEingabeFragment.class.getSimpleName();

    /**
     * Static, so every instance shares the delay in milliseconds; onStart overwrites it from the
     * preferences each time a fragment starts.
     */
    private static int autocompleteWaitTime = 1000;

    private EditText ortEditText = null;
    private EditText hstEditText = null;
    private ListView listView = null;
    private Button weiterButton = null;

    private View progressView;
    private View errorMessageView;

    private ImageButton typeButton;

    private SingleFieldLocationAdapter pointAdapter = null;
    private DualFieldLocationAdapter searchAdapter = null;
    /**
     * Holds the rows currently behind the list; replaceResults swaps in a new Vector instead of
     * reusing this one.
     */
    private List results = new Vector();

    /**
     * Starts as the settings' result limit and changes with the type button and with the
     * empty-selection case in onResume; buildCurrentQuery leaves the query's type untouched while
     * this is 6.
     */
    private int searchType = 6;
    private LocationResolution settings;
    private Place2 currentSelection = null;
    private SearchParams analyticsParams;
    /**
     * While set, a list tap sends the selection as a request instead of advancing; onItemClick
     * clears it after one such use.
     */
    private boolean skipNextAutocomplete = false;
    /**
     * Bound to the main looper, so the posted search runs on the UI thread where the EditTexts may
     * be read.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * One shared instance, so that removeCallbacks in cancelPendingSearch can find and drop the
     * pending post.
     */
    private Runnable delayedSearch = new DelayedSearchRunnable(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later method dereferences settings without a null check, so it must be set here
        // before the view or any callback uses it.
        this.settings = (LocationResolution) ObjectUtil.checkNotNull(getSettings());
        this.skipNextAutocomplete = this.settings.isVerified();
        this.searchType = this.settings.getResultLimit();
        this.results = this.settings.getResults();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.zweifeld_eingabe, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.ortEditText = (EditText) view.findViewById(R.id.inputOrt);
        this.hstEditText = (EditText) view.findViewById(R.id.inputHst);
        this.typeButton = (ImageButton) view.findViewById(R.id.btnTypSelection);
        // The type button is only shown while the settings' filter is active.
        this.typeButton.setVisibility(this.settings.isFilterActive() ? View.VISIBLE : View.GONE);
        this.typeButton.setOnClickListener(this);

        View btnLocalize = view.findViewById(R.id.btnLocalize);
        // The localize button is shown only when isIncludeClosed is true.
        btnLocalize.setVisibility(!this.settings.isIncludeClosed() ? View.GONE : View.VISIBLE);
        btnLocalize.setOnClickListener(this);

        // These lookups use the fragment's own findViewById rather than the inflated view passed
        // in.
        this.weiterButton = (Button) this.findViewById(R.id.btn_OA_Weiter);
        this.weiterButton.setOnClickListener(this);

        this.listView = (ListView) this.findViewById(R.id.point_listview);

        progressView = findViewById(R.id.point_list_progress);
        errorMessageView = findViewById(R.id.point_list_error_message);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here rather than in onCreate so the flag is set once the hosting activity exists.
        RouteSearchState.setConfigFlag(this.settings.isExact());
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = GlobalSettings.getPrefs();

        // The active id defaults to 0; it is padded to five places to form the key of the default
        // place read below.
        int activeKVP = prefs.getInt("ACTIVE_KVP", 0);

        // SharedPreferences.getInt throws ClassCastException when the key holds a non-int value,
        // so any failure falls back to 1000 ms.
        try {
            autocompleteWaitTime = prefs.getInt("AUTOCOMPLETE_WAIT_TIME", 1000);
        } catch (Exception e) {
            autocompleteWaitTime = 1000;
        }

        this.currentSelection = this.getEmptyQuery(this.settings.getMode());
        // The stored default place is applied only when the query taken from RouteSearchState has
        // an empty place; an existing place is kept.
        if (this.currentSelection.getOrt().length() == 0) {
            this.currentSelection.setOrt(
                    prefs.getString(NumberUtil.padNumber(activeKVP, 5) + "_DEFAULT_LOC", "")
            );
        }

        // Writes the possibly completed query back as start or destination before onResume reads
        // it again.
        saveSelection(this.currentSelection);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.currentSelection = this.getEmptyQuery(this.settings.getMode());

        // A null query counts as empty, so both branches below replace it with a new Place2.
        boolean empty = this.currentSelection == null || this.currentSelection.isEmpty();

        // Example: fuzzy settings without an active filter give a type-6 selection and keep
        // searchType; any other empty case gets type 4 and forces searchType to 4 as well.
        if (this.settings.isFuzzy() && !this.settings.isFilterActive() && empty) {
            this.currentSelection = new Place2();
            this.currentSelection.setType(6);
        } else if (empty) {
            this.currentSelection = new Place2();
            this.currentSelection.setType(4);
            this.searchType = 4;
        }

        // In exact mode only one field remains: the stop field is hidden and the place field shows
        // the full address and searches via the IME action.
        if (this.settings.isExact()) {
            this.hstEditText.setVisibility(View.GONE);
            this.setOrtText(this.currentSelection.getFullAddress());
            this.ortEditText.setHint(this.settings.getPlace());
            this.ortEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            this.ortEditText.setOnKeyListener(this);
            this.ortEditText.addTextChangedListener(this);
        } else {
            this.setOrtText(this.currentSelection.getOrt());
            this.ortEditText.setHint(this.settings.getPlace());
            this.ortEditText.setOnKeyListener(this);
            this.ortEditText.addTextChangedListener(this);

            // The hint comes from getHintFor for the selection's type, so it matches the icon set
            // on the type button below.
            this.hstEditText.setHint(this.getHintFor(this.currentSelection.getType()));
            this.setHstText(this.currentSelection.getStreet());
            this.hstEditText.setOnKeyListener(this);
            this.hstEditText.addTextChangedListener(this);
            this.hstEditText.setVisibility(View.VISIBLE);
        }

        this.typeButton.setImageResource(this.currentSelection.getIconRes());

        FragmentActivity ctx = this.getActivity();
        if (ctx != null) {

            // The database is queried only when no results are held yet; with an active filter the
            // type 6 is used instead of searchType, and place and street filters stay empty.
            if (this.results.size() == 0) {
                this.results = this.replaceResults(
                        DbHandler.getInstance(ctx).getPoints(
                                RouteSearchState.getPvId(),
                                "",
                                "",
                                this.settings.isFilterActive() ? 6 : this.searchType,
                                RouteSearchState.getQueryMode()));
            }

            this.showResults(this.results);
            this.updateHeader(this.settings.getSearchKey());
            this.registerForContextMenu(this.listView);

            // The activity is cast to LocationService, so any host of this fragment must implement
            // it; updates are stopped only when fine location permission is held.
            if (LocationReporter.hasPermission(this.getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                ((LocationService) ctx).stopLocationUpdates();
            }
        }
    }

    public abstract LocationResolution getSettings();

    @Override
    public void onStop() {
        super.onStop();
        // Lets the keypad visibility handler react when the screen leaves view; nothing happens if
        // none is set.
        UpdateListener listener = this.getKeypadVisibilityHandler();
        if (listener != null) {
            listener.onUpdate();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_ortsaufl, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first; only items it leaves unhandled are checked for
        // the Weiter entry.
        boolean result = super.onOptionsItemSelected(item);
        if (!result) {
            int id = item.getItemId();

            if (id == R.id.menu_item_Weiter) {
                this.submitForm();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        Toast t;
        String help;
        // The button steps to the next type from the current searchType. Traced: 1 gives 2; 2
        // gives 6 when fuzzy, else keeps the default 4; 4 gives 1; 6 gives 4. Non-fuzzy therefore
        // cycles 4, 1, 2, 4, and fuzzy cycles 4, 1, 2, 6, 4.
        if (v.getId() == R.id.btnTypSelection) {

            int messageId;
            int photoId = 4;

            switch (this.searchType) {
                case 1:
                    photoId = 2;
                    messageId = R.string.lbl_poi;
                    break;
                case 2:
                    if (this.settings.isFuzzy()) {
                        photoId = 6;
                    }
                    messageId = this.settings.isFuzzy() ? R.string.adr_hst_poi : R.string.lbl_haltestelle;
                    break;
                case 4:
                    messageId = R.string.lbl_adresse;
                    photoId = 1;
                    break;
                case 6:
                    messageId = R.string.lbl_haltestelle;
                    break;
                default:
                    messageId = 0;
                    break;
            }

            help = this.getString(R.string.lbl_input) + " " + this.getString(messageId);
            // The toast naming the chosen input kind only appears while the stop field has text.
            if (this.hstEditText.getText().toString().length() != 0) {
                t = Toast.makeText(getActivity(), help, Toast.LENGTH_SHORT);
                t.show();
            }

            this.currentSelection.setType(photoId);
            // Clearing the street keeps text of the old type from being reused as a query of the
            // new type.
            this.currentSelection.setStreet("");
            this.searchType = photoId;
            this.hstEditText.setHint(this.getHintFor(this.currentSelection.getType()));
            this.typeButton.setImageResource(this.currentSelection.getIconRes());

            saveSelection(this.currentSelection);

            // The list is reloaded from the database for the new type with empty place and street
            // filters.
            this.showResults(this.replaceResults(
                    DbHandler.getInstance(this.getActivity()).getPoints(
                            RouteSearchState.getPvId(),
                            "",
                            "",
                            this.searchType,
                            RouteSearchState.getQueryMode())));
        } else if (v.getId() == R.id.btnLocalize) {
            FragmentActivity ctx = this.getActivity();

            // The activity is again cast to LocationService; with no last known position the GPS
            // dialog is shown and nothing is stored.
            if (ctx != null && ((LocationService) ctx).isLocationEnabled()) {

                Location currentGpsLoc = ((LocationService) ctx).getLastLocation();

                if (currentGpsLoc == null) {
                    ErrorDialogs.showNoGpsDialog(this.getActivity());
                    return;
                }

                Place2 curAsQuery = new Place2(currentGpsLoc, RouteSearchState.getPvId());

                // Cacheable settings resolve the position through a request; otherwise it is
                // stored directly as start (mode 1) or destination and the next screen follows at
                // once.
                if (this.settings.isCacheable()) {
                    this.sendRequest(curAsQuery);
                } else {
                    if (this.settings.getMode() == 1) {
                        RouteSearchState.setFrom(curAsQuery);
                        this.switchToNext();
                    } else {
                        RouteSearchState.setTo(curAsQuery);
                        this.switchToNext();
                    }
                }
            } else if (!LocationReporter.hasPermission(this.getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
                ErrorDialogs.showNoLocationPermissionDialog(this.getActivity());
            } else {
                ErrorDialogs.showNoLocationDialog(this.getActivity());
            }
        } else if (v.getId() == R.id.btn_OA_Weiter) {
            this.submitForm();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {

        Place2 selection = null;

        // The dual-field adapter is checked before the single-field one, and the tapped row comes
        // from whichever is set.
        if (this.searchAdapter != null) {
            selection = this.searchAdapter.getLocation(position);
        } else if (this.pointAdapter != null) {
            selection = this.pointAdapter.getLocation(position);
        }

        if (selection != null) {
            selection.setPvNumber(RouteSearchState.getPvId());
        }

        // Mode 1 writes the start, any other mode the destination. When the stored place is
        // present and the skip flag is clear, the fields are filled and the screen advances only
        // if the street has non-whitespace text; a street of "  " shrinks to length 0 and stays.
        // Otherwise the fields are filled, the flag is cleared and the selection is sent as a
        // request.
        if (this.settings.getMode() == 1) {
            RouteSearchState.setFrom(selection);
            if (RouteSearchState.hasFrom() && !this.skipNextAutocomplete) {
                selection = this.applySelection(selection);
                if (selection.getStreet().replaceAll("\\s+", "").length() != 0) {
                    this.switchToNext();
                }
            } else {
                selection = this.applySelection(selection);
                this.skipNextAutocomplete = false;
                this.sendRequest(selection);
            }
        } else {
            RouteSearchState.setTo(selection);
            if (RouteSearchState.hasTo() && !this.skipNextAutocomplete) {
                selection = this.applySelection(selection);
                if (selection.getStreet().replaceAll("\\s+", "").length() != 0) {
                    this.switchToNext();
                }
            } else {
                selection = this.applySelection(selection);
                this.skipNextAutocomplete = false;
                this.sendRequest(selection);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView adapter, View v, int position, long id) {
        if (this.searchAdapter != null) {
            Place2 selectedItem = this.searchAdapter.getLocation(position);
            this.applySelection(selectedItem);
            // A long tap fills the fields from the row, then filters the held results against the
            // new field contents and shows the Weiter button.
            this.searchAdapter.updateItems(DualFieldLocationAdapter.filterByInputs(this.results, this.ortEditText, this.hstEditText));
        } else if (this.pointAdapter != null) {
            Place2 selectedItem = this.pointAdapter.getLocation(position);
            this.applySelection(selectedItem);
            // The single-field list is narrowed by the place field's text as a prefix.
            this.pointAdapter.updateItems(
                    SingleFieldLocationAdapter.filterByPrefix(this.results, this.ortEditText.getText().toString()));
        }
        this.weiterButton.setVisibility(View.VISIBLE);

        // Returning true marks the long click as consumed, so the framework does not also deliver
        // a normal item click.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // True only on the key-down of Enter or Search, so key-up events and other keys pass
        // through; the same value is returned to mark the key consumed.
        boolean result = (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_SEARCH);

        // From the stop field, a request needs a place; an empty place only raises a toast.
        if (result && v.getId() == R.id.inputHst) {
            Place2 myQ = this.buildCurrentQuery();

            if (myQ.getOrt().length() > 0) {
                this.sendRequest(myQ);
            } else {
                Toast t = Toast.makeText(this.getActivity(), this.getString(R.string.err_bitte_erst_ort),
                        Toast.LENGTH_SHORT);
                t.show();
            }
        }

        // In exact mode the place field's text is sent as the street with an empty place and the
        // current searchType.
        if (this.settings.isExact() && result && v.getId() == R.id.inputOrt) {
            Place2 q = new Place2();
            q.setOrt("");
            q.setStreet(this.ortEditText.getText().toString());
            q.setType(this.searchType);

            if (q.getStreet().length() > 0) {
                this.sendRequest(q);
            } else {
                Toast t = Toast.makeText(this.getActivity(), this.getString(R.string.err_feld_leer),
                        Toast.LENGTH_SHORT);
                t.show();
            }
        }

        return result;
    }

    @NonNull
    private Place2 buildCurrentQuery() {
        Place2 stored = getEmptyQuery(this.settings.getMode());
        Place2 myQ = stored;
        if (myQ == null) {
            myQ = new Place2();
        }
        myQ.setOrt(this.ortEditText == null ? "" : this.ortEditText.getText().toString());
        myQ.setStreet(this.hstEditText.getText().toString());
        // A stored query gets its external id cleared, so an id from an earlier resolution is not
        // sent with the newly typed text.
        if (stored != null) {
            myQ.setExtId((String) null);
        }

        // A searchType of 6 leaves the query's own type in place.
        if (this.searchType != 6) {
            myQ.setType(this.searchType);
        }
        return myQ;
    }

    @Override
    public void afterTextChanged(Editable input) {
        AppLog.info(LOG_TAG, "afterTextChanged: " + input);

        // setOrtText and setHstText put the text into the field's tag first, so a change equal to
        // either tag comes from code and starts no search. Example: setOrtText("abc") tags and
        // sets "abc"; the callback sees it match, skips the search and clears both tags so later
        // typing counts again.
        boolean textChanged = input != null
                && !input.toString().equals(this.ortEditText.getTag())
                && !input.toString().equals(this.hstEditText.getTag());

        if (textChanged) {
            // Each real change first drops any pending search, so only the last edit within the
            // wait time triggers one.
            this.cancelPendingSearch();
            IdlingProvider idlingRegHandler = this.getIdlingHandler();

            // Marks the screen busy for the idling handler until onLoaded marks it idle again.
            if (idlingRegHandler != null && idlingRegHandler.getIdle() != null) {
                idlingRegHandler.getIdle().setIdle(false);
            }

            // Applies to whichever field changed: "ab" only hides the progress, while "abc" posts
            // a search to run after autocompleteWaitTime ms.
            if (StringUtils.isBlank(input.toString()) || input.toString().length() < 3) {
                this.hideProgress();
            } else {
                this.handler.postDelayed(this.delayedSearch, autocompleteWaitTime);
            }
        } else {
            this.hstEditText.setTag(null);
            this.ortEditText.setTag(null);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onProgress(String msg) {
        // The message text is not used; any progress report just switches to the loading view.
        this.showLoading();
    }

    @Override
    public void onDataAvailable(String taskSel) {
        int resCnt;
        Vector erree;
        String errMsg;

        // A non-empty pending message from RouteSearchState means the request failed and is shown
        // as an error instead of reading matches.
        errMsg = RouteSearchState.popPendingMessage();

        if (errMsg.length() != 0) {
            AppLog.error(LOG_TAG, errMsg);
            ErrorDialogModelBuilder errorDialogModel = new ErrorDialogModelBuilder()
                    .setContext(this.getActivity())
                    .setTitle(taskSel)
                    .setMessage(errMsg);

            // In exact mode a destination search (mode 2) made before any start is stored asks for
            // the start first.
            if (this.settings.isExact() && !RouteSearchState.hasFrom()
                    && this.settings.getMode() == 2) {
                ErrorDialogs.showErrorModelDialog(
                        errorDialogModel
                                .setDetails(this.getString(R.string.err_bitte_erst_start))
                                .build());
            } else {
                ErrorDialogs.showErrorModelDialog(
                        errorDialogModel
                                .setDetails(getString(R.string.err_keine_Ergebnisse))
                                .build());
            }
        } else {

            // Matches are read for the side being edited: start for mode 1, destination otherwise.
            if (this.settings.getMode() == 1) {
                erree = RouteSearchState.getFromMatches();
            } else {
                erree = RouteSearchState.getToMatches();
            }

            resCnt = erree.size();
            List results = this.replaceResults(erree);

            // One match with a non-blank street advances; one without a street is listed so the
            // user can complete it; no match shows an error dialog; two or more are listed.
            switch (resCnt) {
                case 1:
                    // auto selection
                    Place2 selection = (Place2) erree.get(0);
                    if (selection.getStreet().replaceAll("\\s+", "").length() != 0) {
                        this.switchToNext();
                    } else {
                        this.showResults(results);
                    }
                    break;
                case 0:
                    ErrorDialogs.showErrorModelDialog(
                            new ErrorDialogModelBuilder()
                                    .setContext(this.getActivity())
                                    .setTitle(taskSel)
                                    .setMessage(errMsg)
                                    .setDetails(getString(R.string.err_keine_Ergebnisse))
                                    .build());
                    break;
                default:
                    this.showResults(results);
                    break;
            }
        }

        // Every outcome, error or not, is reported with the params from the last sendRequest,
        // which are then reset to an empty build.
        AnalyticsEvents.sendSearchEvent(taskSel, errMsg, this.analyticsParams);
        this.analyticsParams = new SearchParamsBuilder().build();
    }

    /**
     * Autocomplete results replace the held list; the dual-field list is filtered against both
     * inputs, the single-field list is taken unfiltered.
     */
    @Override
    public void onLoaded(Vector vector) {
        int itemCnt = 0;

        List list = this.replaceResults(vector);

        if (this.searchAdapter != null) {
            this.searchAdapter.updateItems(DualFieldLocationAdapter.filterByInputs(vector, this.ortEditText, this.hstEditText));
            itemCnt = this.searchAdapter.getCount();
        } else if (this.pointAdapter != null) {
            this.pointAdapter.updateItems(list);
            itemCnt = this.pointAdapter.getCount();
        }

        this.hideProgress();
        // The error text is shown exactly when the visible adapter ends up with zero items,
        // including when no adapter exists yet.
        this.errorMessageView.setVisibility(itemCnt == 0 ? View.VISIBLE : View.GONE);

        IdlingProvider idlingRegHandler = this.getIdlingHandler();
        if (idlingRegHandler != null && idlingRegHandler.getIdle() != null) {
            idlingRegHandler.getIdle().setIdle(true);
        }
    }

    /**
     * Called by switchToNext each time the screen advances, so each advance gets the fragment
     * returned by this call.
     */
    protected abstract Fragment createNextFragment();

    @Override
    public BaseFragment reset() {
        return this;
    }

    protected void switchToNext() {
        super.switch2Next(this.createNextFragment());
    }

    private void showLoading() {
        // Hides the list and error text while the progress view is visible; hideProgress reverses
        // the first two.
        this.listView.setVisibility(View.GONE);
        this.progressView.setVisibility(View.VISIBLE);
        this.errorMessageView.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
        this.listView.setVisibility(View.VISIBLE);
        this.progressView.setVisibility(View.GONE);
    }

    private void cancelPendingSearch() {
        // Removes only the queued delayedSearch runnable; a search already running is not
        // affected.
        this.handler.removeCallbacks(this.delayedSearch);
    }

    private void showResults(List results) {

        // A call before onViewCreated has set the list is only logged and ignored.
        if (this.listView == null) {
            AppLog.error(LOG_TAG, "finalizeList - m_list is null ");
            return;
        }

        Context context;

        // A non-empty list hides the error text; an empty one leaves it as it was.
        if (!results.isEmpty()) {
            this.errorMessageView.setVisibility(View.GONE);
        }

        context = this.getContext();

        if (context != null) {
            // Each call builds a new adapter: single-field in exact mode, dual-field otherwise,
            // and sets it on the list with this fragment as both click listeners.
            if (this.settings.isExact()) {
                this.pointAdapter = new SingleFieldLocationAdapter(context, results);
                this.listView.setAdapter(this.pointAdapter);
            } else {
                this.searchAdapter = new DualFieldLocationAdapter(this.getActivity(), results, this.ortEditText,
                        this.hstEditText);
                this.listView.setAdapter(this.searchAdapter);
                this.searchAdapter.updateItems(results);
            }

            this.listView.setOnItemClickListener(this);
            this.listView.setOnItemLongClickListener(this);

            // The Weiter button is visible only while the list is empty, so the user can still
            // submit what was typed.
            this.weiterButton.setVisibility(this.listView.getAdapter().getCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void submitForm() {
        Place2 myQ;

        // In exact mode the place field is sent as a street with an empty place; otherwise
        // buildCurrentQuery supplies both fields and a place is required.
        if (this.settings.isExact()) {
            myQ = new Place2();
            myQ.setOrt("");
            myQ.setStreet(this.ortEditText.getText().toString());
            myQ.setType(this.searchType);

            if (myQ.getStreet().length() > 0) {
                this.sendRequest(myQ);
            } else {
                Toast t = Toast.makeText(this.getActivity(), this.getString(R.string.err_feld_leer),
                        Toast.LENGTH_SHORT);
                t.show();
            }
        } else {
            myQ = this.buildCurrentQuery();
            if (myQ.getOrt().length() > 0) {
                this.sendRequest(myQ);
            } else {
                Toast t = Toast.makeText(this.getActivity(), this.getString(R.string.err_bitte_erst_ort),
                        Toast.LENGTH_SHORT);
                t.show();
            }
        }
    }

    private void sendRequest(Place2 query) {
        DownloadTask myTask;
        String params;
        String ausktype;
        boolean offline;
        int searchType;

        // While the stop field is shown, a query without a stop (the field's text, or the current
        // position's name) stops the request.
        if (this.hstEditText.getVisibility() == View.VISIBLE
                && StringUtils.isBlank(query.getStreet())) {
            return;
        }

        // Offline handling applies only to type-3 queries under offline settings, and picks which
        // of the two process names the task receives.
        offline = query.getType() == 3 && this.settings.isOffline();

        ausktype = offline
                ? "generic.HaltestellenMonitorProzess"
                : "generic.AuskunftProzess";

        myTask = new DownloadTask(this, ausktype);

        // The query's type is overwritten with the resolved one before it goes into buildQuery.
        searchType = this.resolveSearchType(query, offline);
        query.setType(searchType);

        // Cacheable settings use mode "hsm", others "vba"; pending settings override both with
        // "ort".
        String mode = this.settings.isCacheable()
                ? "hsm"
                : "vba";

        if (this.settings.isPending()) {
            mode = "ort";
        }

        // Under offline settings the destination is disabled for every query type, not only the
        // offline type-3 case above.
        if (this.settings.isOffline()) {
            RouteSearchState.setDestinationEnabled(false);
        }

        Pair<SearchParams, String> result = RouteSearchState
                .buildQuery(mode, query, null, false, null,
                        this.settings.getMode(),
                        this.settings.isExact(),
                        this.settings.isPending()
                );

        // The returned params are kept for the analytics event sent in onDataAvailable; a null
        // first element gets an empty build.
        this.analyticsParams = result.first != null ? result.first : new SearchParamsBuilder().build();
        params = result.second;

        // The task gets the query string built by buildQuery followed by "inf" and null.
        myTask.execute(params, "inf", null);
    }

    /**
     * Offline queries keep their own type. Otherwise fuzzy settings force 6, an active filter uses
     * the field searchType, and anything else keeps the query type. Example: a type-3 offline
     * query stays 3, the same query online with fuzzy settings becomes 6.
     */
    private int resolveSearchType(Place2 query, boolean offline) {
        int searchType = query.getType();
        if (!offline && this.settings.isFuzzy()) {
            searchType = 6;
        } else if (!offline && this.settings.isFilterActive()) {
            searchType = this.searchType;
        }
        return searchType;
    }

    private List replaceResults(List results) {
        // The old list is emptied before the copy, so the argument must not be this.results
        // itself, or the new Vector would be empty.
        this.results.clear();
        this.results = new Vector<Place2>(results);
        return this.results;
    }

    /**
     * Removes at most one entry, the first one equal to the stored start; later equal entries
     * stay.
     */
    protected void removeCurrentFromResults() {
        Iterator<Place2> iterator = this.results.iterator();

        while (iterator.hasNext()) {
            Place2 next = iterator.next();
            if (next.equals(RouteSearchState.getFrom())) {
                iterator.remove();
                break;
            }
        }
    }

    private Place2 applySelection(Place2 selection) {
        // Exact mode shows the full address in its single field; the two-field mode fills place
        // and stop separately.
        if (this.settings.isExact()) {
            this.setOrtText(selection.getFullAddress());
        } else {
            if (this.ortEditText != null) {
                //don't auto complete after selection
                this.ortEditText.removeTextChangedListener(this);
                this.setOrtText(selection.getOrt());
                this.ortEditText.addTextChangedListener(this);
            }

            // A blank street in the selection takes the stop field's current text instead, so the
            // returned selection carries what the user typed.
            if (!StringUtils.isBlank(selection.getStreet())) {
                this.hstEditText.removeTextChangedListener(this);
                this.setHstText(selection.getStreet());
                this.hstEditText.addTextChangedListener(this);
            } else {
                selection.setStreet(this.hstEditText.getText().toString());
            }
        }

        return selection;
    }

    private String getHintFor(int type) {
        // The district text is the default for any type not listed below; types 1, 2, 4 and 6 each
        // use their own settings text or string.
        String hint = this.settings.getDistrict();
        switch (type) {
            case 1:
                hint = this.settings.getStreet();
                break;
            case 2:
                hint = this.settings.getSearchText();
                break;
            case 6:
                hint = this.getString(R.string.adr_hst_poi);
                break;
            case 4:
                hint = this.settings.getHouseNumber();
                break;
            default:
                break;
        }
        return hint;
    }

    /**
     * Runs on the main thread from delayedSearch; when canSearch fails it only hides the progress.
     */
    final void startSearch() {
        if (this.canSearch()) {
            this.onProgress("");
            final Place2 buildCurrentQuery = this.buildCurrentQuery();
            buildCurrentQuery.setPvNumber(RouteSearchState.getPvId());

            // The task gets this fragment as its callback, the offline flag, the query tagged with
            // the current id, the active id and the meta-data value.
            ResolvePointTask resolvePointTask = new ResolvePointTask(
                    this,
                    this.settings.isOffline(),
                    buildCurrentQuery,
                    this.getActiveKvp(),
                    this.readAsvFromMetadata()
            );

            resolvePointTask.execute((String[]) null);
        } else {
            this.hideProgress();
        }
    }

    private int readAsvFromMetadata() {
        try {
            // Reads an int from the application's manifest meta-data; a missing key, a null bundle
            // or any lookup failure gives 0.
            Context mContext = FragmentFactory.getAppContext();
            ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
                    mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle.containsKey("AuskunftssystemVerantwortlicher")) {
                return bundle.getInt("AuskunftssystemVerantwortlicher");
            }
        } catch (Exception e) {
            AppLog.info(LOG_TAG, "getASV: ", e);
        }

        return 0;
    }

    private boolean canSearch() {
        boolean result;

        // Both checks need at least 2 characters, while afterTextChanged posts a search only at 3
        // or more in the field that changed.
        boolean enoughChars = ortEditText.getText().length() > 1;

        // Exact or partial-allowed settings check the place field alone; otherwise both fields
        // must qualify, so "ab" with an empty stop field fails.
        if (this.settings.isExact() || this.settings.isAllowPartial()) {
            result = enoughChars; // field has at least 2 chars
        } else {
            result = enoughChars && hstEditText.getText().length() > 1; //both fields have at least 2 chars
        }

        return result;
    }

    private void saveSelection(Place2 point2) {
        // Mode 1 writes the start; every other mode writes the destination.
        if (this.settings.getMode() == 1) {
            RouteSearchState.setFrom(point2);
        } else {
            RouteSearchState.setTo(point2);
        }
    }

    private void setHstText(String text) {
        // The tag is set before setText because setText fires afterTextChanged at once, which
        // compares the text with this tag.
        this.hstEditText.setTag(text);
        this.hstEditText.setText(text);
    }

    private void setOrtText(String text) {
        this.ortEditText.setTag(text);
        this.ortEditText.setText(text);
    }

    private Place2 getEmptyQuery(int type) {
        Place2 myQ;
        // Mode 1 returns the stored start and mode 2 the stored destination, either of which may
        // be null; any other mode gets a new Place2.
        switch (type) {
            case 1:
                myQ = RouteSearchState.getFrom();
                break;
            case 2:
                myQ = RouteSearchState.getTo();
                break;
            default:
                myQ = new Place2();
        }
        return myQ;
    }

}
