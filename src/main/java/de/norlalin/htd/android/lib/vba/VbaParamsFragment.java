/*
 * Edits the parameters of a route search, which are the start, destination, date and time and the
 * departure or arrival mode, all kept in the shared RouteSearchState rather than in the fragment.
 * Start and destination open other forms (ids 11 and 12), and the search opens form 14 after
 * clearing old connections. Recent searches from the database are shown as a list. A tap applies
 * an entry and searches at once, while a long click opens a select/delete popup. The popup answers
 * through VbaParamsPopupCallback into handlePopupCommand, which relies on selectedIndex stored by
 * the long click.
 */
package de.norlalin.htd.android.lib.vba;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.callback.CalendarCallback;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dbobj.RouteRecord;
import de.norlalin.htd.android.lib.dialog.DateDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.KvpConfig2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment zum Setzen der Parameter für eine Reise.
 */
public class VbaParamsFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, CalendarCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.screen_vba_params_with_toggle, container, false);
		startView = (TextView) v.findViewById(R.id.vba_start_edittext);
		destinationView = (TextView) v.findViewById(R.id.vba_destination_edittext);
		timeButtons = v.findViewById(R.id.screen_vba_params_time_buttons);
		departureButton = (Button) v.findViewById(R.id.screen_vba_params_time_button_abfahrt);
		// The two mode buttons only show the mode; clicks go to the surrounding timeButtons view,
		// which toggles it in onClick.
		departureButton.setClickable(false);
		arrivalButton = (Button) v.findViewById(R.id.screen_vba_params_time_button_ankunft);
		arrivalButton.setClickable(false);
		timeView = (TextView) v.findViewById(R.id.vba_time_edittext);
		searchButton = (ImageButton) v.findViewById(R.id.vba_suche_button);
		shuffleButton = (ImageButton) v.findViewById(R.id.vba_shuffle);
		historyList = (ListView) v.findViewById(R.id.lv_ausk_history);

		startView.setOnClickListener(this);
		startView.setOnFocusChangeListener(this);
		destinationView.setOnClickListener(this);
		destinationView.setOnFocusChangeListener(this);
		searchButton.setOnClickListener(this);
		searchButton.setOnFocusChangeListener(this);
		timeButtons.setOnClickListener(this);
		shuffleButton.setOnClickListener(this);
		timeView.setOnClickListener(this);
		timeView.setOnFocusChangeListener(this);
		historyList.setOnItemClickListener(this);
		historyList.setOnItemLongClickListener(this);
		// Called here so the buttons reflect RouteSearchState before the first onResume.
		updateTimeButtons();
		return v;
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

		startView.setText(from.getFullAddress());
		destinationView.setText(to.getFullAddress());
		// Search stays disabled until both start and destination are set.
		searchButton.setEnabled(RouteSearchState.hasFrom() && RouteSearchState.hasTo());

		String s = DateUtil.formatGermanDate(RouteSearchState.getDateTime()) + " ";
		s += DateUtil.formatTime(RouteSearchState.getDateTime());
		timeView.setText(s);

		loadHistory();
	}

	private void loadHistory() {
		final DbHandler db = DbHandler.getInstance(getActivity());
		// Records without segments are skipped, so historyItems positions match list positions,
		// not record positions. Each row must have at least two points, start at 0 and destination
		// at 1.
		final Collection<RouteRecord> records = db.getAuskunftanfragen(RouteSearchState.getKvpId(), 2);
		historyItems = new ArrayList<HashMap<String, Object>>();
		for (RouteRecord r : records) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			final Place2[] points = r.getSegments();
			if (points != null) {
				row.put("iconStart", points[0].getIconRes());
				row.put("start", points[0].getFullAddress());
				row.put("iconZiel", points[1].getIconRes());
				row.put("ziel", points[1].getFullAddress());
				// The record itself is stored under "anfrage" but not bound to any view. Clicks,
				// the popup and deletion read it back by list position.
				row.put("anfrage", r);
				historyItems.add(row);
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(getActivity(), historyItems, R.layout.vba_history_listitem, new String[] { "start", "iconStart", "ziel",
				"iconZiel" }, new int[] { R.id.textStart, R.id.imageStart, R.id.textZiel, R.id.imageZiel });
		historyList.setAdapter(adapter);
	}

	@Override
	public BaseFragment reset() {
		// Resetting clears the whole shared search state, not only this screen.
		RouteSearchState.reset();
		return this;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		BaseFragment newFragment = null;
		if (v == startView) {
			newFragment = RouteSearchState.getFormForId(11);

		} else if (v == destinationView) {
			newFragment = RouteSearchState.getFormForId(12);

		} else if (v == timeButtons) {
			// Toggles the mode in the shared state, then mirrors it on the buttons.
			RouteSearchState.setArrivalMode(!RouteSearchState.isArrivalMode());
			updateTimeButtons();

		} else if (v == shuffleButton) {
			RouteSearchState.swapFromTo();
			startView.setText(RouteSearchState.getFrom().getFullAddress());
			destinationView.setText(RouteSearchState.getTo().getFullAddress());

		} else if (v == timeView) {
			// The dialog gets mode 4 in arrival mode and 3 otherwise; the chosen time comes back
			// through onDateSelected.
			final int timeMode = RouteSearchState.isArrivalMode() ? 4 : 3;
			DateDialogs.showDateDialog(getActivity(), timeMode, this);

		} else if (v == searchButton) {
			if (RouteSearchState.hasFrom() && RouteSearchState.hasTo()) {
				// Clearing the connections makes the results screen load a fresh result in its
				// onResume instead of showing the cached one. The search is saved to the history
				// after the next form is obtained.
				RouteSearchState.clearConnections();
				newFragment = RouteSearchState.getFormForId(14);
				RouteSearchState.saveRecentSearch();
			}
		}

		// Only start, destination and search lead to another screen. The toggle, swap and time
		// branches stay on this one.
		if (newFragment != null) {
			switch2Next(newFragment);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		AppLog.info("VBAParams", "onFocusChange: " + v.getId() + " / " + hasFocus);
		// Gaining focus by keyboard or by touch opens the same form or dialog as a click, so these
		// fields cannot be edited in place.
		if (v == startView && hasFocus) {
			onClick(startView);
		} else if (v == destinationView && hasFocus) {
			onClick(destinationView);
		} else if (v == timeView && hasFocus) {
			onClick(timeView);
		}
	}

	/**
	 * Copies a history entry into the shared search state and returns false only when a
	 * current-location point cannot be resolved. Without an activity nothing is applied and it
	 * still returns true.
	 */
	private boolean applyHistoryEntry(int pos) {
		final RouteRecord anfrage = (RouteRecord) historyItems.get(pos).get("anfrage");
		final Place2[] points = anfrage.getSegments();
		FragmentActivity activity = getActivity();
		if (activity != null) {
			for (int j = 0; j < 2; ++j) {
				// A point whose street equals the localized current-location text is refreshed
				// with the last known position. The hosting activity must implement
				// LocationService for these casts.
				if (points[j].isOrtType()) {
					if (points[j].getStreet().compareTo(getString(R.string.aktueller_Ort)) == 0) {
						((LocationService) activity).stopLocationUpdates();
						// With location off, the user sees a permission dialog if fine location is
						// not granted, or an info message if it is. Search is then disabled and
						// the entry is not applied.
						if (!((LocationService) activity).isLocationEnabled()) {
							if (!LocationReporter.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
								ErrorDialogs.showNoLocationPermissionDialog(getActivity());
							} else {
								InfoDialogs.showInfoMessage(getActivity(), getString(R.string.err_no_loc));
							}
							searchButton.setEnabled(false);
							return false;
						}
						// Sets the location on the record's own Place2 object before it becomes
						// the start or destination.
						points[j].setLocation(((LocationService) activity).getLastLocation());
					}
				}
			}

			RouteSearchState.setFrom(points[0]);
			RouteSearchState.setTo(points[1]);
			// The config flag always comes from the first VBA config entry.
			RouteSearchState.setConfigFlag(KvpConfig2.getInstance(activity).getVbaEntries()[0].isFlag1());

			startView.setText(points[0].getFullAddress());
			destinationView.setText(points[1].getFullAddress());
			startView.setCompoundDrawablesWithIntrinsicBounds(points[0].getIconRes(), 0, 0, 0);
			destinationView.setCompoundDrawablesWithIntrinsicBounds(points[1].getIconRes(), 0, 0, 0);
			searchButton.setEnabled(true);
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 * android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> avw, View v, int pos, long id) {
		// On success this behaves like the search button, but the entry is not saved to the
		// history again.
		if (applyHistoryEntry(pos)) {
			RouteSearchState.clearConnections();
			switch2Next(RouteSearchState.getFormForId(14));
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView,
	 * android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> avw, View v, int pos, long id) {
		// The popup callback only passes back the command text, so the long-clicked position is
		// kept here for handlePopupCommand.
		selectedIndex = pos;
		ListPopups.showListPopup(getActivity(), createPopupCommands(), new VbaParamsPopupCallback(this));
		// Returning true consumes the long click, so onItemClick does not also run.
		return true;
	}

	@Override
	public void onDateSelected(Calendar chosenCal) {
		RouteSearchState.setDateTime(chosenCal);
		// The text is formatted with formatDateTime here, while onResume builds it from the German
		// date and the time.
		timeView.setText(DateUtil.formatDateTime(chosenCal));
	}

	@Override
	public String getTAG() {
		return "VBAParams";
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
		// The base class handles the menu first; the settings item sets the back stack mode and is
		// reported as handled even without a navigator.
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

	private void updateTimeButtons() {
		// The button of the active mode is disabled and the other enabled; in arrival mode, for
		// example, the arrival button is the disabled one.
		if (RouteSearchState.isArrivalMode()) {
			arrivalButton.setEnabled(false);
			departureButton.setEnabled(true);
		} else {
			arrivalButton.setEnabled(true);
			departureButton.setEnabled(false);
		}
	}

	/**
	 * position indexes historyItems. The list is not refreshed here, so callers reload it
	 * afterwards.
	 */
	private void deleteHistoryItem(int position) {
		final RouteRecord rr = (RouteRecord) historyItems.get(position).get("anfrage");
		final DbHandler db = DbHandler.getInstance(getActivity());
		db.deleteAuskunftanfrage(rr);
	}

	private List<PopupItem> createPopupCommands() {
		List<PopupItem> result = new ArrayList<PopupItem>();
		// The popup entries and handlePopupCommand use the same string resources, because the
		// command is matched by its localized text.
		result.add(new PopupItem(getString(R.string.polish_command_select)));
		result.add(new PopupItem(getString(R.string.polish_command_delete)));
		return result;
	}

	/**
	 * Package-private so that VbaParamsPopupCallback can call it. Select only applies the entry
	 * without searching, and delete reloads the list so positions stay in step with the database.
	 */
	void handlePopupCommand(String command) {
		if (getString(R.string.polish_command_select).equals(command)) {
			applyHistoryEntry(selectedIndex);
		} else if (getString(R.string.polish_command_delete).equals(command)) {
			deleteHistoryItem(selectedIndex);
			loadHistory();
		}
	}

	private TextView startView = null;
	private TextView destinationView = null;
	private TextView timeView = null;
	private ImageButton searchButton = null;
	private ImageButton shuffleButton = null;
	private ListView historyList = null;
	private View timeButtons = null;
	private Button departureButton = null;
	private Button arrivalButton = null;
	private ArrayList<HashMap<String, Object>> historyItems = new ArrayList<HashMap<String, Object>>();
	private int selectedIndex;
}
