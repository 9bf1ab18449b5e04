/*
 * Shows a stop monitor: departures or arrivals for the origin held in RouteSearchState or, when
 * the origin is ambiguous, a list of matching stops to pick from. Each load resets the view
 * flipper, builds a query through RouteSearchState.buildQuery and runs a DownloadTask. Its reply
 * arrives in onDataAvailable, which fills resultRows with either departure rows or stop rows and
 * rebinds the list. When any departure is less than an hour away, a one-shot timer fires an
 * UpdateTimerTask that reloads quietly, and that reply schedules the next timer, so refreshes
 * chain while the fragment stays resumed. onPause cancels the pending timer.
 */
package de.norlalin.htd.android.lib.hsm;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

public class HsmResultFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener {

    public static final String TAG = "HSMResult";

    /**
     * Rows for the list adapter, as maps keyed by the adapter's "from" names; they hold departure
     * rows when showingResults is true and stop rows otherwise, and the list is replaced rather
     * than cleared on each rebuild.
     */
    private ArrayList resultRows = new ArrayList();
    /**
     * Selects the adapter layout in updateList and decides whether a list tap picks a stop in
     * onItemClick.
     */
    private boolean showingResults = false;
    private ListView resultList = null;
    private TextView stationLabel;
    /**
     * False for timer-driven reloads, so onProgress suppresses the progress display during
     * background refreshes.
     */
    private boolean progressEnabled;
    /**
     * Timer and task of the pending one-shot refresh; stopUpdateTimer sets both to null.
     */
    private Timer updateTimer = null;
    private UpdateTimerTask updateTask = null;
    /**
     * Limits the refresh hint toast to the first refresh scheduled after each view creation.
     */
    private boolean showHint = true;
    private ImageButton favoriteButton = null;
    private Button earlierButton = null;
    private Button laterButton = null;
    /**
     * Search parameters of the latest load, reported together with the outcome in onDataAvailable.
     */
    private SearchParams analyticsParams;

    /**
     * Child 0 is shown when a load starts, child 1 when rows exist and child 2 when there are
     * none; package-private so ResetFlipperRunnable can reach it.
     */
    ViewFlipper viewFlipper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Re-armed on every view creation, so a recreated screen shows the refresh hint again.
        showHint = true;
        View contentView = inflater.inflate(R.layout.screen_hsm_result, container, false);

        viewFlipper = (ViewFlipper) contentView.findViewById(R.id.result_view_switcher);

        stationLabel = (TextView) contentView.findViewById(R.id.tv_haltestelle);
        stationLabel.setOnClickListener(this);

        earlierButton = (Button) contentView.findViewById(R.id.btn_frueher);
        earlierButton.setOnClickListener(this);

        laterButton = (Button) contentView.findViewById(R.id.btn_spaeter);
        laterButton.setOnClickListener(this);

        favoriteButton = (ImageButton) contentView.findViewById(R.id.hsm_fav_button);
        favoriteButton.setOnClickListener(this);

        resultList = (ListView) contentView.findViewById(R.id.lv_hsm_result);
        resultList.setOnItemClickListener(this);

        // Paging by time is disabled while RouteSearchState reports live data.
        if (RouteSearchState.isLiveData()){
            earlierButton.setEnabled(false);
            laterButton.setEnabled(false);
        } else {
            earlierButton.setEnabled(true);
            laterButton.setEnabled(true);
        }

        return contentView;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Header, label and departures are rebuilt from RouteSearchState on every resume, so
        // changes made on other screens show up, and the load here restarts the refresh cycle that
        // onPause stopped.
        updateHeader(getString(RouteSearchState.isArrivalMode() ? R.string.title_Ankunft : R.string.title_Abfahrt));
        Place2 from = RouteSearchState.getFrom();
        stationLabel.setText(from.getFullAddress());

        reloadDepartures(from, RouteSearchState.isArrivalMode(), RouteSearchState.getDateTime());

        // The icon turns yellow only when the current query is already stored as a favorite; a
        // null result from buildFavoriteShort leaves the icon unchanged.
        final KvpInfo keyValuePair = RouteSearchState.buildFavoriteShort();
        if (keyValuePair != null){
            DbHandler db = DbHandler.getInstance(getActivity());
            boolean isFav = db.hasFavorit(keyValuePair);
            if (isFav) {
                favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any pending refresh, so no timer reload runs while the screen is paused.
        stopUpdateTimer();
    }

    private void reloadDepartures(Place2 from, boolean isArrival, Calendar datum) {
        loadDepartures(from, isArrival, datum, true);
    }

    /**
     * @param showProgress soll der Fortschrittsbalken angezeigt werden, oder nicht
     */
    public void loadDepartures(Place2 from, boolean isArrival, Calendar datum, boolean showProgress) {
        progressEnabled = showProgress;
        // Posted to the flipper's queue, so the switch to child 0 runs on the UI thread even when
        // the load was started from UpdateTimerTask's timer thread.
        viewFlipper.post(new ResetFlipperRunnable(this));

        DownloadTask task = new DownloadTask(this, "generic.HaltestellenMonitorProzess");

        String url;
        // buildQuery returns the analytics parameters in first, possibly null, and the request URL
        // in second; the boolean argument comes from the first stop-monitor config entry, the same
        // flag updateList uses to pick the stop layout.
        final Pair pair = RouteSearchState.buildQuery("hsm", from, null, isArrival, datum, 1,
                KvpConfig2.getInstance(getActivity()).getHstMonEntries()[0].isFlag1(), false);

        // A null first is replaced by default parameters, so the analytics call in onDataAvailable
        // always receives an object.
        analyticsParams = pair.first == null ? new SearchParamsBuilder().build() : (SearchParams) pair.first;
        url = (String) pair.second;

        task.execute(new String[]{url, "inf", null});
    }

    private void updateList() {
        Place2 location = RouteSearchState.getFrom();
        stationLabel.setText(location.getFullAddress());
        SimpleAdapter resultAdapter;
        // Departure mode binds six row keys to item_hsm views; the key array and the id array must
        // keep the same order and length.
        if (showingResults) {
            resultAdapter = new SimpleAdapter(getActivity(), resultRows,
                    R.layout.item_hsm,
                    new String[]{"icon", "linie", "richtung", "uhrzeit", "relZeit", "live"},
                    new int[]{R.id.imageView1, R.id.linieText, R.id.richtungText, R.id.uhrzeitText, R.id.relZeitText, R.id.imageViewLive});
            earlierButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
        } else {
            // Stop-pick mode: the same config flag as in loadDepartures picks a one-line layout
            // with the full address or a two-line layout with place and street, and the paging and
            // favorite buttons are hidden.
            if (KvpConfig2.getInstance(getActivity()).getHstMonEntries()[0].isFlag1()) {
                resultAdapter = new SimpleAdapter(getActivity(), resultRows,
                        R.layout.htd_1zeile_mit_icon,
                        new String[]{"icon", "pointtext"},
                        new int[]{R.id.imageView1, R.id.text1});
            } else {
                resultAdapter = new SimpleAdapter(getActivity(), resultRows,
                        R.layout.htd_2zeilen_mit_icon,
                        new String[]{"icon", "ort", "point"},
                        new int[]{R.id.imageView1, R.id.text1, R.id.text2});
            }
            earlierButton.setVisibility(View.GONE);
            laterButton.setVisibility(View.GONE);
            favoriteButton.setVisibility(View.GONE);
        }
        // Child 2 for an empty list, child 1 otherwise; for example, zero stop rows leave the
        // empty view showing.
        viewFlipper.setDisplayedChild(resultRows.isEmpty() ? 2 : 1);
        resultList.setAdapter(resultAdapter);
    }

    @Override
    public void onProgress(String text) {
        if (progressEnabled) {
            super.onProgress(text);
        }
    }

    @Override
    public void hideProgress() {
        super.hideProgress();
    }

    @Override
    public void onDataAvailable(String message) {
        // A pending message takes precedence: it is shown as an error and no list is built,
        // whether or not the fragment is visible.
        String details = RouteSearchState.popPendingMessage();
        if (!TextUtils.isEmpty(details)) {
            ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                    .setContext(getActivity())
                    .setTitle(message)
                    .setMessage(details)
                    .setDetails(getString(R.string.err_keine_Ergebnisse))
                    .build());
        } else if (isVisible()) {
            // No departures plus more than one origin match means the origin was ambiguous, so the
            // matches are listed for choosing; with one match or none an error is shown instead.
            if (RouteSearchState.getDepartures().size() == 0) {
                showingResults = false;
                if (RouteSearchState.getFromMatches().size() > 1) {
                    buildStopRows();
                    updateList();
                } else {
                    ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
                            .setContext(getActivity())
                            .setTitle(message)
                            .setMessage(details)
                            .setDetails(getString(R.string.err_keine_Ergebnisse))
                            .build());
                }
            } else {
                // When departures are present, the first origin match becomes the origin, so the
                // label and later reloads use the resolved stop.
                if (RouteSearchState.getFromMatches().size() > 0) {
                    RouteSearchState.setFrom((Place2) RouteSearchState.getFromMatches().firstElement());
                }
                showingResults = true;
                buildResultRows();
                updateList();
            }
        }
        // Sent for every reply, including error replies and replies that arrive while the fragment
        // is invisible.
        AnalyticsEvents.sendSearchEvent(message, details, analyticsParams);
    }

    private void buildResultRows() {
        resultRows = new ArrayList();
        boolean hasRelativeItem = false;
        for (Departure2 departure : (Vector<Departure2>) RouteSearchState.getDepartures()) {
            HashMap row = new HashMap();
            row.put("icon", departure.getJourney().getVehicleIconRes());
            row.put("linie", departure.getJourney().getLineText());
            row.put("typ", departure.getJourney().getTypeText());
            row.put("richtung", departure.getJourney().getDirectionText());
            Calendar date = departure.getTime();
            row.put("datum", DateUtil.formatGermanDate(date));
            row.put("uhrzeit", DateUtil.formatTime(date));
            if (departure.isLive()) {
                // Non-live rows get the empty live drawable, so the live image view always
                // receives a resource.
                row.put("live", R.drawable.live);
            } else {
                row.put("live", R.drawable.leer_live);
            }
            // Relative Zeit
            Calendar jetzt = Calendar.getInstance();
            // Seconds and milliseconds are zeroed on both times, so the difference is whole
            // minutes; the Calendar returned by getTime() is itself changed.
            jetzt.set(Calendar.MILLISECOND, 0);
            jetzt.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);
            date.set(Calendar.SECOND, 0);

            // Positive for past times, negative for future ones: with now at 10:05 and a departure
            // at 10:12 this gives -7, which passes the under-60 check and yields the "in" prefix,
            // 7, the minutes word and the "in" suffix.
            long diffInMinutes = (jetzt.getTimeInMillis() - date.getTimeInMillis()) / (60 * 1000);
            String relZeit = "";
            // Only differences of 59 minutes or less either way get a relative text; all others
            // keep the empty string.
            if (Math.abs(diffInMinutes) < 60) {
            	hasRelativeItem = true;
                relZeit = "";
                if (diffInMinutes == 0) {
                    // Zero minutes shows the "immediately" message, replaced by "now" when that
                    // resource resolves to the English word "immediately".
                    relZeit = getString(R.string.msg_Sofort);
                    if (relZeit.equals("immediately")) {
                        relZeit = "now";
                    }
                } else {
                    if (diffInMinutes > 0) {
                        relZeit += getString(R.string.relZeit_Vor_vorangestellt);
                    } else {
                        relZeit += getString(R.string.relZeit_In_vorangestellt);
                    }
                    // Separate prefix and suffix resources let each language put words before or
                    // after the number; trim below removes the edge space left when one of them is
                    // empty.
                    relZeit = relZeit + " " + Math.abs(diffInMinutes) + " " + getString(R.string.relZeit_Minuten) + " ";
                    if (diffInMinutes > 0) {
                        relZeit += getString(R.string.relZeit_Vor_nachgestellt);
                    } else {
                        relZeit += getString(R.string.relZeit_In_nachgestellt);
                    }
                }
                relZeit = relZeit.trim();
            }
            row.put("relZeit", relZeit);

            resultRows.add(row);
        }
        // Refresh is scheduled only when some row shows a relative time, since only those go
        // stale, and only while the screen is shown (a reply after onPause starts none).
        if (hasRelativeItem && isResumed()) {
            // Any earlier timer is cancelled first, so at most one refresh is pending.
            stopUpdateTimer();
            AppLog.debug(TAG, "startTimer");
            updateTimer = new Timer("HSMUpdateTimer");
            Calendar in1Min = Calendar.getInstance();
            // The one-shot refresh fires 30 seconds from now, and UpdateTimerTask then moves the
            // search time forward by the same 30 seconds.
            in1Min.setTimeInMillis(in1Min.getTimeInMillis() + 30 * 1000);
            updateTask = new UpdateTimerTask();
            // The owner must be set before scheduling, because run() calls back into
            // loadDepartures on it.
            updateTask.setOwner(this);
            updateTimer.schedule(updateTask, in1Min.getTime());
            if (showHint) {
                Toast.makeText(getActivity(), getString(R.string.hint_aktualisierung), Toast.LENGTH_SHORT).show();
                showHint = false;
            }
        }
    }

    /**
     * Rebuilds resultRows from the origin matches for the stop-pick list; each row keeps its
     * Place2 under "pObj", so onItemClick can recover it by index.
     */
    private void buildStopRows() {
        resultRows = new ArrayList();
        Place2 position = null;
        showingResults = false;
        for (Place2 point : (Vector<Place2>) RouteSearchState.getFromMatches()) {
            point.save();
            position = point;
            HashMap row = new HashMap();
            row.put("ort", position.getOrt() == null ? "" : position.getOrt());
            // A null or blank street shows "...", so the second line of the two-line layout is
            // never empty.
            row.put("point", (position.getStreet() == null || StringUtils.isBlank(position.getStreet())) ? "..." : position.getStreet());
            row.put("pointtext", position.getFullAddress());
            row.put("typ", "" + position.getType());
            row.put("icon", position.getIconRes());
            row.put("pObj", position);

            resultRows.add(row);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }

    @Override
    public void onClick(View view) {
        // Earlier pages from the first shown departure's earlier time and later from the last
        // departure's later time; with no departures firstElement or lastElement throws
        // NoSuchElementException, which is caught, so the click does nothing.
        if (view.getId() == R.id.btn_frueher) {
            try {
                RouteSearchState.setDateTime(((Departure2) RouteSearchState.getDepartures().firstElement()).getEarlierTime());
                reloadDepartures(RouteSearchState.getFrom(), RouteSearchState.isArrivalMode(), RouteSearchState.getDateTime());
            } catch (java.util.NoSuchElementException e) {
            }
        } else if (view.getId() == R.id.btn_spaeter) {
            try {
                RouteSearchState.setDateTime(((Departure2) RouteSearchState.getDepartures().lastElement()).getLaterTime());
                reloadDepartures(RouteSearchState.getFrom(), RouteSearchState.isArrivalMode(), RouteSearchState.getDateTime());
            } catch (java.util.NoSuchElementException e) {
            }
        } else if (view.getId() == R.id.tv_haltestelle) {
            // Tapping the station label opens the screen that RouteSearchState returns for form id
            // 20.
            BaseFragment screen = RouteSearchState.getFormForId(20);
            switch2Next(screen);
        } else if (view.getId() == R.id.hsm_fav_button) {
            final KvpInfo keyValuePair = RouteSearchState.buildFavoriteShort();
            if (keyValuePair != null) {
                DbHandler db = DbHandler.getInstance(getActivity());

                // When storeFavorit returns false, the click acts as a toggle: the favorite's id
                // is looked up from its key-value pair, the entry is deleted and the plain icon
                // restored.
                boolean saveSuccess = db.storeFavorit(keyValuePair);
                if (saveSuccess) {
                    favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
                    Toast.makeText(getActivity(), getString(R.string.msg_HSMFavoritGespeichert), Toast.LENGTH_SHORT).show();
                } else {
                    favoriteButton.setImageResource(R.drawable.ic_fav);
                    final int id = db.findFavoritId(keyValuePair);
                    db.deleteFavoritById(id);
                }
            }
        }
    }

    @Override
    public BaseFragment reset() {
        // Only drops the rows and returns this same instance; the list is rebound at the next
        // updateList.
        resultRows = new ArrayList();
        return this;
    }

    @Override
    public void onItemClick(AdapterView arg0, View arg1, int index, long arg3) {
        // Taps act only in stop-pick mode; index maps directly into resultRows because the adapter
        // was built from that list.
        if (!showingResults) {
            HashMap entry = (HashMap) resultRows.get(index);

            Place2 point = (Place2) entry.get("pObj");

            // The chosen stop gets the current PV id from RouteSearchState before it becomes the
            // origin and the departures reload.
            point.setPvNumber(RouteSearchState.getPvId());
            RouteSearchState.setFrom(point);
            reloadDepartures(RouteSearchState.getFrom(), RouteSearchState.isArrivalMode(), RouteSearchState.getDateTime());
        }
    }

    private void stopUpdateTimer() {
        AppLog.debug(TAG, "stopTimer");
        // The null check makes this a no-op when no timer exists; cancel also discards the
        // scheduled task.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        updateTask = null;
    }
}
