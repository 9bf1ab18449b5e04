/*
 * Shows the connections found for the start and destination held in the shared RouteSearchState
 * and lets the user open one of them, page to earlier or later results, or toggle the pair as a
 * favourite. onResume either starts a DownloadTask or reuses connections already in
 * RouteSearchState. Both paths end in onDataAvailable, which turns the connections into adapter
 * rows (buildResultRows) and binds them (setupList). analyticsParams is filled by loadConnections
 * and consumed and reset by onDataAvailable, so those two always run as a pair. Picking a row
 * writes its departure time into the shared ticket selection before the detail fragment opens.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.ausk.Connection2;
import de.norlalin.htd.android.lib.ausk.ConnectionItem;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.params.SearchParamsBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * Fragment für die Anzeigen der bisher gefundenen Verbindungen.
 *
 */
public class VbaOverviewFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener {

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootview = inflater.inflate(R.layout.screen_vba_overview, container, false);
		// Only resultList is looked up through the fragment rather than rootview; setupList looks
		// it up again before using it.
		resultList = (ListView) findViewById(R.id.lv_vba_result);
		favoriteButton = (ImageButton) rootview.findViewById(R.id.btn_als_favorit);
		viewFlipper = (ViewFlipper) rootview.findViewById(R.id.result_view_switcher);
		return rootview;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		updateHeader(getString(R.string.menu_VBA));
		Place2 from = RouteSearchState.getFrom();
		Place2 to = RouteSearchState.getTo();

		((TextView) findViewById(R.id.tv_Start)).setText(from.getFullAddress());
		((TextView) findViewById(R.id.tv_Ziel)).setText(to.getFullAddress());
		// An empty connection list means no search result is cached yet, for example after the
		// params screen cleared it before a new search. Otherwise the cached result is shown again
		// without a new request by calling onDataAvailable directly.
		if (RouteSearchState.getConnections().size() == 0) {
			loadConnections();
		} else {
			onDataAvailable("generic.AuskunftProzess");
		}

		// Only the filled icon is set here; the button keeps its layout icon when no favourite
		// exists or none can be built.
		KvpInfo info = RouteSearchState.buildFavorite();
		if (info != null) {
			final DbHandler sql = DbHandler.getInstance(getActivity());
			if (sql.hasFavorit(info)) {
				favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
			}
		}
	}

	/**
	 * Baut die Tabelle mit den Verbindungen auf
	 */
	private void setupList() {
		resultList = (ListView) findViewById(R.id.lv_vba_result);
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), results, R.layout.vbaverbindung_listitem, new String[] { "title", "title2", "icon", "i0", "i1", "i2", "i3", "live" },
				new int[] { R.id.text1, R.id.text1a, R.id.imageView1, R.id.imgFZ1, R.id.imgFZ2, R.id.imgFZ3, R.id.imgFZ4, R.id.imgLive });

		// ViewFlipper children: 0 is shown while loading (see loadConnections), 1 holds the result
		// list and 2 is the empty view.
		viewFlipper.setDisplayedChild(results.isEmpty() ? 2 : 1);

		resultList.setAdapter(adapter);
		resultList.setOnItemClickListener(this);
		findViewById(R.id.start_ziel).setOnClickListener(this);
		findViewById(R.id.btn_frueher).setOnClickListener(this);
		findViewById(R.id.btn_spaeter).setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
	}

	/**
	 * Lädt die Verbindungen in den HSM
	 */
	private void loadConnections() {
		// Switching to child 0 first keeps stale rows hidden until onDataAvailable rebuilds the
		// list.
		viewFlipper.setDisplayedChild(0);

		// This fragment is the DataListener, so the key passed here comes back as the key argument
		// of onDataAvailable.
		DownloadTask downloader = new DownloadTask(this, "generic.AuskunftProzess");
		// The pair carries the analytics parameters in first and the request string in second; a
		// null first is replaced by freshly built empty parameters so onDataAvailable always has
		// something to send.
		final Pair<SearchParams, String> p = RouteSearchState.buildVbaQuery(RouteSearchState.buildOptionsString(getActivity()));
		analyticsParams = p.first == null ? new SearchParamsBuilder().build() : p.first;
		downloader.execute(new String[] { p.second, "inf", null });
	}

	/**
	 * Builds one row per connection, in connection order, so a list position is also the index
	 * into RouteSearchState.getConnections().
	 */
	private void buildResultRows() {
		results = new ArrayList<HashMap<String, Object>>();
		final Vector<Connection2> connections = RouteSearchState.getConnections();
		for (Connection2 c : connections) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// A title such as "A | B" gives title "A" and title2 "B"; without a pipe, title2 is
			// left out of the row.
			String[] vals = c.getTitle().split("\\|");
			row.put("title", vals[0].trim());
			if (vals.length > 1) {
				row.put("title2", vals[1].trim());
			}
			final Vector<ConnectionItem> items = c.getItems();

			// Fahrzeugtypen der Teilstrecken sammeln, Modus -2 wird übersprungen
			HashSet<Object> params = new HashSet<Object>();
			for (ConnectionItem ci : items) {
				// The HashSet keeps each vehicle icon only once, so three bus legs and one train
				// leg give two icons. Their order follows set iteration, not leg order.
				if (ci.getLeg().getTypeCode() != -2) {
					params.add(ci.getLeg().getSmallVehicleIconRes());
				}
			}

			// Fahrzeugtypen vorbereiten
			for (int i = 0; i < 4; ++i) {
				row.put("i" + i, R.drawable.sfz_typ_empty);
			}

			int i = 0;
			for (Object typ : params) {
				row.put("i" + i, typ);
				++i;
			}
			row.put("icon", R.drawable.ic_verbindungen);

			// A connection counts as live when its first or last item is live. firstElement and
			// lastElement throw on an empty Vector, so each connection must have at least one
			// item.
			if (items.firstElement().isLive() || items.lastElement().isLive()) {
				row.put("live", R.drawable.live);
			} else {
				row.put("live", R.drawable.leer);
			}
			results.add(row);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 * android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> avw, View v, int pos, long id) {
		// pos is valid as a connection index because buildResultRows keeps connection order.
		RouteSearchState.setSelectedIndex(pos);
		setTimeMillis(RouteSearchState.getConnections().get(pos).getDeparture().getTimeInMillis());
		openVbaDetail();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Tapping toggles the favourite: a successful store shows the filled icon and a toast.
		// When storing returns false, the entry is looked up by its id and deleted and the plain
		// icon is shown.
		if (v.getId() == favoriteButton.getId()) {
			KvpInfo info = RouteSearchState.buildFavorite();
			if (info != null) {
				final DbHandler sql = DbHandler.getInstance(getActivity());
				if (sql.storeFavorit(info)) {
					// Visuelle Bestätigung, dass das Item als VBA Favorit übernommen wurde
					favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
					Toast.makeText(getActivity(), getString(R.string.msg_VBAFavoritGespeichert), Toast.LENGTH_SHORT).show();
				} else {
					favoriteButton.setImageResource(R.drawable.ic_fav);
					sql.deleteFavoritById(sql.findFavoritId(info));
				}
			}
		} else if (v.getId() == R.id.start_ziel) {
			switch2Next(RouteSearchState.getFormForId(10));
		} else if (v.getId() == R.id.btn_frueher && !RouteSearchState.getConnections().isEmpty()) {
			// Earlier results are requested from the departure of the first shown connection and
			// later ones from the arrival of the last; both buttons do nothing while the list is
			// empty.
			RouteSearchState.setDateTime(RouteSearchState.getConnections().elementAt(0).getDeparture());
			loadConnections();
		} else if (v.getId() == R.id.btn_spaeter && !RouteSearchState.getConnections().isEmpty()) {
			int idx = RouteSearchState.getConnections().size() - 1;
			RouteSearchState.setDateTime(RouteSearchState.getConnections().elementAt(idx).getArrival());
			loadConnections();
		}
	}

	@Override
	public BaseFragment reset() {
		// Only the rows are dropped; the connections stay in RouteSearchState, so onResume can
		// rebuild the rows from them.
		results = new ArrayList<HashMap<String, Object>>();
		return this;
	}

	@Override
	public String getTAG() {
		return "VBAOverview";
	}

	@Override
	public void onDataAvailable(String key) {
		// With no connections the pending message is popped into an error dialog and the old list
		// is left as it was.
		if (RouteSearchState.getConnections().size() == 0) {
			ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(key).setMessage(RouteSearchState.popPendingMessage())
			.setDetails(getString(R.string.err_keine_Ergebnisse)).build());
		} else {
			buildResultRows();
			setupList();
		}

		// The search event is sent on both paths. The parameters are then reset so that a later
		// onDataAvailable from onResume does not report the previous search again.
		AnalyticsEvents.sendSearchEvent(key, ProcessDataHandler.consumeErrorMessage(), analyticsParams);
		analyticsParams = new SearchParamsBuilder().build();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main_menu_cfg, menu);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu handling is delegated to the base class first. The app settings item is handled
		// here only when the base class did not handle it, and it is reported as handled even when
		// there is no navigator.
		boolean result = super.onOptionsItemSelected(item);
		if (!result && item.getItemId() == R.id.menu_item_AppConfig) {
			result = true;
			Navigator hnd = getNavigationHandler();
			if (hnd != null) {
				hnd.setBackStackMode(R.string.title_app_cfg);
			}
		}
		return result;
	}

	/**
	 * Writes the time into slot 6 of the shared ticket selection and marks that slot as set. The
	 * date mode is then derived from the value in slot 2.
	 */
	private void setTimeMillis(long timeMillis) {
		final TicketSelection selection = FragmentFactory.getSelection();
		selection.filterValues[6] = timeMillis;
		selection.setFlags[6] = true;

		selection.setDateMode(KvpConfig2.getFunctionsByCombi(selection.filterValues[2]));
	}

	private void openVbaDetail() {
		// Always uses the first VBA config entry, so at least one entry must be configured. It
		// reaches the detail fragment through the argument key "keyVbaConfig", which is why
		// VbaConfig is Serializable.
		final VbaConfig[] entries = KvpConfig2.getInstance(FragmentFactory.getAppContext()).getVbaEntries();
		final VbaConfig config = entries[0];
		final VbaConnectionFragment f = new VbaConnectionFragment();
		Bundle args = new Bundle();
		args.putSerializable("keyVbaConfig", config);
		f.setArguments(args);
		super.switch2Next(f);
	}

	/**
	 * Backing data of the adapter built in setupList; replaced by buildResultRows and by reset.
	 */
	private ArrayList<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
	private ListView resultList = null;
	private ImageButton favoriteButton = null;

	private ViewFlipper viewFlipper;
	/**
	 * Set in loadConnections and reset after each onDataAvailable.
	 */
	private SearchParams analyticsParams;
}
