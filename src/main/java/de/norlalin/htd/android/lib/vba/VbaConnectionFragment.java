/*
 * Shows the selected connection of a route search as a list. The user can page to earlier or later
 * connections, open map directions for a leg, read item info, or press continue when ticket data
 * exists. Shared state lives in RouteSearchState: the connection list, the selected index and the
 * search context. onResume passes the current result through onDataAvailable, which rebuilds the
 * rows and binds the views, or shows an error when there are none. When the selected index falls
 * outside the list, the build methods move the search context to the previous or next page and
 * start a DownloadTask with this fragment as listener. One GlobalSettings check picks both the row
 * builder and the adapter.
 */
package de.norlalin.htd.android.lib.vba;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.api.MapLinks;
import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.ausk.ConnectionItem;
import de.norlalin.htd.android.lib.ausk.TransportLeg;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dbobj.ScheduledPlace;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogPresenter;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenListItem;
import de.norlalin.htd.android.lib.util.ConnectivityCheck;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class VbaConnectionFragment extends BaseFragment implements DialogInterface.OnClickListener,
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        DataListener {
    /**
     * Rows shown by the list. rebuildConnections refills it, while buildConnectionsFromResult and
     * reset replace the list object, so bindViews must create a new adapter after each rebuild to
     * show the new rows.
     */
    private ArrayList connections = new ArrayList();
    private ListView connectionList = null;
    private Button continueButton = null;
    private VbaConfig vbaConfig = null;
    /**
     * Analytics data for the pending request. requestConnections sets it, the next onDataAvailable
     * sends it and then resets it to an empty build.
     */
    private SearchParams analyticsParams;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // onStart runs after this and always overwrites the field with the value from the
            // arguments.
            vbaConfig = (VbaConfig) savedInstanceState.getSerializable("keyVbaConfig");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("keyVbaConfig", vbaConfig);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.screen_vba_verbindung, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Requires arguments to be set. The value read here replaces any restored one and is
        // handed to the adapter in bindViews.
        vbaConfig = (VbaConfig) getArguments().getSerializable("keyVbaConfig");
    }

    /**
     * Each resume replays the current result through onDataAvailable, which rebuilds and binds the
     * list or shows the no-results dialog. It also sends an analytics search event each time.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateHeader(getString(R.string.menu_VBA));
        // Start and destination come from the shared RouteSearchState and must be non-null here.
        final Place2 f = RouteSearchState.getFrom();
        final Place2 t = RouteSearchState.getTo();

        final TextView tvStart = (TextView) findViewById(R.id.tv_Start);
        final TextView tvZiel = (TextView) findViewById(R.id.tv_Ziel);

        tvStart.setText(f.getStreet());
        tvZiel.setText(t.getStreet());

        // vorhandenes Auskunftsergebnis wie ein frisch geladenes verarbeiten
        onDataAvailable("generic.AuskunftProzess");
    }

    /**
     * Needs a valid selected index; the build methods set it to 0 or size - 1 whenever it falls
     * out of range. The continue button gets a listener and is enabled only when the selected
     * connection has ticket data; the validity text is shown either way. The adapter type follows
     * the same GlobalSettings check as rebuildConnections, so the rows match the adapter that
     * displays them.
     */
    private void bindViews() {
        connectionList = (ListView) findViewById(R.id.lv_verbindungen);
        final Connection2 c = RouteSearchState.getConnections().get(RouteSearchState.getSelectedIndex());

        continueButton = (Button) findViewById(R.id.continue_btn);
        final String gueltigkeit = c.getValidityText();
        if (c.getTicketData() == null) {
            continueButton.setOnClickListener(null);
            final TextView jetzt = (TextView) findViewById(R.id.text2);
            jetzt.setText(gueltigkeit);
            continueButton.setEnabled(false);

        } else {
            // Weiterkaufe-Button aktivieren
            continueButton.setOnClickListener(this);
            final TextView jetzt = (TextView) findViewById(R.id.text2);
            jetzt.setText(gueltigkeit);
            continueButton.setEnabled(true);
        }

        if (GlobalSettings.isDefaultVbaLayout(getActivity())) {
            connectionList.setAdapter(new VbaConnectionAdapter(getActivity(), connections, vbaConfig));

        } else {
            connectionList.setAdapter(new VbaConnectionLegacyAdapter(getActivity(), connections, vbaConfig));
        }
        connectionList.setOnItemClickListener(this);

        final View vStartZiel = findViewById(R.id.start_ziel);
        vStartZiel.setOnClickListener(this);

        final View btnFrueher = findViewById(R.id.btn_frueher);
        btnFrueher.setOnClickListener(this);

        final View btnSpaeter = findViewById(R.id.btn_spaeter);
        btnSpaeter.setOnClickListener(this);
    }

    /**
     * The query pair holds the analytics parameters first and the query string second; a null
     * first part falls back to empty parameters. The request name matches the one onResume
     * replays, so fresh and existing results are handled the same way.
     */
    private void requestConnections() {
        final DownloadTask task = new DownloadTask(this, "generic.AuskunftProzess");

        final Pair threeQuerys = RouteSearchState.createQuery(RouteSearchState.buildOptionsString(getActivity()));

        // Extract the data required by the analytics library
        analyticsParams = threeQuerys.first == null ? new SearchParamsBuilder().build() : (SearchParams) threeQuerys.first;

        task.execute((String) threeQuerys.second, "inf", null); // $NON-NLS-1$
    }

    /**
     * An empty result shows an error dialog titled with the request name, with its message taken
     * from RouteSearchState's pending message. Otherwise the rows are rebuilt and bound. The
     * search event is sent in both cases.
     */
    @Override
    public void onDataAvailable(final String requestName) {
        if (RouteSearchState.getConnections().size() == 0) {
            ErrorDialogs.showErrorModelDialog(new de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(requestName)
                    .setMessage(RouteSearchState.popPendingMessage())
                    .setDetails(getString(R.string.err_keine_Ergebnisse))
                    .build()
            );

        } else {
            rebuildConnections();
            bindViews();
        }

        AnalyticsEvents.sendSearchEvent(requestName, ProcessDataHandler.consumeErrorMessage(), analyticsParams);
        // Resets the params so that a later replay from onResume does not report this search's
        // data again.
        analyticsParams = new SearchParamsBuilder().build();
    }

    /**
     * The builder must match the adapter. The default layout gets one row per item, while the
     * legacy layout gets separate departure, transport, info, stopover and arrival rows.
     */
    private void rebuildConnections() {
        connections.clear();
        if (GlobalSettings.isDefaultVbaLayout(getActivity())) {
            buildConnectionsFromResult();

        } else {
            buildConnectionsList();
        }
    }

    /**
     * Legacy layout. For the selected connection, each item adds a departure row, a transport row,
     * an info row only when it has info text, one row per stopover, and an arrival row. If the
     * selected index is out of range, the method instead moves the search context one page back or
     * forward and starts a new request.
     */
    private void buildConnectionsList() {
        int i = 0;
        final int selIdx = RouteSearchState.getSelectedIndex();
        final int size = RouteSearchState.getConnections().size();

        if (selIdx >= 0 && selIdx < size) {
            final Connection2 c = RouteSearchState.getConnections().elementAt(selIdx);
            final List<ConnectionRow> rows = new ArrayList<>();

            for (ConnectionItem item : c.getItems()) {
                final TransportLeg leg = item.getLeg();

                final ConnectionRow departureRow = new ConnectionRow();
                departureRow.setConnection(item);
                departureRow.setFromName(item.getFrom().getStreet());
                departureRow.setStartTime(DateUtil.formatTime(item.getPlannedDeparture()));
                departureRow.setStartDate(DateUtil.formatGermanDate(item.getPlannedDeparture()));
                departureRow.setStartTimeAlt(DateUtil.formatTime(item.getActualDeparture()));
                departureRow.setStartDateAlt(DateUtil.formatGermanDate(item.getActualDeparture()));
                departureRow.setRowType(1); // Abfahrt
                rows.add(departureRow);

                final ConnectionRow transportRow = new ConnectionRow();
                transportRow.setConnection(item);
                transportRow.setLineText(leg.getLineText());
                transportRow.setDirectionText(leg.getDirectionText());
                transportRow.setTypeCode(leg.getTypeCode());
                transportRow.setText(formatConnectionText(item, leg));
                transportRow.setIconRes(leg.getVehicleIconRes());
                transportRow.setRowType(2); // Verkehrsmittel
                rows.add(transportRow);

                final ConnectionRow infoRow = new ConnectionRow();
                if (StringUtils.isNotEmpty(item.getInfoText())) {
                    infoRow.setConnection(item);
                    infoRow.setInfoText(item.getInfoText());
                    infoRow.setRowType(3); // Information
                    rows.add(infoRow);
                }

                for (final ScheduledPlace halt : item.getStopovers()) {
                    final ConnectionRow stopRow = new ConnectionRow();
                    stopRow.setConnection(item);
                    stopRow.setToName(halt.getStreet());
                    stopRow.setRowType(15); // Zwischenhalt

                    // Either time may be null; its fields then stay unset.
                    if (halt.getActualTime() != null) {
                        stopRow.setArrivalTime(DateUtil.formatTime(halt.getActualTime()));
                        stopRow.setArrivalDate(DateUtil.formatGermanDate(halt.getActualTime()));
                    }

                    if (halt.getPlannedTime() != null) {
                        stopRow.setArrivalTimeAlt(DateUtil.formatTime(halt.getPlannedTime()));
                        stopRow.setArrivalDateAlt(DateUtil.formatGermanDate(halt.getPlannedTime()));
                    }

                    rows.add(stopRow);
                }

                final ConnectionRow arrivalRow = new ConnectionRow();
                arrivalRow.setConnection(item);
                arrivalRow.setToName(item.getTo().getStreet());
                arrivalRow.setArrivalTime(DateUtil.formatTime(item.getPlannedArrival()));
                arrivalRow.setArrivalDate(DateUtil.formatGermanDate(item.getPlannedArrival()));
                arrivalRow.setArrivalTimeAlt(DateUtil.formatTime(item.getActualArrival()));
                arrivalRow.setArrivalDateAlt(DateUtil.formatGermanDate(item.getActualArrival()));
                arrivalRow.setRowType(4); // Ankunft
                rows.add(arrivalRow);
            }

            // Ankunft und direkt folgende Abfahrt zu einer Umstiegszeile zusammenfassen
            for (; i < rows.size(); i++) {
                final ConnectionRow row = rows.get(i);

                // An arrival directly followed by a departure becomes one transfer row. For
                // example, items A and B without info or stops build dep A, trans A, arr A, dep B,
                // trans B, arr B, and the list receives dep A, trans A, transfer, trans B, arr B.
                if (row.getRowType() == 4
                        && i + 1 < rows.size()
                        && rows.get(i + 1).getRowType() == 1) {
                    final ConnectionRow nextRow = rows.get(i + 1);
                    row.setRowType(5); // Umstieg
                    row.setStartTime(nextRow.getStartTime());
                    row.setStartDate(nextRow.getStartDate());
                    row.setStartTimeAlt(nextRow.getStartTimeAlt());
                    row.setStartDateAlt(nextRow.getStartDateAlt());
                    row.setFromName(nextRow.getFromName());
                    // Keeps the next item, so the transfer row holds both its arriving and its
                    // departing leg.
                    row.setStartConnection(nextRow.getConnection());
                    connections.add(row);
                    // Skips the departure row that was just merged into this one.
                    i++;

                } else {
                    connections.add(row);
                }
            }

        } else {
            // An index below 0 loads the page before the first connection; an index at or past
            // size loads the page after the last. For example, size 3 and index 3 take the next
            // context of element 2 and set the index to 2. At least one connection must exist.
            if (selIdx < 0) {
                final Connection2 connTemp = RouteSearchState.getConnections().elementAt(0);
                RouteSearchState.setSearchContext(connTemp.getPreviousContext());
                i = 0;

            } else {
                final Connection2 connTemp = RouteSearchState.getConnections().elementAt(size - 1);
                RouteSearchState.setSearchContext(connTemp.getNextContext());
                i = size - 1;
            }
            RouteSearchState.setSelectedIndex(i);
            // The index is set into range before the request, so the bindViews call that follows
            // still finds a connection.
            requestConnections();
        }
    }

    /**
     * Legs with type code -1 get the duration, and the distance when it is positive, in
     * parentheses. For example, type text 'Walk', 5 minutes, a unit resource of 'min' and a
     * distance of 0.35 give 'Walk (5 min, 350 m)'. Other legs get the type text alone.
     */
    private String formatConnectionText(final ConnectionItem item, final TransportLeg leg) {
        final StringBuffer text = new StringBuffer();

        if (leg.getTypeCode() == -1) {
            double luftlinie = 0;

            // Sicherstellen, dass sowohl Start- wie Zieladresse mit
            // Koordinaten versehen sind
            if (item.getFrom().getLocation() != null
                    && item.getTo().getLocation() != null) {
                luftlinie = calculateDelay(item);
            }

            text.append(leg.getTypeText());
            text.append(" (").append(leg.getDurationMinutes());
            text.append(" ").append(getString(R.string.relZeit_Minuten)); //$NON-NLS-1$

            if (luftlinie > 0) {
                // Multiplikation mit 1000 wegen double in Meter umwandeln
                text.append(", ").append((int) (luftlinie * 1000)).append(" m");
            }
            text.append(")");
        } else {
            text.append(leg.getTypeText());
        }

        return text.toString();
    }

    private double calculateDelay(final ConnectionItem item) {
        return 0;
    }

    /**
     * Default layout: one row per item carries both departure and arrival. Planned times go in the
     * main fields and actual times in the Alt fields, along with text, icon, line, direction and
     * info. The method replaces the list object rather than clearing it; its out-of-range branch
     * pages the same way as buildConnectionsList.
     */
    private void buildConnectionsFromResult() {
        connections = new ArrayList();

        int i = 0;
        final int selIdx = RouteSearchState.getSelectedIndex();
        final int size = RouteSearchState.getConnections().size();
        if (selIdx >= 0 && selIdx < size) {
            final Connection2 c = RouteSearchState.getConnections().elementAt(selIdx);
            final Iterator<ConnectionItem> it = c.getItems().iterator();

            while (it.hasNext()) {
                final ConnectionItem tempItem = it.next();

                final TransportLeg leg = tempItem.getLeg();

                final ConnectionRow row = new ConnectionRow();
                row.setConnection(tempItem);
                row.setFromName(tempItem.getFrom().getStreet());
                row.setStartTime(DateUtil.formatTime(tempItem.getPlannedDeparture()));
                row.setStartDate(DateUtil.formatGermanDate(tempItem.getPlannedDeparture()));
                row.setStartTimeAlt(DateUtil.formatTime(tempItem.getActualDeparture()));
                row.setStartDateAlt(DateUtil.formatGermanDate(tempItem.getActualDeparture()));
                row.setToName(tempItem.getTo().getStreet());
                row.setArrivalTime(DateUtil.formatTime(tempItem.getPlannedArrival()));
                row.setArrivalDate(DateUtil.formatGermanDate(tempItem.getPlannedArrival()));
                row.setArrivalTimeAlt(DateUtil.formatTime(tempItem.getActualArrival()));
                row.setArrivalDateAlt(DateUtil.formatGermanDate(tempItem.getActualArrival()));

                // Builds the same text as formatConnectionText, but inline; keep the two in step
                // when changing the format.
                if (leg.getTypeCode() == -1) {
                    double luftlinie = 0;

                    // Sicherstellen, dass sowohl Start- wie Zieladresse mit
                    // Koordinaten versehen sind
                    if (row.getConnection().getFrom().getLocation() != null
                            && row.getConnection().getTo().getLocation() != null) {
                        luftlinie = calculateDelay(tempItem);
                    }
                    row.setText(leg.getTypeText() + " (" + leg.getDurationMinutes() + " " + getString(R.string.relZeit_Minuten)); //$NON-NLS-1$
                    if (luftlinie > 0) {
                        // Multiplikation mit 1000 wegen double in Meter umwandeln
                        row.setText(row.getText() + ", " + (int) (luftlinie * 1000) + " m");
                    }
                    row.setText(row.getText() + ")");
                } else {
                    row.setText(leg.getTypeText());
                }

                row.setIconRes(leg.getVehicleIconRes());
                row.setLineText(leg.getLineText());
                row.setDirectionText(leg.getDirectionText());
                row.setInfoText(tempItem.getInfoText());

                connections.add(row);
            }

        } else {
            if (selIdx < 0) {
                final Connection2 connTemp = RouteSearchState.getConnections().elementAt(0);
                RouteSearchState.setSearchContext(connTemp.getPreviousContext());
                i = 0;

            } else {
                final Connection2 connTemp = RouteSearchState.getConnections().elementAt(size - 1);
                RouteSearchState.setSearchContext(connTemp.getNextContext());
                i = size - 1;
            }
            RouteSearchState.setSelectedIndex(i);
            requestConnections();
        }
    }

    /**
     * For rows without info text, type code -1 legs with both locations open map directions in a
     * viewer when online, or show a no-internet dialog otherwise. For other legs, only transport
     * rows (type 2) toggle the item's expanded state and refresh the legacy adapter. Rows with
     * info text show that text in an info dialog.
     */
    @Override
    public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        final ListAdapter listAdapter = connectionList.getAdapter();
        final ConnectionRow row;

        if (listAdapter instanceof VbaConnectionAdapter) {
            row = (ConnectionRow) ((VbaConnectionAdapter) listAdapter).getItem(position);

        } else if (listAdapter instanceof VbaConnectionLegacyAdapter) {
            row = (ConnectionRow) ((VbaConnectionLegacyAdapter) listAdapter).getItem(position);

        } else {
            row = null;
        }

        // Handhabung der Informationswindows
        if (row.getInfoText() == null || row.getInfoText().length() == 0) {
            if (row.getConnection().getLeg().getTypeCode() == -1) {
                if (row.getConnection().getFrom().getLocation() != null && row.getConnection().getTo().getLocation() != null) {
                    //*** Prüfen, ob Internetverbindung besteht
                    if (ConnectivityCheck.isOnline(getContext())) {
                        // Fußweg in der Kartenansicht öffnen
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MapLinks.getDirectionsUrl(row.getConnection())));
                        startActivity(intent);

                    } else {
                        //*** Keine Internetverbindung
                        ErrorDialogs.showNoInternetDialog(getActivity());
                    }
                }

            } else {
                /*
                 * Nur im zweiten Fall soll gewechselt werden!!
                 */
                if (row.getRowType() == 2) {
                    // The expanded state is stored on the ConnectionItem, not on the row, so every
                    // row built from that item sees it.
                    row.getConnection().setExpanded(!row.getConnection().isExpanded());

                    ((VbaConnectionLegacyAdapter) connectionList.getAdapter()).notifyDataSetChanged();
                }
            }

        } else { // Information-Dialog
            InfoDialogs.showInfoMessage(getActivity(), row.getInfoText());
        }
    }

    /**
     * Replaces the rows with an empty list; an existing adapter keeps pointing at the old list
     * until bindViews creates a new one.
     */
    @Override
    public BaseFragment reset() {
        connections = new ArrayList();

        return this;
    }

    /**
     * The start/destination area opens the form returned for id 10. Continue leaves at once when
     * there is no before-buy text or the DO_NOT_SHOW_VBA_SOFORT flag is set; otherwise it shows a
     * dialog whose confirm calls exitToNavigation. Earlier and later move the selected index by
     * one and rebuild. Leaving the range makes the build methods fetch another page: index 0 plus
     * earlier gives -1, which loads the previous page and resets the index to 0.
     */
    @Override
    public void onClick(final View v) {
        int msgId;
        if (v.getId() == R.id.start_ziel) {
            switch2Next(RouteSearchState.getFormForId(10));

        } else if (v.getId() == R.id.continue_btn) {
            final String msg = KvpConfig2.getInstance(getActivity()).getTextBeforeBuyFromInfo();
            final boolean dontShow = GlobalSettings.isFlagSet("DO_NOT_SHOW_VBA_SOFORT");

            if (StringUtils.isEmpty(msg) || dontShow ) {
                exitToNavigation();

            } else {
                // Without a happy-hour message id, the options dialog gets the flag key checked
                // above and the message for -1 as its title. With an id, an info dialog shows that
                // message under the key 'msg' plus the id, so 7 gives 'msg7'.
                if ((msgId = findHappyHourTicketIndex()) == -1) {
                    InfoDialogPresenter.showDialogWithOptions(getActivity(),
                            KvpConfig2.getCurrentMessage(msgId), msg,
                            "DO_NOT_SHOW_VBA_SOFORT",
                            0,
                            new FinishOnConfirmListener(this));

                } else {
                    InfoDialogPresenter.showDialogWithCallback(getActivity(), getString(R.string.title_Informations),
                            KvpConfig2.getCurrentMessage(msgId), "msg" + msgId,
                            new FinishOnInfoConfirmListener(this));
                }
            }

        } else if (v.getId() == R.id.btn_frueher) {
            RouteSearchState.setSelectedIndex(RouteSearchState.getSelectedIndex() - 1);

            rebuildConnections();
            bindViews();

        } else if (v.getId() == R.id.btn_spaeter) {
            RouteSearchState.setSelectedIndex(RouteSearchState.getSelectedIndex() + 1);

            rebuildConnections();
            bindViews();
        }
    }

    /**
     * Package-private so the confirm listeners can call it. The hosting activity must implement
     * Navigator, or the cast fails.
     */
    final void exitToNavigation() {
        // Raus aus dem CallFlow und zurück in die Navigation!
        RouteSearchState.openForm((Navigator) getActivity(), false);
    }

    /**
     * Returns a message id, not a list index. It yields the id of the first screen-2 item titled
     * 'HappyHourTicket' when element 2 of the current selection path has that value and a config
     * instance exists; otherwise it returns -1. The path needs at least three elements.
     */
    private int findHappyHourTicketIndex() {
        final KvpConfig2 kvpConfig = KvpConfig2.getExistingInstance();

        int ret;
        if ("HappyHourTicket".equals(FragmentFactory.getSelection().path[2]) && kvpConfig != null) {
            Vector<ScreenListItem> tickets = kvpConfig.getScreen2Items();

            ret = -1;
            for (final ScreenListItem t : tickets) {
                if ("HappyHourTicket".equals(t.getTitle())) {
                    ret = t.getMessageId();
                    break;
                }
            }

        } else {
            ret = -1;
        }

        return ret;
    }

    @Override
    public String getTAG() {
        return "VBAVerbindung";
    }

}
