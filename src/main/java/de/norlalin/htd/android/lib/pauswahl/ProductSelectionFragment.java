/*
 * Product selection step of ticket purchase: fills a list with products from the active tariff
 * configuration, optionally headed by a topseller entry, and turns a tap into a shared
 * TicketSelection from which ParamStepResolver picks the next screen. On resume it first checks
 * whether the stored tariff must be reloaded, and in that case the list is shown from execute2
 * instead. The topseller entry asks a GIS service for products valid at the current location, and
 * the YoungTicketPLUS entry first queries the entitlement status. Both answers arrive in
 * onDataAvailable, which dispatches on the process tag; the entitlement dialog listeners call back
 * into selectProduct, findYoungTicketIndex and deleteEntitlement.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.config.AppMetaConfig;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogPresenter;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GisObject;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Produktauswahl
 */
public class ProductSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener, Callback {

    private ListView listView = null;
    /**
     * Backing list of the adapter, holding ScreenListItem objects; loadProducts replaces it on
     * every call, and list view positions index into it directly.
     */
    private List products = new Vector();
    /**
     * Copy of the ticket parsed from the currTicket argument; it stays null without that argument
     * and is written back to FragmentFactory on back navigation.
     */
    private TicketSelection selection;
    /**
     * Topseller items from the tariff configuration, kept so the GIS answer can be filtered
     * against them.
     */
    private List topsellers = null;
    /**
     * Read once in onCreate from the app meta configuration; the topseller entry appears only when
     * this is set and topsellers exist.
     */
    private boolean topsellerEnabled = false;
    /**
     * Set once the topseller entry was placed at index 0; from then on selectProduct treats
     * position 0 as that entry.
     */
    private boolean topsellerAdded = false;

    @Override
    public String getTAG() {
        return "ProduktAuswahl";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topsellerEnabled = AppMetaConfig.getInstance(getContext()).isShowTopseller();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_list, container, false);
        this.listView = ((ListView) view.findViewById(R.id.main_listview));
        this.listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hands this fragment to the back-button handler when one exists; onPause asks the same
        // handler to refresh.
        SystemListener listener = getBackButtonHandler();
        if (listener != null) {
            listener.setItem(this);
        }
        updateHeader(getString(R.string.menu_TicketErwerb));

        int[] currentVersion = GlobalSettings.getTariffVersion((Context) getActivity());

        // The version check runs only for tariff versions above 5.4: {5,5} or {6,0} enter it,
        // while {5,4} or {4,9} go straight to showProducts.
        if (currentVersion[0] > 5 || (currentVersion[0] == 5 && currentVersion[1] > 4)) {
            SharedPreferences settings = GlobalSettings.getPrefs();
            String activeTmVersion = settings.getString("ACTIVE_TM_VERSION", "");
            int activeKvp = settings.getInt("ACTIVE_KVP", -1);

            KvpConfig2 kvpConfig = KvpConfig2.getInstance(getActivity());

            // With no stored version yet, the current KVP version is stored with a synchronous
            // commit and the products are shown without a reload.
            if (activeTmVersion.equals("")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("ACTIVE_TM_VERSION", kvpConfig.getKvpVersion());
                editor.commit();
                showProducts();
            } else if (kvpConfig.getKvpVersion().compareTo(activeTmVersion) != 0) {

                // The stored version differs from the configured one. Both are read as
                // major.minor.patch, and favourites are deleted only on a lower major, or a lower
                // minor under an equal major, e.g. stored 2.3.0 against new 2.1.4. A version with
                // fewer than three parts or a non-numeric part throws; the catch then skips only
                // the favourite deletion.
                try {
                    String[] oldVersionSegments = activeTmVersion.split("\\.");
                    int[] oldVersionInts = new int[]{
                            Integer.parseInt(oldVersionSegments[0]),
                            Integer.parseInt(oldVersionSegments[1]),
                            Integer.parseInt(oldVersionSegments[2])
                    };

                    String[] newVersionSegments = kvpConfig.getKvpVersion().split("\\.");
                    int[] newVersionInts = new int[]{
                            Integer.parseInt(newVersionSegments[0]),
                            Integer.parseInt(newVersionSegments[1]),
                            Integer.parseInt(newVersionSegments[2])
                    };

                    boolean deleteFavs = oldVersionInts[0] > newVersionInts[0] ? true : false;
                    if (!deleteFavs) {
                        deleteFavs = newVersionInts[0] == oldVersionInts[0] && oldVersionInts[1] > newVersionInts[1] ? true : false;
                    }

                    if (deleteFavs) {
                        DbHandler.getInstance(getActivity()).deleteFavoritenForKvp(activeKvp);
                        // A stored message tells the user that favourites were removed by the
                        // tariff update.
                        DbHandler.getInstance(getActivity()).insertMitteilung(new Message(getString(R.string.title_Tarifupdate), getString(R.string.msg_del_fav_on_update), false));
                    }
                } catch (Exception e) {
                }


                // After any version change the active KVP's tariff is deleted and loaded again
                // with this fragment as callback; its execute2 shows the products, so the return
                // here keeps the old list from being shown first.
                DbHandler.getInstance(getActivity()).deleteTarif(activeKvp, false);
                TariffLoader loader = new TariffLoader(getActivity(), this);
                loader.load(activeKvp);
                return;
            } else {
                showProducts();
            }
        } else {
            showProducts();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        SystemListener listener = getBackButtonHandler();
        if (listener != null) {
            // Counterpart of the registration done in onResume.
            listener.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Writes the ticket parsed from currTicket (null when none was given) back to
        // FragmentFactory before this screen is popped.
        FragmentFactory.setSelection(this.selection);
        getFragmentManager().popBackStack();
    }

    private void showProducts() {
        // The adapter is built after loading because loadProducts replaces the list object rather
        // than filling the old one.
        loadProducts();

        ProductAdapter adapter = new ProductAdapter(getActivity(), this.products, R.layout.menu_row);
        this.listView.setAdapter(adapter);

        // A non-empty session token leads to a showOnce call for it; without a token no info
        // dialog is attempted.
        String username = GlobalSettings.getSessionToken(getActivity());
        if (!StringUtils.isEmpty(username)) {
            InfoDialogPresenter.showOnce(getActivity(), username);
        }
    }

    protected void loadProducts() {
        KvpConfig2 kvpConfig = FragmentFactory.getPreferenceHelper(getActivity());

        // A new list on each call, so a reload after a tariff update does not append duplicates.
        this.products = new Vector();

        // Added before all other items so the topseller entry, when present, always sits at
        // position 0.
        addTopsellerEntry(kvpConfig, this.products);

        int[] screen2Items = null;
        String previouslySelectedTicket = null;
        // Three modes, in this order: a previous ticket filters all items by bitmask, else an
        // explicit index list picks items, else every item is listed.
        Bundle data = getArguments();
        if (data != null) {
            screen2Items = data.getIntArray("screen2Items");
            previouslySelectedTicket = data.getString("currTicket");
        }
        List<ScreenListItem> allItems = kvpConfig.getScreen2Items();
        if (previouslySelectedTicket != null) {
            Set<Long> ids = new HashSet();
            TicketSelection previousTicket = new TicketSelection();
            previousTicket.parse(previouslySelectedTicket);
            this.selection = previousTicket.copy();
            for (ScreenListItem item : allItems) {
                // Filters are bitmasks and an item passes when its area mask (index 1) shares a
                // bit with the ticket's, e.g. 0b0110 & 0b0011 = 0b0010 passes while 0b0100 &
                // 0b0011 = 0 fails.
                boolean areaRulePassed = (previousTicket.filterValues[1] & item.getFilter()[1]) > 0L;
                boolean qualityRulePassed = (previousTicket.filterValues[2] & item.getFilter()[2]) > 0L;
                // Without a valid active KVP the quality mask (index 2) decides instead of the
                // area mask.
                if (!KvpConfig2.isActiveKvpValid()) {
                    areaRulePassed = qualityRulePassed;
                }
                // Only the first passing item for each quality mask value is listed; later items
                // with the same index-2 value are dropped.
                if (areaRulePassed && !ids.contains(item.getFilter()[2])) {
                    this.products.add(item);
                    ids.add(item.getFilter()[2]);
                }
            }
        } else if (screen2Items == null) {
            this.products.addAll(allItems);
        } else {
            // Indices are 1-based: screen2Items {2, 5} adds allItems entries 1 and 4, and 0 or a
            // value above the list size throws.
            for (int filterId : screen2Items) {
                this.products.add(allItems.get(filterId - 1));
            }
        }
    }

    private void addTopsellerEntry(KvpConfig2 kvpConfig, List<ScreenListItem> products) {
        // The stored topsellers are refreshed on every load, even when the entry is not shown.
        topsellers = kvpConfig.getTopsellers();
        if (topsellers != null && topsellers.size() > 0 && topsellerEnabled) {
            // Synthetic row built from the topseller label only; selectProduct sends position 0 to
            // the location lookup and never reads this row's parameters.
            ScreenListItem topseller = new ScreenListItem(
                    -1,
                    getString(R.string.lbl_Topseller),
                    null,
                    null,
                    0,
                    0
            );
            topseller.setIcon("ic_eintrag");
            products.add(topseller);
            topsellerAdded = true;
        }
    }

    @Override
    public void onItemClick(AdapterView adapter, View view, int position, long row) {
        AppLog.debug("ProduktAuswahl", "position: " + position);
        ScreenListItem item = (ScreenListItem) this.products.get(position);

        // YoungTicketPLUS is gated by an entitlement check: when isLoggedIn() holds, a status
        // request is sent and its answer continues in onDataAvailable; otherwise only a login
        // prompt is shown.
        if(item.getTitle().equals("YoungTicketPLUS")) {
            if (isLoggedIn()) {
                String payload = buildEntitlementQuery();
                // The stored PIN serves as the session token of the request.
                String sessionToken = PinStorage.getStoredPin();
                NetworkTaskLauncher.launch(new RequestBuilder()
                        .withNetworkCallback(this)
                        .withProcess("web.GetEntitlementStatusProcess")
                        .withPayload(payload)
                        .withSession(sessionToken)
                        .withIdlingResource(getIdlingHandler())
                        .build());
            } else {
                InfoDialogs.showLoginRequired(getContext());
            }
        }
        else
        {
            selectProduct(position);
        }
    }

    /**
     * Package-visible so the entitlement dialog listeners can continue with the row that
     * findYoungTicketIndex returns.
     */
    void selectProduct(int position) {
        // Position 0 is the topseller entry only while topsellerAdded is set, and it starts the
        // location-based lookup instead of a normal selection.
        if (topsellerAdded && position == 0) {
            loadTopsellersNearby();
        } else {
            Bundle data;
            ScreenListItem item = (ScreenListItem) this.products.get(position);
            int[] nextParams = item.getNextParams();
            String previouslySelectedTicket = null;
            Bundle data2 = getArguments();
            if (data2 != null) {
                previouslySelectedTicket = data2.getString("currTicket");
            }
            data = new Bundle();
            // Continuing from a previous ticket: the shared selection is parsed again from
            // currTicket and its quality mask narrowed to the bits the item also has, e.g. 0b0110
            // & 0b0011 leaves 0b0010.
            if (previouslySelectedTicket != null) {
                FragmentFactory.getSelection().parse(previouslySelectedTicket);
                FragmentFactory.getSelection().filterValues[2] = FragmentFactory.getSelection().filterValues[2] & item.getFilter()[2];
                // The item's next parameters replace the selected ids only for a valid KVP;
                // otherwise the ids parsed from the ticket are sent on.
                if (KvpConfig2.isValidKvp(Counters.kvpId)) {
                    FragmentFactory.getSelection().setSelectedIds(nextParams);
                }
                data = new Bundle();
                data.putIntArray("nextParams", FragmentFactory.getSelection().getSelectedIds());
                data.putString("currTicket", FragmentFactory.getSelection().serialize());
            } else {
                // Starting fresh: a new shared selection gets the item's next parameters,
                // getAcceptAgbType() as passengers and the item's six filter masks at indices 0 to
                // 5.
                FragmentFactory.setSelection(new TicketSelection());
                TicketSelection ticket = FragmentFactory.getSelection();
                ticket.setSelectedIds(nextParams);
                ticket.setPassengers(item.getAcceptAgbType());
                for (int i = 0; i <= 5; i++) {
                    ticket.filterValues[i] = item.getFilter()[i];
                }
                // If the first next parameter is a filter already set on the ticket it is dropped,
                // e.g. {3, 7, 9} becomes {7, 9}; otherwise all are passed on. nextParams needs at
                // least one element, or the allocation or index fails.
                int[] ps = new int[(nextParams.length - 1)];
                if (ticket.isFilterSet(nextParams[0])) {
                    for (int i2 = 0; i2 < nextParams.length - 1; i2++) {
                        ps[i2] = nextParams[i2 + 1];
                    }
                } else {
                    ps = nextParams;
                }
                data.putIntArray("nextParams", ps);
                data.putString("currTicket", FragmentFactory.getSelection().serialize());
            }
            // The item's message goes through showOnceDialog, then ParamStepResolver picks the
            // next screen from nextParams and currTicket.
            InfoDialogPresenter.showOnceDialog(getActivity(), getString(R.string.title_Informations), KvpConfig2.getCurrentMessage(item.getMessageId()));
            switch2Next(ParamStepResolver.resolveNextStep(data, null));
        }
    }

    /**
     * Needs an activity that is a LocationService with location enabled and a last known location;
     * a missing one of these ends in a dialog instead of a request.
     */
    private void loadTopsellersNearby(){
        FragmentActivity activity = getActivity();
        if (activity == null || !((LocationService)activity).isLocationEnabled()) {
            showGpsDisabledDialog();
        }
        else {
            Location location = ((LocationService)activity).getLastLocation();
            if (location == null) {
                ErrorDialogs.showNoGpsDialog(getActivity());
            } else {
                Place2 place = new Place2(location, RouteSearchState.getPvId());
                AppLog.debug("ProduktAuswahl", place.toString());
                loadTopsellers(location);
            }
        }
    }

    private void loadTopsellers(Location location) {
        AppLog.debug("ProduktAuswahl", "call loadTopsellerWithLocation: " + location);
        // The answer arrives in onDataAvailable under the tag generic.GisServiceProcess; the
        // params carry the request body followed by two unset entries.
        DownloadTask task = new DownloadTask(this, "generic.GisServiceProcess");
        String request = buildGisQuery(location);
        String[] params = new String[] {
                request,
                null,
                null
        };
        task.execute(params);
    }

    private String buildGisQuery(Location location) {
        // The active KVP is -1 when none is stored; PV id and coordinates go in through
        // String.valueOf.
        String template = "<gisQueryTopSeller kvpId=\"$KVP$\" pv=\"$PV$\" ver=\"3.0.1\" lat=\"$LATITUDE$\" lon=\"$LONGITUDE$\"></gisQueryTopSeller>";
        String request = template
                .replace("$KVP$", String.valueOf(GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1)))
                .replace("$PV$", String.valueOf(RouteSearchState.getPvId()))
                .replace("$LATITUDE$", String.valueOf(location.getLatitude()))
                .replace("$LONGITUDE$", String.valueOf(location.getLongitude()));
        return request;
    }

    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The prompt cannot be dismissed by cancelling, so the user has to pick one of the two
        // buttons; its texts are hard-coded instead of resources.
        builder.setMessage("GPS ist deaktiviert. Für die Bestimmung Ihres Standortes wird GPS benötigt. Wollen Sie es aktivieren?")
                .setCancelable(false)
                .setPositiveButton("Einstellungen", new OpenSettingsListener(this));
        builder.setNegativeButton("Abbrechen", new CancelClickListener(this));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    @Override
    public void onDataAvailable(String tag) {
        AppLog.debug("ProduktAuswahl", "onDataAvailable(" + tag + ")" );
        // Shared result entry for the requests launched here; an error message from
        // ProcessDataHandler is checked first and wins over any tag.
        String errorMessage = ProcessDataHandler.consumeErrorMessage();
        if(StringUtils.isNotEmpty(errorMessage)) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(tag)
                    .setMessage(errorMessage)
                    .setDetails(getString(R.string.msg_Timeout))
                    .build());
        } else if(tag.equals("web.DeleteEntitlementProcess")) {
            InfoDialogs.showInfoMessage(getActivity(), getString(R.string.ent_delete_success));
        } else if(tag.equals("web.GetEntitlementStatusProcess")) {
            // An empty status gets no reaction; any other value is passed on together with canBuy.
            String entitlementStatus = ProcessDataHandler.getEntitlementStatus();
            boolean canBuy = ProcessDataHandler.isCanBuy();
            if(StringUtils.isNotEmpty(entitlementStatus)) {
                handleEntitlementStatus(entitlementStatus, canBuy);
            }
        } else if(tag.equals("generic.GisServiceProcess")) {
            List<GisObject> areas = ProcessDataHandler.getAreas();
            List<Screen2Item> topSellerItems = new ArrayList();
            // Keeps each topseller whose area mask equals 1 << (area - 1) and whose index-5 mask
            // equals 1 << (qual - 1) for some returned area, e.g. area 3 and qual 1 give masks 4
            // and 1. The test is equality, so a mask with several bits set never matches.
            for (Screen2Item topSeller : (List<Screen2Item>) topsellers) {
                for (GisObject area : areas) {
                    AppLog.debug("ProduktAuswahl", topSeller.toString());
                    AppLog.debug("ProduktAuswahl", area.toString());
                    int shiftedArea = 1 << (area.getArea() - 1);
                    int shiftedQual = 1 << (area.getQual() - 1);
                    AppLog.debug("ProduktAuswahl", "(Shifted) Area: " + shiftedArea + " / Qual: " + shiftedQual);
                    if (topSeller.getFilter()[1] == shiftedArea && topSeller.getFilter()[5] == shiftedQual) {
                        boolean addItem = false;
                        // addItem is set when an item with the same code is already collected, and
                        // the topseller is then not added again; each code appears once even when
                        // several areas match.
                        Iterator it = topSellerItems.iterator();
                        while (it.hasNext()) {
                            if (topSeller.getCode() == ((Screen2Item) it.next()).getCode()) {
                                addItem = true;
                                break;
                            }
                        }
                        if (topSellerItems.size() == 0 || !addItem)
                            topSellerItems.add(topSeller);
                    }
                }
            }

            if (topSellerItems.size() > 0) {
                switch2Next(new TopsellerSelectFragment(topSellerItems));
            } else {
                InfoDialogs.showInfoMessage(getActivity(), "Es sind leider keine Topseller an deinem Standort verfügbar.");
            }
        }
    }

    private void handleEntitlementStatus(String entitlementStatus, boolean canBuy) {
        // MISSING goes straight to the upload screen constructed with true, ACTIVE continues with
        // the YoungTicketPLUS row, AWAITING shows its dialog without a listener, and the other
        // named states show a dialog whose listener picks the next step. Any other status
        // continues only when canBuy is set.
        switch (entitlementStatus) {
            case "MISSING":
                switch2Next(new UploadEntitlementFragment(true));
                break;
            case "EXPIRED":
                CommonDialogs.showEntitlementDialog(getContext(), entitlementStatus, new ExpiredDialogListener2(this));
                break;
            case "REJECTED":
                CommonDialogs.showEntitlementDialog(getContext(), entitlementStatus, new RejectedDialogListener2(this));
                break;
            case "EXPIRING":
                CommonDialogs.showEntitlementDialog(getContext(), entitlementStatus, new ExpiringDialogListener2(this));
                break;
            case "EXPIRINGANDINCHECK":
                CommonDialogs.showEntitlementDialog(getContext(), entitlementStatus, new ExpiringInCheckListener(this));
                break;
            case "INCHECK":
                CommonDialogs.showEntitlementDialog(getContext(), entitlementStatus, new InCheckListener(this));
                break;
            case "AWAITING":
                CommonDialogs.showEntitlementDialog(getContext(), entitlementStatus, null);
                break;
            case "ACTIVE":
                selectProduct(findYoungTicketIndex());
                break;
            default:
                if(canBuy) {
                    selectProduct(findYoungTicketIndex());
                }
        }
    }

    /**
     * Package-visible for the confirm listeners; sends the same kvp and user payload as the status
     * query, and onDataAvailable reports success under the tag web.DeleteEntitlementProcess.
     */
    final void deleteEntitlement() {
        String payload = buildEntitlementQuery();
        String sessionToken = PinStorage.getStoredPin();
        NetworkTaskLauncher.launch(new RequestBuilder()
                .withNetworkCallback(this)
                .withProcess("web.DeleteEntitlementProcess")
                .withPayload(payload)
                .withSession(sessionToken)
                .withIdlingResource(getIdlingHandler())
                .build());
    }

    /**
     * Linear search by title that returns the first match, or -1 when the list has no
     * YoungTicketPLUS row.
     */
    final int findYoungTicketIndex() {
        for (int i = 0; i < products.size(); i++) {
            if(((ScreenListItem)products.get(i)).getTitle().equals("YoungTicketPLUS")) {
                return i;
            }
        }
        return -1;
    }

    @NonNull
    private String buildEntitlementQuery() {
        // The user comes from the REG_MOB preference, empty when unset, and both values are
        // concatenated into the XML fragment as they are.
        String user = GlobalSettings.getPrefs().getString("REG_MOB", "");
        return "<kvp>" + Counters.kvpId + "</kvp>" +
                "<user>" + user + "</user>" +
                "<ticketType>YoungTicketPLUS</ticketType>";
    }

    /**
     * Callback method that only shows the products; onResume passes this fragment as the
     * TariffLoader's callback.
     */
    @Override
    public void execute2() {
        showProducts();
    }
}
