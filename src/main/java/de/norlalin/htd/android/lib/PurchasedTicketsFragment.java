/*
 * Lists the user's purchased tickets from the local database and drives the actions on them. Tab 1
 * shows entries with a barcode, tab 2 shows the unique entries plus a footer, and refreshList
 * rebuilds the active adapter from the database. onStart syncs with the server when logged in and
 * online. Every network response lands in onDataAvailable, which may chain a second sync before
 * rebuilding the list. A long press builds a popup whose choice returns through
 * PurchasedTicketPopupListener to handlePopupAction. Buy-again and favorite start a TariffLoader
 * with this fragment as Callback, and its execute2 navigates using selectedTicket and
 * buyAgainMode.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Ticket2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogPresenter;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.dialog.view.fingerprint.FingerprintDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.system.SystemListener;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.ConnectivityCheck;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.NotificationHandler;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TariffLoader;
import de.norlalin.htd.ipsi.IpsiChecker;

public class PurchasedTicketsFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataListener, Callback {

    /**
     * Filled in onStart from PinStorage.getStoredPin() and sent as the session of every sync
     * request.
     */
    private String syncTimestamp;

    private ListView listView = null;

    /**
     * Backing list for tab 1; refreshList clears and refills this same instance instead of
     * replacing it.
     */
    private List ticketList = new ArrayList();

    /**
     * Backing list for tab 2. onCreateView replaces the initial list with the database result, and
     * refreshList then clears and refills it in place.
     */
    private List sectionList = new ArrayList();

    /**
     * Ticket the current action applies to. It is set by a tab 2 tap or any long press, and read
     * by buildPopupItems, handlePopupAction and execute2.
     */
    private Ticket2 selectedTicket = null;

    private View footerView = null;

    /**
     * Package-private so StornoPinCallback can store the entered PIN before sending the
     * cancellation request.
     */
    String pin = "";

    /**
     * Ticket id captured for the fingerprint path of a cancellation; StornoPinCallback reads it
     * when the PIN text arrives.
     */
    String selectedTicketId = "";

    /**
     * Decides what execute2 does after tariff loading: true resolves the next purchase step, false
     * (favorite path) switches to this fragment.
     */
    private boolean buyAgainMode = true;

    /**
     * Cleared by openTicket so that returning from the detail view skips one automatic sync;
     * onStart sets it back to true.
     */
    private boolean reloadOnStart = true;

    private Button tabButtonTickets = null;

    private Button tabButtonSections = null;

    private boolean loggedIn = false;

    /**
     * Active tab, 1 for barcode tickets and 2 for unique entries. onCreateView, refreshList, the
     * click handlers and the options menu all branch on it.
     */
    private int currentTab = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.frag_list_tabs, container, false);

        this.listView = (ListView) view.findViewById(R.id.main_listview);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);

        // Inflated once without a parent; showTab adds it to the list only for tab 2 and removes
        // it for tab 1.
        this.footerView = inflater.inflate(R.layout.footer_multiridetickets, null, false);

        this.tabButtonTickets = (Button) view.findViewById(R.id.btn_tab_1);
        this.tabButtonSections = (Button) view.findViewById(R.id.btn_tab_2);

        // The cast requires the database to return a Vector; this list decides whether the tab bar
        // is shown.
        this.sectionList = (Vector) DbHandler.getInstance(getActivity()).getUniqueBerechtigungen();

        // With no unique entries the tab bar is hidden and no tab listeners are set. The list is
        // then filled by refreshList in onResume.
        if ((this.sectionList == null) || !(this.sectionList.size() > 0.)) {
            final View viewBar = view.findViewById(R.id.ll_reiter);
            viewBar.setVisibility(View.GONE);
        } else {
            this.tabButtonTickets.setOnClickListener(this);
            this.tabButtonSections.setOnClickListener(this);

            // showTab also calls refreshList, so the list is filled here as well.
            showTab(currentTab);
        }

        return view;
    }

    /**
     * Switches tabs by disabling the active tab's button, adjusting the footer and rebuilding the
     * list. Any id other than 1 or 2 still becomes currentTab; refreshList then leaves the adapter
     * unchanged unless both lists are empty.
     */
    private void showTab(final int tabId) {
        switch (tabId) {
            case 1:
                this.tabButtonTickets.setEnabled(false);
                this.tabButtonSections.setEnabled(true);

                this.listView.removeFooterView(this.footerView);

                break;

            case 2:
                this.tabButtonTickets.setEnabled(true);
                this.tabButtonSections.setEnabled(false);

                // The footer is added as not selectable, so it does not act as a list item.
                this.listView.addFooterView(this.footerView, null, false);

                break;
        }

        this.currentTab = tabId;
        refreshList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stored PIN is read again on every start, so the next sync uses its current value.
        this.syncTimestamp = PinStorage.getStoredPin();
        this.loggedIn = isLoggedIn();

        // Skips the sync when logged out or when coming back from openTicket, and rearms the flag
        // for the next start. Example: after opening a ticket and pressing back, reloadOnStart is
        // false, so this start sends no request but the following one does.
        if (!this.loggedIn || !this.reloadOnStart) {
            this.reloadOnStart = true;
        } else if (ConnectivityCheck.isConnected(getContext())) {
            // true here only turns off retries on the request; see syncTickets.
            syncTickets(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While resumed, this fragment is registered with the back-button handler; onPause and
        // onBackPressed call refresh on the same handler.
        final SystemListener b = getBackButtonHandler();

        if (b != null) {
            b.setItem(this);
        }

        refreshList();
    }

    @Override
    public void onPause() {
        final SystemListener b = getBackButtonHandler();

        if (b != null) {
            b.refresh();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        final SystemListener b = getBackButtonHandler();

        if (b != null) {
            b.refresh();
        }

        final Navigator handler = getNavigationHandler();

        if (handler != null) {
            // Leaving this screen by back puts the navigator in the back-stack mode of the home
            // button.
            handler.setBackStackMode(R.id.btn_Home);
        }
    }

    /**
     * Einträge (neu) laden und an UI übergeben
     */
    private void refreshList() {
        // Each rebuild first cancels the ticket notification.
        NotificationHandler.getInstance(this.getActivity().getApplicationContext()).cancelTicketNotification();

        this.ticketList.clear();
        // Both lists are reloaded fully from the database on each call, so entries deleted locally
        // disappear at once.
        this.ticketList.addAll(DbHandler.getInstance(getActivity()).getBerechtigungenWithBarcode());

        this.sectionList.clear();
        this.sectionList.addAll(DbHandler.getInstance(getActivity()).getUniqueBerechtigungen());

        // When both queries are empty, a placeholder row from makeEmptyList is shown, tap handling
        // is removed and m_isEmptyListShown is set. Long press stays active and then starts a
        // manual sync in onItemLongClick.
        if ((this.ticketList.size() == 0) && (this.sectionList.size() == 0)) {
            // Liste ist leer
            makeEmptyList();
            this.m_isEmptyListShown = true;

            final SimpleAdapter emptyListAdapter = new SimpleAdapter(getActivity(),
                    this.m_myListNoEntry, R.layout.menu_row_text_only,
                    new String[]{"title"}, new int[]{R.id.txt_title});
            this.listView.setAdapter(emptyListAdapter);
            this.listView.setOnItemClickListener(null);
        } else if (this.currentTab == 1) {
            this.m_isEmptyListShown = false;

            final TicketListAdapter ticketAdapter = new TicketListAdapter(getActivity(), this.ticketList,
                    R.layout.gekaufte_tickets_listitem);
            this.listView.setAdapter(ticketAdapter);
            this.listView.setOnItemClickListener(this);
        } else if (this.currentTab == 2) {
            this.m_isEmptyListShown = false;

            final TicketSectionAdapter berechtigungAdapter = new TicketSectionAdapter(getActivity(),
                    this.sectionList, R.layout.gekaufte_abschnitte_listitem);
            this.listView.setAdapter(berechtigungAdapter);
            this.listView.setOnItemClickListener(this);
        }

        updateHeader(this.getString(R.string.menu_TicketGekaufte));
    }

    @Override
    public void onItemClick(final AdapterView a, final View v, final int position, final long id) {
        // Taps on the placeholder row are ignored, in addition to the listener removal in
        // refreshList.
        if (!this.m_isEmptyListShown) {
            if (this.currentTab == 1) {
                openTicket((Ticket2) a.getItemAtPosition(position));
            } else if (this.currentTab == 2) {
                // Tab 2 taps start buy-again directly: the ticket becomes selectedTicket,
                // buyAgainMode is set, and TariffLoader gets this fragment as Callback, whose
                // execute2 continues the purchase.
                final Ticket2 b = (Ticket2) a.getItemAtPosition(position);
                this.selectedTicket = b;

                this.buyAgainMode = true;

                final TariffLoader c = new TariffLoader(getActivity(), this);
                c.load(this.selectedTicket.getKvpId());
            }
        }
    }

    @Override
    public BaseFragment reset() {
        return null;
    }

    /**
     * Opens the detail view, passing the ticket object directly and its id as the "ticketID"
     * argument. reloadOnStart is cleared so returning to this list does not sync.
     */
    private void openTicket(final Ticket2 pTicket) {
        final TicketDetailFragment f = new TicketDetailFragment();
        f.setTicket(pTicket);
        final Bundle args = new Bundle();
        args.putString("ticketID", pTicket.getTicketId());

        f.setArguments(args);

        this.reloadOnStart = false;
        super.switch2Next(f);
    }

    @Override
    public boolean onItemLongClick(final AdapterView parent, final View view,
                                   final int position, final long id) {
        // Read up front because buildPopupItems offers the update entry only when this
        // registration value is set.
        final String reg_mob = GlobalSettings.getPrefs().getString("REG_MOB", "");

        // On the placeholder row, a long press is a manual sync when logged in, with retries left
        // on.
        if (this.m_isEmptyListShown) {
            if (this.loggedIn) {
                syncTickets(false);
            } else {
                ErrorDialogs.showNotRegistered(getActivity());
            }
        } else {

            // If currentTab is neither 1 nor 2, the previous selectedTicket is kept.
            if (this.currentTab == 1) {
                this.selectedTicket = (Ticket2) this.ticketList.get(position);
            } else if (this.currentTab == 2) {
                this.selectedTicket = (Ticket2) this.sectionList.get(position);
            }

            // Returning false leaves a blank ticket without a popup and does not consume the long
            // press.
            if (this.selectedTicket.isBlank()) {
                return false;
            }

            final List pItems = buildPopupItems(reg_mob);

            // An empty popup is not shown, yet the long press is still consumed by the true
            // return.
            if (pItems.size() != 0) {
                ListPopups.showListPopup(getActivity(), pItems, new PurchasedTicketPopupListener(this));
            }

        }

        return true;
    }

    // --Web Service--

    private void syncTickets(final boolean showProgressDialog) {
        // Requests the ticket list (getticketslist) from the ticket store, with this fragment as
        // network callback and the stored PIN as session; the answer comes back through
        // onDataAvailable.
        final RequestBuilder request = new RequestBuilder()
                .withNetworkCallback(this).withProcess("generic.SyncTicketStoreProzess")
                .withPayload("<syncStore/><ticketsynchronization><getticketslist/></ticketsynchronization>")
                .withSession(this.syncTimestamp).withIdlingResource(getIdlingHandler());

        // The parameter only controls retries: true disables them, as for the onStart and menu
        // syncs, while the long-press sync keeps them.
        if (showProgressDialog) {
            request.disableRetry();
        }

        NetworkTaskLauncher.launch(request.build());
    }

    @Override
    public void onDataAvailable(final String processId) {
        final String error = ProcessDataHandler.consumeErrorMessage();

        // An error message, if any, is shown in a dialog and the rest is skipped, so the list is
        // not rebuilt after a failed request.
        if (error.length() != 0) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setMessage(error).build());
        } else {

            // Only the cancellation process gets a confirmation toast; the list update below still
            // follows.
            if (processId.compareTo("web.ManageTicketsProzess") == 0) {
                Toast.makeText(getActivity(), this.getString(R.string.info_ticket_storniert),
                        Toast.LENGTH_LONG).show();
            }

            // While ProcessDataHandler reports busy, a follow-up gettickets request is chained
            // when logged in, and the flag is cleared. That response re-enters here and, if busy
            // stays false, reaches the rebuild branch.
            if (ProcessDataHandler.isBusy()) {

                if (this.loggedIn) {
                    NetworkTaskLauncher.launch(new RequestBuilder()
                            .withNetworkCallback(this)
                            .withProcess("generic.SyncTicketStoreProzess")
                            .withPayload("<syncStore/><ticketsynchronization><gettickets/></ticketsynchronization>")
                            .withSession(this.syncTimestamp)
                            .withIdlingResource(getIdlingHandler()).build());
                }

                ProcessDataHandler.setBusy(false);

            } else {
                // The response can arrive after the fragment has left its activity; then nothing
                // is rebuilt.
                if (getActivity() != null) {
                    refreshList();

                    // Unique entries exist, so the tab bar is shown and its listeners set, since
                    // onCreateView skips both when it hid the bar. The footer is removed first so
                    // showTab(2) adds it only once.
                    if (this.sectionList.size() != 0) {
                        final View viewBar = findViewById(R.id.ll_reiter);
                        viewBar.setVisibility(View.VISIBLE);

                        this.tabButtonTickets.setOnClickListener(this);
                        this.tabButtonSections.setOnClickListener(this);

                        this.listView.removeFooterView(this.footerView);

                        showTab(this.currentTab);
                    } else {
                        final View viewBar = findViewById(R.id.ll_reiter);
                        viewBar.setVisibility(View.GONE);

                        showTab(1);
                    }
                }
            }
        }

    }

    /**
     * Callback entry for the TariffLoader started with this fragment. It turns selectedTicket's
     * favorite string into the shared selection and moves on to the next screen.
     */
    @Override
    public void execute2() {
        final Bundle currentValues = new Bundle();
        final String favorite = this.selectedTicket.getFavorit();
        final FragmentActivity activity = getActivity();
        // Ticket laden
        if (activity != null) {
            // An empty favorite string means the ticket cannot be rebuilt, so only a toast is
            // shown. The header and menu resets below run in both cases.
            if (!favorite.equals("")) {
                try {
                    // Parsing fills FragmentFactory's shared selection; its next-step parameters
                    // and serialized form go into the bundle that ParamStepResolver reads.
                    FragmentFactory.getSelection().parse(favorite);
                    currentValues.putIntArray("nextParams", FragmentFactory.getSelection().getNextParams());
                    currentValues.putString("currTicket", FragmentFactory.getSelection().serialize());
                } catch (final NullPointerException e) {
                    // On a NullPointerException during parsing, the method returns before any
                    // navigation or resets.
                    AppLog.error("GekaufteTickets", "EXCEPTION CAUGHT!!!!!!");
                    return;
                }

                ((NavigationCallback) activity).onReset();

                // Buy-again jumps to the purchase step the parameters resolve to; the favorite
                // path stays on this fragment.
                if (this.buyAgainMode) {
                    final BaseFragment reconNextParams = ParamStepResolver.resolveNextStep(currentValues, null);
                    super.switch2Next(reconNextParams);
                } else {
                    super.switch2Next(this);
                }
            } else {
                Toast.makeText(activity, getString(R.string.cannot_buy_again), Toast.LENGTH_SHORT).show();
            }

            updateHeader(getString(R.string.menu_TicketGekaufte));
            // The active kvp style is reloaded, the regions menu entry is selected and the route
            // search state is reset after either outcome.
            StyleHelper.loadActiveKvp(activity);

            ((NavigationCallback) activity).selectMenuItem(R.id.btn_Regionen);
            ((NavigationCallback) activity).onReset();

            RouteSearchState.reset();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Tab 1 inflates the update menu in place of the base menu; other tabs get the base menu.
        if (this.currentTab == 1) {
            inflater.inflate(R.menu.main_menu_update, menu);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Base handling runs first. The update item is handled here only if it was not consumed
        // and the user is logged in.
        boolean returnValue = super.onOptionsItemSelected(item);

        if (!returnValue) {
            if (this.loggedIn && (item.getItemId() == R.id.menu_item_UpdateList)) {
                if (this.currentTab == 1) {
                    syncTickets(true);
                    returnValue = true;
                } else if (this.currentTab == 2) {
                    InfoDialogPresenter.showOnceDialog(getActivity(), getString(R.string.title_Hinweis),
                            getString(R.string.msg_Mehrfahrtenkarten));
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    @Override
    protected String getTAG() {
        return "GekaufteTickets";
    }

    @Override
    public void onClick(final View b) {
        if (b == this.tabButtonTickets) {
            showTab(1);
        } else if (b == this.tabButtonSections) {
            showTab(2);

            // Every switch to tab 2 asks InfoDialogPresenter for the hint, passing a label as the
            // last argument.
            InfoDialogPresenter.showDialogWithLabel(getActivity(), getString(R.string.title_Hinweis),
                    getString(R.string.msg_Mehrfahrtenkarten), "DO_NOT_SHOW_MEHRFAHRTEN");
        }
    }

    /**
     * Builds the long-press entries for selectedTicket in a fixed order: buy again, favorite,
     * delete or cancel, update.
     */
    private List buildPopupItems(final String reg_mob) {
        // Liste von PopUp Einträgen
        final List pItems = new ArrayList();

        // Einträge dem PopUp hinzufügen
        if (!IpsiChecker.isIpsiKvp(getActivity(), this.selectedTicket.getKvpId()) && !this.selectedTicket.getBeschreibung().contains("moBiel ClipTicket")) {

            // Reached only when IpsiChecker does not flag the kvp and the description lacks the
            // first marker; the second marker also blocks buy again.
            if (!this.selectedTicket.getBeschreibung().contains("YoungTicketPLUS")) {
                pItems.add(new PopupItem(getString(R.string.polish_command_tick_nochmal)));
            }

        }

        // Adding to favorites needs a non-empty favorite string and the same three exclusions as
        // buy again.
        if ((this.selectedTicket.getFavorit().length() != 0) && !this.selectedTicket.getBeschreibung().contains("moBiel ClipTicket") && !this.selectedTicket.getBeschreibung().contains("YoungTicketPLUS") && !IpsiChecker.isIpsiKvp(getActivity(), this.selectedTicket.getKvpId())) {
            pItems.add(new PopupItem(getString(R.string.lbl_zu_Favoriten)));
        }

        // An entry without a barcode can only be deleted. One with a barcode can only be
        // cancelled, and only before its cancellation deadline.
        if (this.selectedTicket.getBarcode().length() == 0) {
            pItems.add(new PopupItem(getString(R.string.polish_command_delete)));
        } else {

            final Calendar end = DateUtil.parseXmlDate(this.selectedTicket.getStornoEnde());
            final Calendar now = Calendar.getInstance();

            // An unparsable deadline gives null and no cancel entry. Example: with a deadline of
            // 10:00 and now 9:30, cancel is offered; at 10:00 or later it is left out.
            if ((end != null) && (now.getTimeInMillis() < end.getTimeInMillis())) {
                pItems.add(new PopupItem(getString(R.string.polish_command_tick_storno)));
            }
        }

        if (!TextUtils.isEmpty(reg_mob)) {
            pItems.add(new PopupItem(getString(R.string.mi_UpdateList)));
        }

        return pItems;
    }

    /**
     * Dispatches the popup choice by comparing it with the same localized labels that
     * buildPopupItems used, so the label text itself is the command.
     */
    final void handlePopupAction(final String selection) {
        if (getString(R.string.polish_command_tick_nochmal).equals(selection)) {
            // nochmal kaufen
            this.buyAgainMode = true;
            final TariffLoader c = new TariffLoader(getActivity(), this);
            // The tariff load for the ticket's kvp hands over to execute2, which rebuilds the
            // purchase from the favorite string.
            c.load(this.selectedTicket.getKvpId());

            AnalyticsEvents.sendViewItemEvent("buy_again");
        } else if (getString(R.string.lbl_zu_Favoriten).equals(selection)) {
            // In die Favoriten übernehmen
            this.buyAgainMode = false;
            // The favorite must be parsed into the shared selection before toDbTicket() is stored.
            FragmentFactory.getSelection().parse(this.selectedTicket.getFavorit());

            // The tariff load also runs here, so execute2 later takes its favorite-path branch
            // with buyAgainMode false.
            final TariffLoader c = new TariffLoader(getActivity(), this);
            c.load(this.selectedTicket.getKvpId());

            // Counters.kvpId is set before storing; storeFavorit returning false selects the
            // already-saved message.
            Counters.kvpId = this.selectedTicket.getKvpId();
            final boolean success = DbHandler.getInstance(getActivity()).storeFavorit(FragmentFactory.getSelection().toDbTicket());

            final int successInt = success ? R.string.msg_TicketFavoritGespeichert
                    : R.string.msg_TicketFavoritBereitsGespeichert;

            Toast.makeText(getActivity(), getString(successInt), Toast.LENGTH_SHORT)
                    .show();
        } else if (getString(R.string.polish_command_tick_rueck).equals(selection)) {
            // Rückgabe
            try {
                final TariffLoader c = new TariffLoader(getActivity(), this);
                c.load(this.selectedTicket.getKvpId());

                throw new Exception();
            } catch (final Exception e) {
                ErrorDialogs.showNoReturnTripDialog(getActivity());
            }
        } else if (getString(R.string.polish_command_delete).equals(selection)) {
            // löschen
            DbHandler.getInstance(getActivity()).deleteBerechtigung(
                    this.selectedTicket.getTicketId());

            // The local row is deleted first. The server copy is deleted only if isLoggedIn() is
            // true now, checked afresh rather than from the loggedIn field.
            if (isLoggedIn()) {
                NetworkTaskLauncher.launch(new RequestBuilder()
                        .withNetworkCallback(this)
                        .withProcess("generic.SyncTicketStoreProzess")
                        .withPayload("<syncStore/><ticketsynchronization><deleteticket ticket=\""
                                + this.selectedTicket.getTicketId()
                                + "\" kvp=\"" + this.selectedTicket.getKvpId() + "\"/></ticketsynchronization>")
                        .disableRetry().withSession(this.syncTimestamp)
                        .withIdlingResource(getIdlingHandler()).build());
            }

            // The list refreshes at once from the database without waiting for the server reply.
            refreshList();

        } else if (this.getString(R.string.polish_command_tick_storno).equals(selection)) {

            final DbHandler db = DbHandler.getInstance(this.getActivity());
            final String uid = db.getConfigItem("uid");

            // A non-empty uid config entry is required; without it a login-required dialog is
            // shown.
            if (uid.length() > 0) {
                final String storedPin = GlobalSettings.getPrefs().getString("STORED_PIN", "");

                // Without a stored PIN, the fingerprint dialog asks for it and StornoPinCallback
                // sends the request using selectedTicketId. With a stored PIN, the request goes
                // out directly with the PIN as session.
                if (storedPin.length() == 0) {
                    FingerprintDialogs.showFingerprintLogin(this.getActivity(), new StornoPinCallback(this));
                    this.selectedTicketId = this.selectedTicket.getTicketId();
                } else {
                    this.pin = storedPin;
                    NetworkTaskLauncher.launch(new RequestBuilder()
                            .withNetworkCallback(this)
                            .withProcess("web.ManageTicketsProzess")
                            .withPayload("<ticket>" + this.selectedTicket.getTicketId() + "</ticket>")
                            .withAction("storniereTicket")
                            .withSession(this.pin)
                            .withIdlingResource(getIdlingHandler())
                            .build());
                }
            } else {
                ErrorDialogs.showLoginRequiredDialog(this.getActivity());
            }
        } else if (this.getString(R.string.mi_UpdateList).equals(selection)) {
            final String regMob = GlobalSettings.getPrefs().getString("REG_MOB", "");

            // Registration is read again at selection time rather than reusing the value used to
            // build the popup.
            if (!TextUtils.isEmpty(regMob)) {
                syncTickets(true);
            } else {
                ErrorDialogs.showNotRegistered(this.getActivity());
            }
        }
    }
}
