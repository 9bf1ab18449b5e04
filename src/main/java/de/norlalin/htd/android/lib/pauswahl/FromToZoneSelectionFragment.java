/*
 * Lets the user pick or type a zone for a from, to or via parameter (ids 7, 8, 9) of the shared
 * TicketSelection. onActivityCreated reads the selection and KvpConfig2 to choose a wordlist key,
 * a hint suffix and behaviour flags, then loads the zones from DbHandler. onResume builds a
 * filterable list over those zones. A click, the Enter key or a connector preset sends the input
 * through checkInput, which checks it against the flags. Input that passes is stored in the
 * selection; otherwise a network lookup is started whose results return in onDataAvailable and
 * either refill the list or select a single match. searchDone ties these paths together: once set,
 * checkInput accepts the next input without checking it again.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.adapter.LocationReporter;
import de.norlalin.htd.android.lib.analytics.params.SearchParams;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.config.ExternalConnector;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Place2;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.location.LocationService;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.pauswahl.base.BitmaskListFragment;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.psa.PsaEntry;
import de.norlalin.htd.android.lib.system.UpdateListener;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringListAdapter;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class FromToZoneSelectionFragment extends BitmaskListFragment
		implements TextWatcher, View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener, DataListener {

	/**
	 * Zone strings shown in the list. They come from the wordlist and are replaced by street names
	 * from lookup results in onDataAvailable.
	 */
	protected List              zones                  = null;
	/**
	 * Wordlist key used to load and match zones. New entries are stored under activeKvp
	 * concatenated with this key, e.g. 3 and "ab" give "3ab".
	 */
	private String         		zoneKey                = "";
	/**
	 * Bit flags read by checkInput: 1 looks up unmatched text, 2 accepts new text, 4 allows empty
	 * input, 8 allows digits, 0x10 always looks up, 0x20 uses the place lookup. Bit 2 is also
	 * required for the localize button.
	 */
	private int            		zoneFlags              = 0;
	private boolean        		localizeEnabled        = false;
	/**
	 * Read from the hosting activity's intent in onCreate. Its start and end values are used to
	 * preselect zones.
	 */
	protected ExternalConnector connector 			   = null;

	private ListView     listView2      = null;
	private ImageButton  localizeButton = null;
	private EditText     filterEdit     = null;
	private StringListAdapter adapter        = null;
	private int          activeKvp      = 0;
	/**
	 * Set by requestAuskunft and passed with the analytics event in onDataAvailable.
	 */
	private SearchParams analyticsParams;


	/**
	 * Once true, checkInput accepts the next input unchecked. Only the Enter key resets it.
	 */
	private boolean searchDone = false;
	/**
	 * Marks unknown text accepted under flag 2 so that storeSelection saves it as a new wordlist
	 * entry.
	 */
	private boolean pendingConfirm = false;
	/**
	 * True when the last input matched a wordlist entry.
	 */
	private boolean hasMatch = false;

	private String zoneSuffix = "";
	private String zoneTitle = "";

	/**
	 * Value 2 takes the key, label and flags from configuration PSA entry 1 instead of the
	 * per-ticket columns.
	 */
	protected int presetMode = 0;

	public FromToZoneSelectionFragment(int paramId) {
		super(paramId);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The connector is optional; every use of it checks for null first.
		if (getActivity() != null && getActivity().getIntent() != null && getActivity().getIntent().hasExtra("EXTERNAL_CONNECTOR")) {
			connector = (ExternalConnector) getActivity().getIntent().getSerializableExtra("EXTERNAL_CONNECTOR");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_list_filter, container, false);

		listView2 = (ListView) view.findViewById(R.id.main_listview);
		// List clicks go to onItemClick, which passes the clicked text through the same validation
		// as typed input.
		listView2.setOnItemClickListener(this);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String from = null;
		Bundle instantParams = getArguments();
		if (instantParams != null) {
			// A ticket string in the arguments is parsed into the shared selection before any of
			// its values are read below.
			from = instantParams.getString("currTicket");
		}

		if (from != null)
			FragmentFactory.getSelection().parse(from);

		TicketSelection select = FragmentFactory.getSelection();

		activeKvp = getActiveKvp();
		// Row index into the configured wordlists, labels and behaviours, derived from the first
		// filter value.
		int valuePos    = GlobalSettings.log2Ceil(select.filterValues[0]);
		KvpConfig2 config = KvpConfig2.getInstance(getActivity());
		String   wortlist[] = config.getFromWordlists()[valuePos];
		String   labels[]   = config.getFromLabels()[valuePos];
		TicketProperties property  = config.getItem(1, GlobalSettings.log2(select.getFilterValue(1)));

		int mode = 0;

		// From parameters (7, 8) use fromMode and via (9) uses toMode. Any other id keeps mode 0
		// and reaches the error branch.
		if(getParamId() == 7 || getParamId() == 8) {
			mode = select.fromMode;
		} else if(getParamId() == 9) {
			mode = select.toMode;
		}

		PsaEntry psa = null;

		// The PSA entry is fetched only for presetMode 2, and only those branches read it.
		if(presetMode == 2) {
			psa = config.getPsa(1);
		}

		// Mode 1 selects column 2, bit 0x10 column 0 and bit 0x4 column 1, tested in that order.
		// For example, mode 0x14 takes column 0 because the 0x10 test comes first.
		if(mode == 1) {
			if(presetMode == 2) {
				zoneSuffix = psa.getLabel();
				zoneKey    = psa.getWordlistKey();
				zoneFlags  = psa.getBehaviour();
			}else {
				zoneSuffix = labels[2];
				zoneKey    = wortlist[2];
				zoneFlags  = config.getFromBehaviours()[valuePos][2];
			}

			// A non-empty from-station on the ticket property replaces the key, even in the PSA
			// case.
			if(property.getFromStation().length() > 0) {
				zoneKey = property.getFromStation();
			}
		}else if((mode & 0x10) == 0x10) {
			if(presetMode == 2) {
				zoneSuffix = psa.getLabel();
				zoneKey    = psa.getWordlistKey();
				zoneFlags  = psa.getBehaviour();
			}	else {
				zoneSuffix = labels[0];
				zoneKey    = wortlist[0];
				zoneFlags  = config.getFromBehaviours()[valuePos][0];
			}

			if(property.getFromStation().length() > 0) {
				zoneKey = property.getFromStation();
			}
		}else if((mode & 0x4) == 0x4) {
			if(presetMode == 2) {
				zoneSuffix = psa.getLabel();
				zoneKey    = psa.getWordlistKey();
				zoneFlags  = psa.getBehaviour();
			}else {
				zoneSuffix = labels[1];
				zoneKey    = wortlist[1];
				zoneFlags  = config.getFromBehaviours()[valuePos][1];
			}

			// The 0x4 branch takes the to-station override instead of the from-station.
			if(property.getToStation().length() > 0) {
				zoneKey = property.getToStation();
			}
		}else {
			// Key and suffix stay empty and flags stay 0, so an empty key is passed to the
			// wordlist query.
			AppLog.error("SelectFromToZone", "Unbekannter FromTo wert!");
		}

		zoneTitle = config.getLabel(GlobalSettings.log2Ceil(FragmentFactory.getSelection().filterValues[0]), getParamId());

		// A '#' in the label separates two titles. With bit 0x20, "Start#Ziel" gives "Ziel";
		// otherwise it gives "Start". Without '#', indexOf returns -1, so 0x20 keeps the whole
		// label from index 0.
		if((mode & 0x20) == 0x20) {
			zoneTitle   = zoneTitle.substring(zoneTitle.indexOf('#')+1);
		}else {
			if(zoneTitle.contains("#")) {
				zoneTitle = zoneTitle.substring(0, zoneTitle.indexOf('#'));
			}
		}

		zones     = DbHandler.getInstance(getActivity()).getWortlist(activeKvp, zoneKey);

		// The localize button needs flag 2 and function bit 4. Its visibility then follows flag8
		// of the first monitor entry.
		if((zoneFlags & 2) == 2) {
			if((KvpConfig2.getInstance(getActivity()).getFunctions() & 4) == 4) {
				localizeEnabled = KvpConfig2.getInstance(getActivity()).getHstMonEntries()[0].isFlag8();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The views are looked up again on each resume because onCreateView keeps only the list
		// view.
		filterEdit = (EditText) findViewById(R.id.frag_list_edittext);
		localizeButton = (ImageButton) findViewById(R.id.btnLocalizeOrt);
		localizeButton.setVisibility(localizeEnabled ? View.VISIBLE : View.GONE);
		localizeButton.setOnClickListener(this);

		AppLog.debug("SelectFromToZone", "onResume()");

		initialize(null);

		if (zoneSuffix.length() > 0) {
			filterEdit.setHint(zoneTitle + " - " + zoneSuffix);
		} else {
			filterEdit.setHint(zoneTitle);
		}

		updateHeader(zoneTitle);

		// May select a preset zone and return before the adapter and text listeners are set up.
		showZoneList();
	}


	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The position refers to the adapter's current, possibly filtered, items.
		selectZone(adapter.getItemString(position), false);
	}

	/**
	 * checkInput may store the input already; storing again here writes the same values before
	 * moving to the next step. autoquery is passed through to switch2Next.
	 */
	protected void selectZone(String input, boolean autoquery) {
		if (checkInput(input)) {
			storeSelection(input);
			switch2Next(ParamStepResolver.resolveNextStep(null, this), autoquery);
		}
	}

	private boolean checkInput(String input) {

		boolean storingAllowed = false;

		// Sonderfall erneutes triggern der Eingabe bei popup
		if (searchDone) {
			storingAllowed = true;
		} else {
			pendingConfirm = false;
			// A match replaces the typed text with the stored entry, so later steps use the
			// canonical spelling.
			String entry = DbHandler.getInstance(getActivity()).findWortlistEntry(activeKvp, zoneKey, input);

			hasMatch = false;
			// Evaluated on the typed text, before any replacement by a wordlist entry.
			boolean isNumeric = GlobalSettings.isNumeric(input);
			if (entry.length() > 0) {
				hasMatch = true;
				input = entry;
			}

			// Empty input is rejected unless flag 4 is set; with flag 4 it continues into the
			// checks below.
			if ((zoneFlags & 4) != 4 && input.length() == 0) {
				ErrorDialogs.showMissingInputDialog(getActivity(), filterEdit.getHint());
			} else {

				boolean useVba = false;
				boolean forceVba = false;
				boolean useOrt = false;

				// Digits are accepted only with flag 8 and skip every lookup. parseInt then
				// removes leading zeros, so "007" becomes "7".
				if (isNumeric) {
					if ((zoneFlags & 8) != 0x8) {
						ErrorDialogs.showOnlyNumbersDialog(getActivity());
						return storingAllowed;
					} else {
						input = Integer.toString(Integer.parseInt(input));
						storingAllowed = true;
					}
				} else {
					// Without flag 2, only text that matches the wordlist passes.
					if ((zoneFlags & 2) == 2) {
						pendingConfirm = true; // Neuen Eintrag merken
					} else {
						if (!hasMatch) {
							ErrorDialogs.showNoValuesDialog(getActivity());
							return storingAllowed;
						}
					}

					useVba = (zoneFlags & 1) == 1;
					forceVba = (zoneFlags & 0x10) == 0x10;
					useOrt = (zoneFlags & 0x20) == 0x20;
				}

				// The place lookup runs whenever flag 0x20 is set. Otherwise a vba lookup runs for
				// unmatched text under flag 1, or always under 0x10. For example, flags 0x3 with
				// unmatched "Foo" mark pendingConfirm and start a vba request, so this call
				// returns false and the result arrives in onDataAvailable.
				if (useOrt) {
					requestAuskunft(true, input);
				} else {
					if ((useVba && !hasMatch) || forceVba) {
						requestAuskunft(false, input);
					} else {
						storingAllowed = true;
					}
				}

				if (storingAllowed) {
					storeSelection(input);
				}

				// Set even when a lookup was started, so the selection made after the results
				// arrive is accepted without checking. The early rejections above return before
				// reaching this line.
				searchDone = true;
			}
		}
		return storingAllowed;
	}

	private void storeSelection(String input) {
		// Eingabe merken
		if (pendingConfirm && !hasMatch) {
			// Runs only for new text accepted under flag 2, saving it for later matching.
			DbHandler.getInstance(getActivity()).storeWortlistEntry(activeKvp + zoneKey, input);
		}
		TicketSelection select = FragmentFactory.getSelection();
		
		// Both arrays are indexed by parameter id.
		select.valueTexts[getParamId()]   = input;
		    
		select.setFlags[getParamId()] = true;
	}

	@Override
	public void onDataAvailable(String resultFlag) {
		// Handles results from both the vba/place lookup and the stop-monitor request; other tags
		// are ignored.
		if (resultFlag.compareTo("generic.AuskunftProzess") == 0 || resultFlag.compareTo("generic.HaltestellenMonitorProzess") == 0) {
			AppLog.debug("SelectFromToZone", "onDataInFromToZone");
			// The message is popped, so it is reported only once.
			String errorText = RouteSearchState.popPendingMessage();
			if (errorText.length() != 0) {
				AppLog.error("SelectFromToZone", errorText);
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(resultFlag).setMessage(errorText)
						.setDetails(getString(R.string.err_keine_Ergebnisse)).build());
			} else {
				// Both request types read their results from the from-matches of RouteSearchState.
				Vector places = RouteSearchState.getFromMatches();
				if (places.size() == 0) {
					ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(resultFlag).setMessage(errorText)
							.setDetails(getString(R.string.err_keine_Ergebnisse)).build());
				} else {
					if (zones == null) {
						zones = new Vector();
					}
					// The earlier zones are discarded. Streets are added only once, keeping
					// first-seen order.
					zones.clear();

					for (Iterator it = places.iterator(); it.hasNext();) {
						Place2 place = (Place2) it.next();
						String name = place.getStreet();
						if (!zones.contains(name)) {
							zones.add(place.getStreet());
						}
					}

					if (zones.size() == 1) {
						// pendingConfirm and hasMatch still hold the values from the last
						// checkInput, so this single result may also be saved as a new wordlist
						// entry.
						storeSelection((String) zones.get(0));
						switch2Next(ParamStepResolver.resolveNextStep(null, this));
					} else {
						// With several results, the user's pick from the refreshed list passes
						// checkInput unchecked.
						searchDone = true;
						initialize(null);
						showZoneList();
					}
				}
			}
			// Sent for every handled result, including errors. The pending process error message
			// is consumed here.
			AnalyticsEvents.sendSearchEvent(resultFlag, ProcessDataHandler.consumeErrorMessage(), analyticsParams);
		}
	}

	/**
	 * Does nothing here; onResume and onDataAvailable call it before the list is built.
	 */
	@Override
	public void initialize(Context context) {
	
	}

	protected void showZoneList() {
		TicketSelection select = FragmentFactory.getSelection();
		// A connector start zone is preselected only while parameter 9 is neither set nor has
		// text, and only if the zone is in the list.
		if(connector != null && connector.getStart() != null && !select.setFlags[9] && TextUtils.isEmpty(select.valueTexts[9])) {
			String start = connector.getStart();
			if (zones.contains(start)) {
				selectZone(start, true);
				return;
			}
		}

		// A new adapter is created over the current zones on each call, including after lookup
		// results.
		adapter = new StringListAdapter(getActivity(), zones, R.drawable.ic_eintrag);
		listView2.setAdapter(adapter);
		filterEdit.addTextChangedListener(this);
		filterEdit.setOnKeyListener(this);
	}


	@Override
	public void afterTextChanged(Editable editable) {
		// Filters the list by the lowercased text, using the inherited locale.
		adapter.getFilter().filter(editable.toString().toLowerCase(m_Locale));
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Nothing to do
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		// Nothing to do
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean retval = false;
		// Leading and trailing spaces are removed before validation.
		String input = ((EditText) v).getText().toString().trim();
		// Only Enter on key-down clears searchDone, forcing a full check, and consumes the event.
		// Other keys return false and keep their default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
			searchDone = false;
			retval = true;
		}
		// checkInput has already stored valid input, so only the step change follows here.
		if (retval && checkInput(input)) {
			switch2Next(ParamStepResolver.resolveNextStep(null, this));
		}

		return retval;
	}

	private void requestAuskunft(boolean useOrt, String userInput) {
		String requestType = useOrt ? "ort" : "vba";

		// The quantity of configuration item (0, 0) serves as both the route-search kvp and the
		// place's pv number.
		TicketProperties property = KvpConfig2.getInstance(getActivity()).getItem(0, 0);
		RouteSearchState.setKvp(property.quantity);

		Place2 reqPlace = new Place2();
		reqPlace.setPvNumber(property.quantity);
		reqPlace.setStreet(userInput);
		reqPlace.setType(5);
		RouteSearchState.setDestinationEnabled(false);

		// The returned pair carries the analytics parameters first and the query string second.
		Pair taskParams = RouteSearchState.buildQuery(requestType, reqPlace, null, false, null, 1, false, useOrt);
		DownloadTask dlTask = new DownloadTask(this, "generic.AuskunftProzess");
		this.analyticsParams = (SearchParams) taskParams.first;
		dlTask.execute((String) taskParams.second, "inf", null);
	}

	@Override
	public void onClick(View v) {
		AppLog.debug("SelectFromToZone", "onClick");

		if (v.getId() == R.id.btnLocalizeOrt) {
			FragmentActivity activity = getActivity();
			// The hosting activity must implement LocationService for this cast to succeed.
			if (activity != null && ((LocationService) activity).isLocationEnabled()) {
				Location location = ((LocationService) activity).getLastLocation();

				// The kvp comes from the first monitor entry, so getPvId below refers to it.
				RouteSearchState.setKvp(KvpConfig2.getInstance(activity).getHstMonEntries()[0].getPv());

				if (location == null) {
					ErrorDialogs.showNoGpsDialog(getActivity());
				} else {
					// The position and the PV become the place for a stop-monitor
					// request, whose results arrive in onDataAvailable.
					Place2 place = new Place2(location, RouteSearchState.getPvId());

					requestMonitor(place, false, null);
				}
			} else {
				// Tells the user whether the location permission is missing or location is
				// switched off.
				if (!LocationReporter.hasPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					ErrorDialogs.showNoLocationPermissionDialog(getActivity());
				} else {
					ErrorDialogs.showNoLocationDialog(getActivity());
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Notifies the keypad-visibility handler, if any, when the fragment stops.
		UpdateListener updHandler = getKeypadVisibilityHandler();
		if (updHandler != null) {
			updHandler.onUpdate();
		}
	}

	private void requestMonitor(Place2 place, boolean closest, Calendar date) {
		DownloadTask dlTask = new DownloadTask(this, "generic.HaltestellenMonitorProzess");
		// analyticsParams is not updated here, so the analytics event for this result carries the
		// value from the last place lookup.
		RouteSearchState.setDestinationEnabled(false);

		Pair taskParams = RouteSearchState.buildQuery("hsm", place, null, false, null, 1, false, false);
		dlTask.execute((String) taskParams.second, "inf", null);
	}

	@Override
	public String getTAG() {
		return "SelectFromToZone";
	}
}
