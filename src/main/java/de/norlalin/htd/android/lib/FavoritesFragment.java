/*
 * Shows the saved favorites in a list and opens, reorders or deletes them. A tap or popup choice
 * stores the row in selectedItem and starts a TariffLoader for the favorite's kvp with this
 * fragment as callback; connections and stops are then loaded into RouteSearchState and a route
 * form is shown. Tickets wait for execute2, where pendingAction triggers parsing the stored ticket
 * data. Long clicks build a popup whose chosen label returns through FavoritePopupListener to
 * onPopupAction, which matches it against string resources. The list is reloaded from DbHandler on
 * each resume and after every delete or move.
 */
package de.norlalin.htd.android.lib;

import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.dialog.TariffDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.TariffLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * <h1>Favoriten Fragment</h1>
 * This fragment handles the favorites menu.<br>
 */
public class FavoritesFragment extends BaseFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Callback {

    /**
     * Favorite currently being acted on; package-visible because FavoritePopupListener reads its
     * type. Cleared after connection, stop, delete and move actions, but kept for tickets until
     * execute2 has parsed it.
     */
    KvpInfo selectedItem = null;
    private ListView listView = null;
    /**
     * Favorites from DbHandler in display order; ListView positions index straight into this list.
     */
    private List items = null;
    /**
     * 1 while a ticket favorite waits for execute2 to open it, otherwise 0.
     */
    private int pendingAction = 0;

    // Public Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View result = inflater.inflate(R.layout.frag_list, container, false);
        this.listView = (ListView) result.findViewById(R.id.main_listview);

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up favorites added or changed while another screen was
        // shown.
        this.loadItems();
        super.updateHeader(this.getString(R.string.menu_Favoriten));
    }

    @Override
    public void onItemClick(AdapterView parent, final View container, final int position, long id) {
        BaseFragment nextForm = null;

        this.selectedItem = (KvpInfo) this.items.get(position);

        switch (this.selectedItem.getType()) {
            case 1: // ticket
                // Ticket opening is deferred: selectedItem stays set so execute2 can parse its XML
                // after the tariff load.
                this.pendingAction = 1;
                this.openItem(selectedItem);
                break;

            case 2: // connection
                this.openItem(selectedItem);
                RouteSearchState.loadFavorite(this.selectedItem);
                nextForm = RouteSearchState.getFormForId(14);
                this.selectedItem = null;
                break;

            case 4: // stop
                this.openItem(selectedItem);
                RouteSearchState.loadFavoriteSimple(this.selectedItem);
                // A stop favorite opens for the current time with live data switched on.
                RouteSearchState.setDateTime(Calendar.getInstance());
                RouteSearchState.setLiveData(true);
                nextForm = RouteSearchState.getFormForId(22);
                this.selectedItem = null;
                break;

            default:
                this.selectedItem = null;
                break;
        }

        // Tickets and unknown types leave nextForm null, so no switch happens here.
        if (nextForm != null) {
            super.switch2Next(nextForm);
        }
    }

    private void loadItems() {
        this.items = (List) DbHandler.getInstance(this.getActivity()).getAllFavoriten();
        // With no favorites a one-row placeholder adapter is used and both item listeners are
        // removed, since the handlers would index into the empty items list and throw.
        if (this.items.size() == 0) {
            this.makeEmptyList();
            SimpleAdapter myListAdapter = new SimpleAdapter(this.getActivity(), m_myListNoEntry,
                R.layout.menu_row_text_only, new String[]{"title"}, new int[]{R.id.txt_title});
            listView.setAdapter(myListAdapter);
            listView.setFocusable(false);
            this.listView.setOnItemClickListener(null);
            this.listView.setOnItemLongClickListener(null);
        } else {
            FavoritesAdapter myListAdapter =
                new FavoritesAdapter(this.getActivity(), this.items, R.layout.favoriten_listitem);
            this.listView.setAdapter(myListAdapter);
            this.listView.setOnItemClickListener(this);
            this.listView.setOnItemLongClickListener(this);
        }
    }

    // Callbacks from Parent

    @Override
    public BaseFragment reset() {
        // Nothing to reset; the same instance is returned and its list is rebuilt in onResume.
        return this;
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View container, int position, long id) {
        this.selectedItem = (KvpInfo) this.items.get(position);

        // Position and list size decide which move entries appear.
        List popupData = this.buildPopupItems(this.selectedItem.getType(), position, items.size());
        ListPopups.showListPopup(this.getActivity(), popupData,
            new FavoritePopupListener(this));

        // Returning true consumes the long click so onItemClick does not also fire.
        return true;
    }

    private void openItem(KvpInfo item) {
        // The fragment itself is passed as the loader's Callback.
        new TariffLoader(this.getActivity(), this).load(item.getKvpId());
    }

    @Override
    protected String getTAG() {
        return "FavoritesFragment";
    }

    /* Builds a List of Strings for the long click popups depending on the operation to be performed with this favorite */
    private List buildPopupItems(int type, int listPosition, int listLength) {
        // Connections get saved result and current time, plus current location when isOrtType is
        // true for either end; tickets and stops get select; then move up, move down and delete.
        // Example with 3 items: position 0 gets only move down, position 2 only move up, position
        // 1 both; a single item gets neither.
        List result = new ArrayList();
        switch (type) {
            case 2: {
                result.add(new PopupItem(
                    this.getString(R.string.sel_gespeichertes_erg)));
                result.add(new PopupItem(
                    this.getString(R.string.sel_aktuelle_zeit)));
                // Loads the favorite into RouteSearchState so the from/to places can be checked for
                // current location.
                RouteSearchState.loadFavorite(this.selectedItem);
                if (RouteSearchState.getFrom().isOrtType() || RouteSearchState.getTo().isOrtType()) {
                    result.add(new PopupItem(
                        this.getString(R.string.sel_aktueller_ort)));
                }
            }
            break;
            case 1: {
                result
                    .add(new PopupItem(this.getString(R.string.polish_command_select)));
            }
            break;
            case 4: {
                result.add(new PopupItem(
                    this.getString(R.string.polish_command_select)));
            }
            break;
        }

        if (listPosition != 0 && listLength > 1) {
            result.add(new PopupItem(this.getString(R.string.lbl_nach_oben)));
        }
        if (listPosition != listLength - 1) {
            result.add(new PopupItem(this.getString(R.string.lbl_nach_unten)));
        }

        // Delete is always offered, as the last entry.
        result.add(new PopupItem(this.getString(R.string.polish_command_delete)));

        return result;
    }

    /**
     * The popup returns only a label, so the action is picked by comparing it with the same string
     * resources buildPopupItems used; delete and both moves work for every type and reload the
     * list.
     */
    final void onPopupAction(String selected, int type) {
        FragmentActivity parent = this.getActivity();

        if (this.getString(R.string.polish_command_delete).equals(selected)) {
            DbHandler.getInstance(parent)
                .deleteFavorit(this.selectedItem);
            this.loadItems();
            this.selectedItem = null;
        } else if (this.getString(R.string.lbl_nach_oben).equals(selected)) {
            DbHandler.getInstance(parent)
                .moveFavoritUp(this.selectedItem);
            this.loadItems();
            this.selectedItem = null;
        } else if (this.getString(R.string.lbl_nach_unten).equals(selected)) {
            DbHandler.getInstance(parent).moveFavoritDown(this.selectedItem);
            this.loadItems();
            this.selectedItem = null;
        } else {
            // Selecting a ticket defers opening to execute2 via pendingAction, as a tap does.
            if (type == 1) {
                if (this.getString(R.string.polish_command_select).equals(selected)) {
                    this.pendingAction = 1;
                    this.openItem(selectedItem);
                }
            } else if (type == 2) {
                BaseFragment nextPage = null;
                this.openItem(selectedItem);
                RouteSearchState.loadFavorite(this.selectedItem);
                if (this.getString(R.string.sel_gespeichertes_erg).equals(selected)) {
                    // show the saved result unchanged
                } else if (this.getString(R.string.sel_aktueller_ort).equals(selected)) {
                    RouteSearchState.loadFavorite(this.selectedItem);
                    // The host activity must implement LocationService; the cast fails otherwise.
                    if (parent != null && (((LocationService) parent).isLocationEnabled())) {
                        Location l = (((LocationService) parent).getLastLocation());
                        // Location service on but no last fix: a no-GPS dialog is shown and the
                        // route stays as stored.
                        if (l == null) {
                            ErrorDialogs.showNoGpsDialog(
                                this.getActivity());
                        } else {
                            // The new place takes From's type, or To's when From's type is 0.
                            int reqFromTo = RouteSearchState.getFrom().getType();
                            if (reqFromTo == 0) {
                                reqFromTo = RouteSearchState.getTo().getType();
                            }
                            Place2 location = new Place2(l, reqFromTo);
                            // The end whose street equals the current-location label is replaced;
                            // if From does not match, To is replaced.
                            if (RouteSearchState.getFrom().getStreet()
                                .compareTo(parent.getString(R.string.aktueller_Ort)) == 0) {
                                RouteSearchState.setFrom(location);
                            } else {
                                RouteSearchState.setTo(location);
                            }
                            RouteSearchState.setDateTime(Calendar.getInstance());
                            RouteSearchState.clearConnections();
                        }
                    } else if (!LocationReporter.hasPermission(this.getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Location is off and fine-location permission is missing.
                        ErrorDialogs.showNoLocationPermissionDialog(
                            this.getActivity());
                    } else {
                        // Permission granted but location service disabled.
                        ErrorDialogs.showNoLocationDialog(
                            this.getActivity());
                    }
                } else if (this.getString(R.string.sel_aktualisieren).equals(selected)) {
                    RouteSearchState.clearConnections();
                } else if (this.getString(R.string.sel_aktuelle_zeit).equals(selected)) {
                    RouteSearchState.setDateTime(Calendar.getInstance());
                    RouteSearchState.clearConnections();
                } else {
                    RouteSearchState.clearConnections();
                }
                // Every connection choice ends on form 14, also after a location error dialog was
                // shown.
                nextPage = RouteSearchState.getFormForId(14);
                super.switch2Next(nextPage);
                this.selectedItem = null;
            } else if (type == 4) {
                this.openItem(selectedItem);
                // Unlike a tap, this path sets neither the current time nor live data.
                RouteSearchState.loadFavoriteSimple(this.selectedItem);
                super.switch2Next(RouteSearchState.getFormForId(22));
                this.selectedItem = null;
            }
        }
    }

    @Override
    public void execute2() {
        AppLog.info("FavoritesFragment", "onHtdRegionChanged");

        FragmentActivity parent = this.getActivity();
        // Without an attached activity nothing runs and pendingAction is kept.
        if (parent != null) {
            ((NavigationCallback) parent)
                .selectMenuItem(R.id.btn_Favoriten);
            super.updateHeader(this.getString(R.string.menu_Favoriten));
            //activate the tariff
            StyleHelper.loadActiveKvp(parent);
            //reset the active process
            ((NavigationCallback) parent).onReset();
            RouteSearchState.reset();
            // Runs after TariffLoader has made the favorite's kvp active, so the ticket resolves
            // against that tariff.
            switch (this.pendingAction) {
                case 1: //Ticket
                    // A parse result of 0 counts as success; the ticket's next parameters and
                    // serialized form go to ParamStepResolver to pick the next step.
                    if (FragmentFactory.getSelection()
                        .parse(this.selectedItem.getXmlData()) == 0) {
                        Bundle activityParams = new Bundle();
                        activityParams.putIntArray("nextParams",
                            FragmentFactory.getSelection().getNextParams());
                        activityParams.putString("currTicket",
                            FragmentFactory.getSelection().serialize());

                        super.switch2Next(ParamStepResolver.resolveNextStep(activityParams, null));
                    } else { //error message
                        // On failure the outdated-tariff warning is shown and the favorite is
                        // deleted; the visible list updates on the next loadItems.
                        TariffDialogs.showOutdatedTariffWarning(parent);
                        DbHandler.getInstance(parent)
                            .deleteFavorit(this.selectedItem);
                    }
                    break;
                default:
                    break;
            }
            // Reset so later tariff loads for connections or stops do not repeat the ticket step.
            this.pendingAction = 0;
        }
    }
}
