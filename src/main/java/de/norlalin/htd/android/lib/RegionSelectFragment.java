/*
 * Lets the user pick the active region. It shows the stored region list with regions that share
 * option texts grouped, runs text, GPS and full-list searches over the network, and switches to a
 * chosen region. Stored data flows from DbHandler into regionEntries, and finalizeList turns it
 * into adapter rows; network answers return through onDataAvailable, which either stores a full
 * list or shows search results from filteredEntries, depending on showRegionList. Clicks lead to
 * selectRegion or openSubFragment, and long clicks open a popup whose choice returns through
 * handlePopupCommand. onCreateView must run before the other callbacks, since they use its views
 * and prefs, and typing is debounced by posting DelayedSearch on a main-looper Handler.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsStrings;
import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.idling.IdlingProvider;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.network.data.RequestFactory;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateTrigger;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.LogPayStatus;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.Ticket2;
import de.norlalin.htd.android.lib.util.TicketGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The fragment itself implements the list, search, refresh, network and update callbacks, so every
 * listener registered in onCreateView and onResume is this instance.
 */
public class RegionSelectFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DataListener, UpdateListener {

    private final String TAG = "Regionswahl";

    /**
     * Assigned in onCreateView; finalizeList reads "ACTIVE_KVP" from it, so finalizeList must not
     * run before onCreateView.
     */
    private SharedPreferences prefs;
    private ListView listView = null;
    /**
     * Raw list mixing Ticket2 and TicketGroup objects; after finalizeList its order is the
     * adapter's row order, which onItemClick and onItemLongClick index by position.
     */
    private ArrayList regionEntries = new ArrayList();
    /**
     * Holds search results in the order they are shown while showRegionList is true; the click
     * handlers map row positions through it.
     */
    private Vector filteredEntries = new Vector();
    private TarifUpdateManager regionUpdater = null;
    /**
     * Entry under the last long click, kept until handlePopupCommand reads it and sets it back to
     * null.
     */
    private Ticket2 selectedEntry = null;
    private ImageButton localizeButton = null;
    private ImageButton searchButton = null;
    private EditText searchField = null;
    /**
     * True while regionEntries holds search or GPS results; finalizeList then keeps regionEntries
     * instead of reloading it from the database.
     */
    private boolean searchActive = false;
    /** Set by "update list": the store is reduced to the current region once the new list is in. */
    private boolean pruneOnNewList = false;

    /**
     * Package-visible so DelayedSearch can read and reset it; while true, list answers fill
     * filteredEntries and a separate adapter instead of the stored list.
     */
    boolean showRegionList = false;

    @Override
    protected String getTAG() {
        return TAG;
    }

    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onResume() {
        super.onResume();
        // A new updater is created on every resume with this fragment as its listener, so download
        // and version results arrive in onUpdateStateChanged.
        regionUpdater = new TarifUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(),
                null, true, false);
        regionUpdater.addListener(this);
        // Aktive Liste initialisieren
        int kvpId = GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
        regionEntries.clear();
        regionEntries.addAll(DbHandler.getInstance(getActivity()).getTarifList(kvpId));
        // An empty store triggers a full-list request; onDataAvailable stores and shows the
        // answer.
        if (regionEntries.size() == 0) {
            searchRegions(null);
        }
        updateHeader(getString(R.string.menu_Regionswechsel));
        // Unless a search is active, finalizeList reloads regionEntries from the database itself,
        // so the entries loaded above mainly serve the empty check.
        finalizeList();
    }

    @Override
    public void onDataAvailable(String errorId) {
        AppLog.debug("Regionswahl", "onDataAvailable(" + errorId + ")");
        // The error text is consumed, so it can be read only once; an empty string means the
        // request succeeded.
        String sReason = ProcessDataHandler.consumeErrorMessage();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (sReason.length() == 0) {
                // Only the list-organisation answer is processed here; any other successful
                // request id resets navigation through the activity.
                if (errorId.compareTo("generic.ListOrganisationProzess") == 0) {
                    // With the stored list showing, the answer is the full region list: it is
                    // written to the database and copied into regionEntries.
                    if (!showRegionList) {
                        Vector regionList = ProcessDataHandler.getOrganisationList();
                        // An empty answer shows an error dialog and leaves the database untouched,
                        // but regionEntries is still cleared and refilled with nothing.
                        if (regionList.size() == 0) {
                            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                                    .setTitle(errorId).setMessage(sReason).setDetails(getString(R.string.err_keine_region)).build());
                        } else {
                            // Runs before updateTarife, so the deletion keyed on Counters.kvpId
                            // cannot remove the entries that are about to be written.
                            if (pruneOnNewList) {
                                DbHandler.getInstance(activity).deleteTarifeNotIn(Counters.kvpId);
                            }
                            DbHandler.getInstance(activity).updateTarife(regionList);
                        }
                        // Reset whether or not the list was empty, so a pending prune applies to
                        // one answer only.
                        pruneOnNewList = false;
                        regionEntries.clear();
                        regionEntries.addAll(regionList);
                    } else {
                        // In search mode the results go to filteredEntries and straight into a new
                        // adapter; regionEntries and the database stay unchanged.
                        Vector regionList = ProcessDataHandler.getSecondaryList();
                        filteredEntries.clear();
                        // The adapter gets its own copy of the results, separate from
                        // filteredEntries, which the click handlers index.
                        ArrayList regionFiltering = new ArrayList(regionList);
                        filteredEntries.addAll(regionList);

                        RegionListAdapter myRegionListAdapter = new RegionListAdapter(
                                activity, regionFiltering, R.layout.regions_row);
                        listView.setAdapter(myRegionListAdapter);
                        // An empty result still replaces the adapter, so the list shows no rows
                        // while the dialog explains why.
                        if (regionList.isEmpty()) {
                            InfoDialogs.showNoRegionFound(activity);
                        }
                    }
                } else {
                    ((NavigationCallback) activity).onReset();
                }
                // finalizeList would replace the search adapter, so it runs only while the stored
                // list is showing.
                if (!showRegionList) {
                    finalizeList();
                }
            } else {
                // Any error text, whatever the request, shows a dialog with timeout details and
                // leaves the lists as they are.
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                        .setTitle(errorId).setMessage(sReason).setDetails(getString(R.string.msg_Timeout)).build());
            }
            // Header and menu selection are restored after every answer, as long as the fragment
            // still has an activity.
            updateHeader(getString(R.string.menu_Regionswechsel));
            ((NavigationCallback) activity).selectMenuItem(R.id.btn_Regionen);
        }
    }

    // Baut die angezeigte Regionsliste auf: Regionen mit Optionstexten werden je Optionstext
    // zu Gruppen zusammengefasst, Gruppen mit nur einer Region werden durch diese ersetzt.
    final void finalizeList() {
        final String LOGTAG = TAG;
        AppLog.debug(LOGTAG, "finalizeList");

        FragmentActivity activity = getActivity();
        // Active region id, or -1 if none is set; it is passed to each entry's setRank and decides
        // which region stays visible outside its groups.
        int orgId = prefs.getInt("ACTIVE_KVP", -1);

        // erzeuge Liste der anzuzeigenden Regionselemente
        if (!searchActive) {
            // Reloads only outside a search; during a search regionEntries already holds the
            // answer set by onDataAvailable.
            regionEntries.clear();
            if (activity != null) {
                regionEntries.addAll(DbHandler.getInstance(activity).getTarifList(orgId));
            }
        }

        // Keyed by option text; each TicketGroup collects every region that carries that option.
        HashMap aliasEntries = new HashMap<String, TicketGroup>();

        // suche alle Mitgliedsregionen raus
        for (Iterator it = regionEntries.iterator(); it.hasNext(); ) {
            Object regionElement = it.next();

            if (regionElement instanceof Ticket2) {
                Ticket2 oTicket = (Ticket2) regionElement;
                // Each entry receives the active id through setRank before any of the TreeSet
                // sorting below.
                oTicket.setRank(orgId);

                // Regionsmitgliedsabfrage
                boolean bSetPreferred = false;
                // Example: regions A (id 5) and B (id 7) both carry option "Nord" and the active
                // id is 5; both join group "Nord", B is removed from the top level, and A stays
                // because it is the active region.
                if (!oTicket.getOptionString().isEmpty()) {
                    // Für die Mitgliedstexte der Regionen wird ein TicketGroup-Objekt angelegt
                    Iterator oitr = oTicket.getOptions().iterator();
                    while (oitr.hasNext()) {
                        String option = (String) oitr.next();
                        if (aliasEntries.containsKey(option)) {
                            TicketGroup entry = (TicketGroup) aliasEntries.get(option);
                            entry.addTicket(oTicket);
                        } else {
                            TicketGroup aliasEntry = new TicketGroup();
                            aliasEntry.setRank(orgId);
                            aliasEntry.setName(option);
                            aliasEntry.addTicket(oTicket);
                            aliasEntries.put(option, aliasEntry);
                        }
                        // The flag is set inside the option loop, but the test depends only on the
                        // region, so any region with an option text and a different id leaves the
                        // top level.
                        if (oTicket.getId() != orgId) {
                            bSetPreferred = true;
                        }
                    }
                }
                // Regionen mit Optionstext, die nicht die aktive Region sind,
                // erscheinen nur über ihre Gruppen
                if (bSetPreferred) {
                    // Removal goes through the iterator, which is the form that lets the loop
                    // continue over the same list.
                    it.remove();
                }
            } else {
                AppLog.error(getTAG(),
                        "Das sollte hier eigentlich NICHT m\u00f6glich sein!");
            }
        }

        // Gruppen in die Liste übernehmen, Gruppen mit nur einer Region durch diese ersetzen
        for (Iterator it = aliasEntries.keySet().iterator(); it.hasNext(); ) {
            String key = (String) it.next();
            TicketGroup group = (TicketGroup) aliasEntries.get(key);
            // Each group is created with one region already added, so this branch only logs and
            // drops the key.
            if (group.getTickets().size() == 0) {
                AppLog.error(getTAG(), "Wie ist das m\u00f6glich?");
                aliasEntries.remove(key);
            } else if (group.getTickets().size() == 1) {
                // A one-region group is shown as that region alone; the contains check keeps the
                // active region, which was never removed above, from appearing twice.
                Ticket2 ticket2 = group.getTickets().get(0);
                if (!regionEntries.contains(ticket2)) {
                    regionEntries.add(ticket2);
                }
                aliasEntries.remove(group);
            } else {
                // Groups with two or more regions become a single row; clicking it opens a
                // sub-list through openSubFragment.
                regionEntries.add(group);
            }
        }

        // Gruppeneinträge sortieren
        for (Iterator it = aliasEntries.keySet().iterator(); it.hasNext(); ) {
            // Each group's regions are sorted by passing them through a TreeSet, which also drops
            // regions that compare equal.
            TicketGroup group2 = (TicketGroup) aliasEntries.get((String) it.next());
            TreeSet ts = new TreeSet(group2.getTickets());
            group2.getTickets().clear();
            group2.getTickets().addAll(ts);
        }

        // Ist in der Liste vielleicht nur ein einziger Eintrag enthalten?
        // Hier wird die Ebene übersprungen
        if (regionEntries.size() == 1 && regionEntries.get(0) instanceof TicketGroup) {
            // Example: if the only row left is group "Nord" holding A and B, the list shows A and
            // B directly instead of one group row.
            TicketGroup group = (TicketGroup) regionEntries.get(0);
            regionEntries.clear();
            regionEntries.addAll(group.getTickets());
        }
        // Regionen sortieren
        TreeSet ts = new TreeSet(regionEntries);
        // Sorting uses the entries' natural ordering across both Ticket2 and TicketGroup rows;
        // entries that compare equal collapse into one row.
        regionEntries.clear();
        regionEntries.addAll(ts);

        // The adapter is replaced only while the fragment is attached to an activity.
        if (activity != null && isAdded()) {

            RegionListAdapter adapter = new RegionListAdapter(
                    activity, regionEntries, R.layout.stop_row);
            listView.setAdapter(adapter);
        }
        // Item listeners are registered each time the list is built, pointing at this fragment.
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * Switches to the given region. If its details are stored, it applies them and checks the
     * version at once; otherwise the updater downloads them and reports the result through
     * onUpdateStateChanged.
     */
    private void selectRegion(Ticket2 oRegionEntry) {
        // Counters.kvpId holds the selected id from here on; later comparisons and downloads read
        // it.
        Counters.kvpId = oRegionEntry.getId();

        // Resets the LogPay state and cache before the switch, so no payment data of the former
        // region remains cached.
        ProcessDataHandler.setLogpayState(LogPayStatus.UNKNOWN);
        LogPayManager.getInstance().clearCache();

        // Marks the following version check or download as a region change for the update
        // callback.
        regionUpdater.setCallback(UpdateTrigger.REGION_CHANGED);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Wenn die Detaildaten bereits auf dem Gerät sind, genügt die Versionsabfrage,
            // sonst werden sie heruntergeladen
            if (oRegionEntry.hasInfo()) {
                // The preference helper is replaced with a fresh one; a null or empty info string
                // skips initFromString.
                FragmentFactory.setPreferenceHelper(KvpConfig2.getInstance(activity));
                String info = oRegionEntry.getInfo();
                if (info != null && !info.isEmpty()) {
                    FragmentFactory.getPreferenceHelper(activity).initFromString(info);
                }
                GlobalSettings.setActiveKvp(activity, oRegionEntry.getId());
                finalizeList();
                StyleHelper.loadActiveKvp(activity);
                ((HeaderCallback) activity).onEdit();
                updateHeader(getString(R.string.menu_Regionswechsel));
                cleanupBackstack(TAG);
                Navigator navigationHandler = getNavigationHandler();
                if (navigationHandler != null) {
                    navigationHandler.setBackStackMode(R.id.btn_Home);
                }
                showRegionList = false;
                regionUpdater.checkVersion();
            } else {
                // Without stored details the region is downloaded by id; completion is reported in
                // onUpdateStateChanged.
                regionUpdater.startDownload(Counters.kvpId);
            }

            // These steps run on both paths, so the download path also resets navigation and route
            // search right away.
            StyleHelper.loadActiveKvp(activity);
            ((NavigationCallback) activity).selectMenuItem(R.id.btn_Regionen);
            ((NavigationCallback) activity).onReset();
            RouteSearchState.reset();
            hideKeyboard();
            AnalyticsEvents.sendSelectContentEvent("region",
                    AnalyticsStrings.formatWithCount(oRegionEntry.getName(), oRegionEntry.getId()));
        }
    }

    // Suche übereinstimmendes Regionselement
    private Object findMatchingEntry(Ticket2 oSelectedEntry) {
        // oSelectedEntry enthält die Daten der angeklickten Zeile der Suchergebnisliste

        Object oEntry = null;
        // Matches by id only; the result is null when regionEntries, as reloaded by onItemClick,
        // holds no Ticket2 with that id, and a TicketGroup never matches.
        int nId = oSelectedEntry.getId();

        for (Iterator itor = regionEntries.iterator(); itor.hasNext(); ) {
            Object oTestEntry = itor.next();
            if (oTestEntry instanceof Ticket2) {
                int nTestId = ((Ticket2) oTestEntry).getId();
                if (nTestId == nId) {
                    oEntry = oTestEntry;
                    break;
                }
            }
        }
        return oEntry;

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object oSelectedEntry = null;

        // In list mode the position indexes regionEntries directly; in search mode it indexes
        // filteredEntries, and the row is then resolved against the database.
        if (!showRegionList) {
            oSelectedEntry = regionEntries.get(position);
        } else {
            if (!filteredEntries.isEmpty() && filteredEntries.size() > position) {

                // Replaces regionEntries with getTarifList for the result's id and looks up the
                // same id in it; the size check skips positions beyond the current results.
                int kvpId = ((Ticket2) filteredEntries.get(position)).getId();
                regionEntries.clear();
                regionEntries.addAll(DbHandler.getInstance(getActivity()).getTarifList(kvpId));

                oSelectedEntry = findMatchingEntry((Ticket2) filteredEntries.get(position));
            }
        }

        // A null entry, meaning the result was not found in the store, makes the click do nothing.
        if (oSelectedEntry != null) {
            if (oSelectedEntry instanceof Ticket2) {
                // Clicking the region that is already active does nothing, and the search text
                // stays.
                if (Counters.kvpId != ((Ticket2) oSelectedEntry).getId()) {
                    Ticket2 selected = (Ticket2) oSelectedEntry;

                    selectRegion(selected);

                    // Clearing the text fires afterTextChanged, which schedules a DelayedSearch
                    // with an empty string; after the delay it rebuilds the list if showRegionList
                    // is still set.
                    searchField.setText("");
                    searchActive = false;
                }
            } else if (oSelectedEntry instanceof TicketGroup) {
                openSubFragment((TicketGroup) oSelectedEntry);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list_filter_with_refresh, container, false);

        // All views and listeners are looked up here; the other callbacks assume these fields are
        // non-null.
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_container);
        refreshLayout.setOnRefreshListener(this);

        // prefs must be assigned before any finalizeList call, which reads the active id from it.
        prefs = GlobalSettings.getPrefs();

        searchField = (EditText) view.findViewById(R.id.frag_list_edittext);
        searchField.setOnKeyListener(this);
        // Key events catch Enter for an immediate search, and text changes drive the delayed
        // search.
        searchField.addTextChangedListener(this);

        localizeButton = (ImageButton) view.findViewById(R.id.btnLocalizeOrt);
        localizeButton.setVisibility(View.VISIBLE);
        localizeButton.setOnClickListener(this);

        searchButton = (ImageButton) view.findViewById(R.id.btn_suche);
        searchButton.setVisibility(View.VISIBLE);
        searchButton.setOnClickListener(this);

        listView = (ListView) view.findViewById(R.id.main_listview);

        return view;
    }

    @Override
    public BaseFragment reset() {
        // Drops the list view and starts a new, empty region list; the views are looked up again
        // in onCreateView.
        listView = null;
        regionEntries = new ArrayList();
        return this;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object oEntry = null;
        // Positions are looked up in the entries the adapter currently shows.
        if (position >= 0) {
            List shownEntries = showRegionList ? filteredEntries : regionEntries;
            if (position < shownEntries.size()) {
                oEntry = shownEntries.get(position);
            }
        }
        if (oEntry instanceof Ticket2) {
            selectedEntry = (Ticket2) oEntry;
            // selectedEntry stays set until the popup reports back through RegionPopupListener.
            ListPopups.showListPopup(getActivity(), buildPopupItems(selectedEntry), new RegionPopupListener(this));
        }
        // Returning true consumes the long click, so no regular item click follows it.
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu_update, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees the item first; the update entry is handled only if the superclass
        // did not consume it.
        boolean result = super.onOptionsItemSelected(item);
        if (!result && item.getItemId() == R.id.menu_item_UpdateList) {
            result = true;
            searchRegions(null);
            // The store is reduced to the current region when the new list has come in.
            pruneOnNewList = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        if (v == localizeButton) {
            // The activity must implement LocationService; with location enabled but no last fix,
            // the click does nothing.
            if (activity != null && ((LocationService) activity).isLocationEnabled()) {
                String orgListReq;
                Location loc = ((LocationService) activity).getLastLocation();
                if (loc != null) {
                    // The coordinates go out as a small XML payload, longitude first; the answer
                    // arrives in onDataAvailable like a text search.
                    orgListReq = "<gps><longitude>" + loc.getLongitude()
                            + "</longitude><latitude>" + loc.getLatitude()
                            + "</latitude></gps>";
                    NetworkTaskLauncher.launch(RequestFactory.createListOrganisations(this,
                            getIdlingHandler()).withPayload(orgListReq).build());
                    // Clearing the field also schedules an empty DelayedSearch; searchActive keeps
                    // finalizeList from replacing the GPS results with the stored list.
                    searchField.setText("");
                    searchActive = true;
                }
            } else if (!LocationReporter.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                ErrorDialogs.showNoLocationPermissionDialog(getActivity());
            } else {
                ErrorDialogs.showNoLocationDialog(getActivity());
            }
        } else if (v == searchButton) {
            // The button searches at once, even below three characters unlike the delayed search,
            // and then cancels any queued DelayedSearch so it cannot run afterwards.
            if (searchField.getText().length() > 0) {
                searchRegions(searchField.getText().toString());
                // Wenn ein DelayedSearch-Objekt anhängig ist, wird es entfernt
                if (pendingSearch != null && searchDebounceHandler != null) {
                    searchDebounceHandler.removeCallbacks(pendingSearch);
                }
            } else {
                // An empty field ends the search and rebuilds the stored list.
                searchActive = false;
                finalizeList();
            }
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean bHandled = false;
        if (v == searchField) {

            // Only the release of Enter is consumed; the key press and all other keys pass through
            // to the EditText.
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                if (searchField.getText().length() > 0) {
                    searchRegions(searchField.getText().toString());
                } else {
                    searchActive = false;
                    finalizeList();
                }
                bHandled = true;
            } else {
                bHandled = false;
            }
        }

        return bHandled;
    }

    /**
     * Verzögerung der Suche nach der letzten Texteingabe (1,5 Sekunden).
     */
    private static final long DELAY_MILLIS = 1500;

    private Handler searchDebounceHandler = null;
    private Runnable pendingSearch = null;

    @Override
    public void afterTextChanged(Editable searchString) {
        // Trimmed, so a field with only spaces counts as empty. Example: typing "Ber" and then "l"
        // within 1.5 s cancels the first DelayedSearch, and only "Berl" is searched 1.5 s after
        // the last keystroke.
        final String search = searchString.toString().trim();

        if (searchDebounceHandler == null) {
            // The Handler is created on the first change; later changes cancel the pending search
            // first, so at most one DelayedSearch is queued.
            searchDebounceHandler = new Handler(Looper.getMainLooper());
        } else {
            // ausstehende Suche verwerfen
            if (pendingSearch != null) {
                searchDebounceHandler.removeCallbacks(pendingSearch);
            }
        }

        IdlingProvider idlingProvider = getIdlingHandler();
        if (idlingProvider != null && idlingProvider.getIdle() != null) {
            // Marks the idling state busy until DelayedSearch sets it idle again after it runs.
            idlingProvider.getIdle().setIdle(false);
        }

        pendingSearch = new DelayedSearch(this, search, idlingProvider);

        searchDebounceHandler.postDelayed(pendingSearch, DELAY_MILLIS);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void openSubFragment(TicketGroup tikcetGroup) {
        AppLog.info(this.TAG, "openSubFragment 4 " + tikcetGroup.getName());

        Bundle args = new Bundle();
        // The whole group is passed as a Serializable argument under the key
        // "keyOrgListEntryContainer".
        args.putSerializable("keyOrgListEntryContainer", tikcetGroup);

        RegionSelectionFragment fragment = new RegionSelectionFragment();
        fragment.setArguments(args);

        switch2Next(fragment);
    }

    /**
     * With text it sends an escaped search payload and sets searchActive; with null or empty text
     * it requests the full list and clears the field.
     */
    void searchRegions(String searchStr) {
        RequestBuilder requestBuilder = RequestFactory.createListOrganisations(this
                , getIdlingHandler());
        if (StringUtils.isNotEmpty(searchStr)) {
            // Suchtext für die XML-Anfrage maskieren
            String orgListReq = "<search>" + TextUtils.htmlEncode(searchStr) + "</search>";
            searchActive = true;
            requestBuilder.withPayload(orgListReq);
        } else {
            searchActive = false;
            // Clearing the field also schedules an empty DelayedSearch through afterTextChanged.
            searchField.setText("");
        }
        NetworkTaskLauncher.launch(requestBuilder.build());
    }

    @Override
    public void onUpdateStateChanged(UpdateTrigger errorId) {
        // The trigger argument is not used; success or failure is judged only by the consumed
        // error text.
        String sReason = ProcessDataHandler.consumeErrorMessage();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // On success only the header edit mode and back-stack mode are updated; on failure the
            // list is rebuilt unless search results are showing.
            if (sReason.length() == 0) {
                ((HeaderCallback) activity).onEdit();
                Navigator navigationHandler = getNavigationHandler();
                if (navigationHandler != null) {
                    navigationHandler.setBackStackMode(R.id.btn_Home);
                }
            } else {
                // Fehler aufgetreten
                ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
                        .setTitle("generic.DownloadProzess").setMessage(sReason).setDetails(getString(R.string.msg_Timeout)).build());

                if (!showRegionList) {
                    finalizeList();
                }
                updateHeader(getString(R.string.menu_Regionswechsel));
                ((NavigationCallback) activity).selectMenuItem(R.id.btn_Regionen);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always requests the full list; the spinner stops in onDataAvailable.
        searchRegions(null);
    }

    private List buildPopupItems(Ticket2 selectedEntry) {
        // Example: a stored, non-active region gets select, update, delete and refresh-list
        // entries; the active region gets update and refresh list; a region without info gets
        // select and refresh list.
        List popupItems = new ArrayList();
        if (selectedEntry.hasInfo()) {
            if (selectedEntry.getId() != Counters.kvpId) {
                // Nur wenn die Version noch nicht die aktuell gewählte ist, kann eine Auswahl erfolgen
                popupItems.add(new PopupItem(getString(R.string.polish_command_select)));
                popupItems.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
                popupItems.add(new PopupItem(getString(R.string.polish_command_delete)));
                popupItems.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
            } else {
                popupItems.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
                popupItems.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
            }
        } else {
            popupItems.add(new PopupItem(getString(R.string.polish_command_select)));
            popupItems.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
        }
        return popupItems;
    }

    void handlePopupCommand(String command) {
        // Captions are matched against the same string resources used by buildPopupItems, so those
        // labels must stay distinct; an unknown caption only clears selectedEntry.
        if (getString(R.string.polish_command_delete).equals(command)) {
            DbHandler.getInstance(getActivity()).deleteTarif(selectedEntry.getId(),
                    false);
            finalizeList();

        } else if (getString(R.string.polish_command_select).equals(command)) {
            selectRegion(selectedEntry);

        } else if (getString(R.string.menu_Aktualisieren).equals(command)) {
            // Unlike select, this path only downloads: it sets Counters.kvpId but neither calls
            // setActiveKvp nor rebuilds the list.
            Counters.kvpId = selectedEntry.getId();
            regionUpdater.setCallback(UpdateTrigger.REGION_CHANGED);
            regionUpdater.startDownload(selectedEntry.getId());
        } else if (getString(R.string.regliste_aktualisieren).equals(command)) {
            // Aktualisierung der Liste der Regionen ohne Angabe eines Suchstrings
            searchRegions(null);
        }
        // Cleared after every command, so a later popup cannot act on an earlier entry.
        selectedEntry = null;
    }

}
