/*
 * Shows the price summary for the ticket held in the shared FragmentFactory selection and drives
 * its purchase. onActivityCreated renders the selection's parameters and sends an asynchronous
 * price inquiry. The reply arrives in onDataAvailable, which takes one of two paths. If a filter
 * group is still open, it lists that group's options, and a pick in onItemClick updates the
 * selection and sends another inquiry. Otherwise it fills in validity, prices and the tariff hint
 * and enables the buy and favourite buttons. Buying goes through purchase, which either sends the
 * purchase process with the stored pin as session or first shows the AGB dialog, whose
 * AgbAcceptCallback calls purchase again after acceptance.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.KvpInfo;
import de.norlalin.htd.android.lib.dialog.AgbDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.model.NetworkIdentity;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamDefinition;
import de.norlalin.htd.android.lib.pauswahl.obj.PriceInfo;
import de.norlalin.htd.android.lib.pauswahl.obj.SetFilter;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TermsInfo;
import de.norlalin.htd.ipsi.IpsiChecker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

@Deprecated
public class ProductReadyFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, DataListener {
	// Debugging
	private static final String LOG_TAG = ProductReadyFragment.class.getSimpleName();

	/**
	 * A parameter counts as present only when the display map has the key, the stored label/value
	 * array is non-null and its value element (index 1) is non-empty; otherwise the caller hides
	 * or skips that row.
	 */
	private boolean hasParam(HashMap params, int index) {
		return params.containsKey(index) && params.get(index) != null && !TextUtils.isEmpty(((String[]) params.get(index))[1]);
	}

	// interne Daten
	private PriceInfo product;
	/**
	 * tel and pin survive recreation through onSaveInstanceState and onCreate; pin is sent as the
	 * session of the purchase request and blanked right after the send.
	 */
	private String tel, pin;
	private TextView ticketHeaderView = null;
	private View ticketParamsLayout = null;
	private TextView ticketParamsView = null;
	private TextView ticketPriceView = null;
	private TextView serviceFeeView = null;
	private TextView totalPriceView = null;
	private TextView tariffHintView = null;
	private TextView validFromView = null;

	private Button buyButton = null;
	private ImageButton favoriteButton = null;

	private ScrollView scrollView = null;

	private ListView selectListView = null;
	/**
	 * Rows of the filter list, each a HashMap with "title", "icon" and "filterpos";
	 * buildFilterItems rebuilds it, and onItemClick indexes it by list position.
	 */
	private ArrayList menuItems = new ArrayList();
	/**
	 * This is the group the server still wants the user to choose from; it is reset from every
	 * successful price reply and is null once the price is final.
	 */
	ParamDefinition filterGroup = null;

	/**
	 * Created in onActivityCreated; purchase prefixes its payload with this object's toXml output,
	 * so purchase can only run after onActivityCreated.
	 */
	private NetworkIdentity priceFormatter = null;

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		// On a first start there is no saved state, so tel and pin stay null until set elsewhere.
		if (savedState != null) {
			tel = savedState.getString("tel");
			pin = savedState.getString("pin");
		}
	}

	// Erzeugt die View anhand der definierten Parameter
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.screen_produkt_ready_with_fee, container, false);


		ticketParamsLayout = view.findViewById(R.id.llTicketParams);
		ticketHeaderView = (TextView) view.findViewById(R.id.tvTicketHeader);
		ticketParamsView = (TextView) view.findViewById(R.id.tvTicketParams);

		scrollView = (ScrollView) view.findViewById(R.id.sv_product_ready_screen);
		selectListView = (ListView) view.findViewById(R.id.select_listview);
		
		buyButton = (Button) view.findViewById(R.id.btn_Kaufen);
		// Buy and favourite stay disabled until a final price arrives in onDataAvailable, which is
		// also where their click listener is attached.
		buyButton.setEnabled(false);

		favoriteButton = (ImageButton) view.findViewById(R.id.btn_als_favorit);
		favoriteButton.setEnabled(false);
		// When IpsiChecker reports Ipsi mode, the favourite button is hidden; it is still enabled
		// later, but it stays invisible.
		if(IpsiChecker.isIpsiMode(getActivity())) {
			favoriteButton.setVisibility(View.GONE);
		}


		ticketPriceView = (TextView) view.findViewById(R.id.ticket_price);
		serviceFeeView = (TextView) view.findViewById(R.id.service_fee);
		totalPriceView = (TextView) view.findViewById(R.id.total_price);

		validFromView = (TextView) view.findViewById(R.id.gueltigAb);

		tariffHintView = (TextView) view.findViewById(R.id.tarifhinweis);

		return view;
	}
	

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);

		Context ctx = getActivity();
		StyleHelper.setButtonBackground(ctx, ticketParamsLayout);
		StyleHelper.applyTextColor(ctx, ticketHeaderView);
		StyleHelper.applyTextColor(ctx, validFromView);
		StyleHelper.applyTextColor(ctx, ticketPriceView);
		StyleHelper.applyTextColor(ctx, totalPriceView);
		StyleHelper.applyTextColor(ctx, serviceFeeView);

		// The parameters are drawn from the local selection before any reply; a price reply that
		// carries server-set filters redraws them.
		showTicketParams(FragmentFactory.getSelection());

		// For a logged-in user whose "agbs" config item is empty, the configured default AGB value
		// is stored there.
		if(needsAgbAcceptance()) {
			int agb = KvpConfig2.getInstance(getActivity()).getDefaultAgb();
			DbHandler.getInstance(getActivity()).setConfigItem("agbs", String.valueOf(agb));
		}
		
		KvpInfo ticket = FragmentFactory.getSelection().toDbTicket();
		// A yellow star marks a ticket whose database form is already stored as a favourite.
		if (DbHandler.getInstance(ctx).hasFavorit(ticket)) {
			favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
		}

		priceFormatter = new NetworkIdentity(getResources());

		// Only the XML part of the built request (second) is used; it is wrapped in an fbe element
		// with the portal element in front, and onItemClick sends the same payload.
		Pair<Integer, String> request = FragmentFactory.getSelection().buildRequest();

		// net requests is async
		NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
				.withProcess("generic.PreisAuskunftProzess")
				.withPayload("<fbe>" +
						"<ausgabePortal>" +
						"<handyTicketPortal /></ausgabePortal>" +
						request.second + "</fbe>")
				.withIdlingResource(getIdlingHandler())
				.build());
	}

	/**
	 * Prueft ob der Benutzer die AGBs noch akzeptieren muss.
	 */
	private boolean needsAgbAcceptance() {
		// Returns true only when the user is logged in and the stored "agbs" text is empty.
		boolean ret = false;
		String agbs = DbHandler.getInstance(getActivity()).getConfigItem("agbs");
		if ((isLoggedIn()) && (agbs.length() == 0)) {
			ret = true;
		}

		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();

		String screenTitle = getString(R.string.title_SieMoechten);
		updateHeader(screenTitle);
	}
	
	@Override
	public BaseFragment reset() {
		return null;
	}
	// Wird aufgerufen wenn die Daten ankommen
	// jetzt die Daten holen und anzeigen
	@Override
	public void onDataAvailable(String process) {
		AppLog.debug(LOG_TAG, "onDataAvailable(" + process + ")");
		// Every reply first restores the summary layout; the filter list replaces it again only
		// when another choice is pending.
		scrollView.setVisibility(View.VISIBLE);
		selectListView.setVisibility(View.GONE);

		// The error message is consumed once per reply, and an empty message means success for
		// both processes.
		String error = ProcessDataHandler.consumeErrorMessage();

		if (process.compareTo("generic.PreisAuskunftProzess") == 0) {
			String screenTitle = getString(R.string.title_SieMoechten);
			updateHeader(screenTitle);

			if (error.length() == 0) {
				product = ProcessDataHandler.getPriceInquiry();
				filterGroup = product.getSelection();

				// Wenn ein Auswahlparameter da ist, muss erst
				// der ausgew&auml;hlt werden, dann der Preis
				// ansonsten steht schon der Preis fest.
				if (filterGroup != null) {
					scrollView.setVisibility(View.GONE);
					selectListView.setVisibility(View.VISIBLE);
					showFilterList();
				} else {
					//if server returned a filtered value then use it as a priority 
					if(product.getSet() != null) {
						// A SetFilter field equal to -1 means the server fixed nothing for that
						// parameter; any other value overwrites the user's choice. For example,
						// time = 2 with all other fields at -1 changes only the time filter to 2.
						// The selection is then stored back and the parameter rows are redrawn.
						TicketSelection selection = FragmentFactory.getSelection();
						SetFilter set = product.getSet();						

						if(set.area != -1) selection.setFilter(ParamDefinition.parseParamType("area"), set.area);
						if(set.time != -1) selection.setFilter(ParamDefinition.parseParamType("time"), set.time);
						if(set.user != -1) selection.setFilter(ParamDefinition.parseParamType("user"), set.user);
						if(set.qual != -1) selection.setFilter(ParamDefinition.parseParamType("qual"), set.qual);
						if(set.comf != -1) selection.setFilter(ParamDefinition.parseParamType("comf"), set.comf);
						
						FragmentFactory.setSelection(selection);
						showTicketParams(selection);
					}


					// An empty vfd text shows the "immediately" string. Otherwise the XML date is
					// shown as a German date, or as date and time when isValidKvp on
					// filterValues[2] returns 3.
					String validFrom = getText(R.string.msg_GueltigAb) + " ";
					if (product.getVfdText().length() != 0) {
						int kvpType = KvpConfig2.isValidKvp(FragmentFactory.getSelection().filterValues[2]);
						Calendar date = DateUtil.parseXmlDate(product.getVfdText());
						String dateTimeString = DateUtil.formatGermanDate(date);
						if (kvpType == 3) {
							dateTimeString = DateUtil.formatDateTime(date);
						}
						validFrom += dateTimeString;
					} else {
						validFrom += getText(R.string.msg_Sofort);
					}
					validFromView.setText(validFrom);

					// The price, fee and total strings come straight from the price info, each
					// followed by the currency; nothing is formatted here.
					ticketPriceView.setText(getString(R.string.lbl_ticket_price) + " " + product.getPrice() + " "
							+ product.getCurrency());

					serviceFeeView.setText(getString(R.string.lbl_service_fee) + " " + product.getServiceFee() + " "
							+ product.getCurrency());

					totalPriceView.setText(getString(R.string.lbl_total_price) + " " + product.getTotalPrice() + " "
							+ product.getCurrency());

					tariffHintView.setText(product.getTariffInfo());

					// The click listeners are attached only here, so a click cannot reach purchase
					// or the favourite store before a final price exists.
					buyButton.setEnabled(true);
					buyButton.setOnClickListener(this);

					favoriteButton.setEnabled(true);
					favoriteButton.setOnClickListener(this);
				}
			} else {
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(process).setMessage(
								error).setDetails(getString(R.string.msg_FehlerVerarb)).build());
				// After a failed price inquiry the buy button stays disabled and the tariff hint
				// is cleared.
				tariffHintView.setText("");
			}
		}
		// Process Ticket Erwerb
		else if (process.compareTo("generic.TicketErwerbsProzess") == 0) {
			if (StringUtils.isNotEmpty(error)) {
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity()).setTitle(process).setMessage(
								error).setDetails(getString(R.string.msg_FehlerVerarb)).build());
			} else {
				// On a successful purchase, no dialog is shown; if a navigator exists, its back
				// stack mode is switched to the purchased-tickets button id.
				Navigator handler = getNavigationHandler();
				if (handler != null) {
					handler.setBackStackMode(R.id.btn_GekaufteTickets);
				}
			}
		}

	}

	@Override
	public void onClick(View v) {
		AppLog.info(LOG_TAG, "onClick()");
		if (v.getId() == R.id.btn_Kaufen) {
			onBuyClicked();
		} else if (v.getId() == R.id.btn_als_favorit) {
			KvpInfo ticket = FragmentFactory.getSelection().toDbTicket();
			int textId = R.string.msg_TicketFavoritBereitsGespeichert; 
			// storeFavorit returning false means the ticket is already stored, so the default
			// message says it was saved before.
			if (DbHandler.getInstance(getActivity()).storeFavorit(ticket)) {
				textId = R.string.msg_TicketFavoritGespeichert;
				favoriteButton.setImageResource(R.drawable.ic_fav_yellow);
			}
			Toast.makeText(getActivity(), getActivity().getString(textId), Toast.LENGTH_SHORT).show();
		}
	}

	private void onBuyClicked() {
		purchase();
	}

	final void purchase() {
		// The passenger count serves two purposes: it is the value of acceptedAgb in the payload,
		// and it selects which AGB terms are shown.
		int passengers = FragmentFactory.getSelection().getPassengers();
		// Wenn der Benutzer die AGBs schon akzeptiert hat, dann
		// Send process ticket purchase to server
		if (checkAcceptedAgb()) {
			
			Pair<Integer, String> request = FragmentFactory.getSelection().buildRequest();

			// The XML from priceFormatter goes in front of the fbe element, not inside it.
			String paxKassa = priceFormatter.toXml();

			NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
					.withProcess("generic.TicketErwerbsProzess")
					.withPayload(paxKassa +
							"<fbe><ausgabePortal>" +
							"<handyTicketPortal /></ausgabePortal>" +
							request.second +
							"<acceptedAgb>" + passengers + "</acceptedAgb>" +
							"</fbe>")
					.withSession(pin)
					.withIdlingResource(getIdlingHandler())
					.build());
			pin = "";  // sicherheitshalber löschen
		} else {
			// Zeige AGBs an
			TermsInfo termsInfo = KvpConfig2.getInstance(getActivity()).getAgb(passengers);			
			// If the user accepts, AgbAcceptCallback marks the AGBs as accepted and calls purchase
			// again, which then takes the sending branch; if the user declines, the screen stays
			// as it is.
			AgbDialogs.showAgbDialog(getActivity(), termsInfo, new AgbAcceptCallback(this));
		}
	}
	
	/**
	 * Speichert tel und pin, damit sie z.B. bei
	 * einer Drehung des Devices wiederhergestellt werden koennen.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("tel", tel);
		savedInstanceState.putString("pin", pin);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showFilterList() {
		buildFilterItems();
		// SimpleAdapter binds each row's "title" to txt_title and its "icon" drawable id to
		// img_user.
		SimpleAdapter ad = new SimpleAdapter(getActivity(), menuItems, R.layout.menu_row, new String[] { "title", "icon" },
				new int[] { R.id.txt_title, R.id.img_user });
		selectListView.setAdapter(ad);
		selectListView.setOnItemClickListener(this);
		// Each time a group is presented, the header switches to the group title and the group's
		// info text is shown as a dialog.
		updateHeader(filterGroup.getTitle());

		InfoDialogs.showInfoMessage(getActivity(), filterGroup.getInfoText());
	}

	// hier wird jeweils eine Überschrift sowie ein Bild definiert
	private void buildFilterItems() {
		// A fresh list is built each time, so rows from an earlier group never remain.
		menuItems = new ArrayList();
		// die Anzahl der enthaltenen Filter k&ouml;nnen &uuml;ber die Bitmap in
		// def.filter ermittelt werden
		for (int i = 0; i < (filterGroup.getFilterMask()).length(); i++) {
			// Each '1' in the mask adds a row for its position. For example, mask "0110" yields
			// rows for filter positions 1 and 2, and list row 0 carries filterpos "1".
			if (filterGroup.getFilterMask().charAt(i) == '1') {
				HashMap m = new HashMap();
				m.put("icon", R.drawable.ic_eintrag);
				m.put("filterpos", "" + i);
				KvpConfig2 kvpConfig = KvpConfig2.getInstance(getActivity());
				KvpInfo filter = kvpConfig.getItem(filterGroup.getParamType(), i);
				m.put("title", filter.getTitle());

				menuItems.add(m);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long itemId) {
		// itemPosition counts list rows, not filter positions; the stored "filterpos" translates
		// between them.
		HashMap menuMap = (HashMap) menuItems.get(itemPosition);

		int filterPos = Integer.parseInt((String) menuMap.get("filterpos"));

		// Abspeichern der ausgewählten Filter
		TicketSelection selection = FragmentFactory.getSelection();
		// The pick is written into the shared selection, and a new price inquiry is built from it;
		// its reply returns to onDataAvailable, which may present another group or the final
		// price.
		selection.setFilter(filterGroup.getParamType(), filterPos);
		FragmentFactory.setSelection(selection);
						
		Pair<Integer, String> request = FragmentFactory.getSelection().buildRequest();

		// net requests is async
		NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
				.withProcess("generic.PreisAuskunftProzess")
				.withPayload("<fbe>"+
						"<ausgabePortal>" +
						"<handyTicketPortal /></ausgabePortal>" +
						request.second + "</fbe>")
				.withIdlingResource(getIdlingHandler())
				.build());
	}

	private void showTicketParams(TicketSelection currentTicket) {
		TextView view;
		TextView labelView;
		View layout;

		try {
			// The display map is keyed by parameter index 0 to 11, and each value is a String[] of
			// {label, value}; this loop only logs the entries.
			HashMap params = currentTicket.getDisplayMap();
			for (int i = 0; i < 12; i++) {
				if (params.containsKey(i)) {
					AppLog.info(getTAG(), ((String[]) params.get(i))[0] + ": " + ((String[]) params.get(i))[1] + " (param " + i + ")");
				}
			}

			// Parameters 1, 2 and 3 are read without hasParam, so a missing entry throws and lands
			// in the catch fallback below.
			ticketHeaderView.setText(((String[]) params.get(2))[1]);

			// Build area string
			view = (TextView) findViewById(R.id.tv_param_area);
			String areaTxt = "";
			// The area line is parameter 5, trimmed and followed by a space, then parameter 1. For
			// example, "2 Zonen" and "Stadt" give "2 Zonen Stadt".
			if (hasParam(params, 5)) {
				areaTxt = ((String[]) params.get(5))[1].trim() + " ";
				// A parameter 5 containing "images" or "normal" is dropped entirely, leaving only
				// parameter 1.
				if(areaTxt.contains("images") || areaTxt.contains("normal")) areaTxt = "";
			}
			areaTxt += ((String[]) params.get(1))[1];
			view.setText(areaTxt);

			// Diese Parameter sind bei allen Tickets gleich
			// Nur das Label variiert
			// Strecke / Laenge / Tage / (Fuer Skipass: Anreise,
			// Abreise)

			// Get time parameters which have a data set
			view = (TextView) findViewById(R.id.tv_param_start);
			labelView = (TextView) findViewById(R.id.tv_param_start_title);
			// The start row prefers parameter 7, falls back to parameter 9, and is hidden when
			// neither has a value.
			if (hasParam(params, 7)) {
				labelView.setText(((String[]) params.get(7))[0] + ":");
				view.setText(((String[]) params.get(7))[1]);
			} else if (hasParam(params, 9)) {
				labelView.setText(((String[]) params.get(9))[0] + ":");
				view.setText(((String[]) params.get(9))[1]);
			} else {
				layout = (View) findViewById(R.id.ll_param_start);
				layout.setVisibility(View.GONE);
			}

			view = (TextView) findViewById(R.id.tv_param_ziel);
			labelView = (TextView) findViewById(R.id.tv_param_ziel_title);
			if (hasParam(params, 8)) {
				labelView.setText(((String[]) params.get(8))[0] + ":");
				view.setText(((String[]) params.get(8))[1]);
			} else {
				layout = (View) findViewById(R.id.ll_param_ziel);
				layout.setVisibility(View.GONE);
			}

			view = (TextView) findViewById(R.id.tv_param_route);
			labelView = (TextView) findViewById(R.id.tv_param_route_title);
			// Parameters 8 and 11 each drive their own row, which is hidden when the parameter has
			// no value.
			if (hasParam(params, 11)) {
				labelView.setText(((String[]) params.get(11))[0] + ":");
				view.setText(((String[]) params.get(11))[1]);
			} else {
				layout = (View) findViewById(R.id.ll_param_route);
				layout.setVisibility(View.GONE);
			}

			// Hole die Komfortdaten
			if (hasParam(params, 4)) {
				view = (TextView) findViewById(R.id.tv_param_komf);
				view.setText(((String[]) params.get(4))[1]);
			} else {
				view = (TextView) findViewById(R.id.tv_param_komf);
				view.setVisibility(View.GONE);
			}

			// Arbeite die Benutzer-Daten ab.
			// Weise die Anzahl den Usertypen zu
			String userTmp = ((String[]) params.get(3))[1];

			// Nebenloeschen der leeren Eintraege bzw. ";;"
			String tmp_copy = userTmp.replace(";;", ";");
			// The replace is repeated until nothing changes, because one pass turns ";;;" into
			// ";;"; a second pass then gives ";".
			while (tmp_copy.compareTo(userTmp) != 0) {
				userTmp = tmp_copy;
				tmp_copy = userTmp.replace(";;", ";");
			}

			// Entferne ein ; am Anfang des Strings
			if (userTmp.startsWith(";")) {
				userTmp = userTmp.substring(1);
			}

			// Entferne ein ; am Ende des Strings
			if (userTmp.endsWith(";")) {
				userTmp = userTmp.substring(0, userTmp.length() - 1);
			}

			// A remaining ';' means several user types, each shown in its own numbered row, while
			// the single-user row is hidden.
			if (userTmp.contains(";")) {
				// diese Parametergruppe selbst ist nicht sichtbar
				layout = (View) findViewById(R.id.ll_param_1_usertyp);
				layout.setVisibility(View.GONE);

				String[] userParamlist = userTmp.split(";");

				// user is the next free row slot; fillUserParam returns the following one, and
				// skipped empty entries do not use up a slot.
				int user = 1;
				for (int i = 0; i < userParamlist.length; i++) {
					if (userParamlist[i].length() != 0) {
						// User Typen Liste d.h. jeder Usertyp in einer neuen
						// Zeile
						String[] tmp = userParamlist[i].split("#");
						user = fillUserParam(tmp, user);
					}
				}
			} else {
				layout = (View) findViewById(R.id.ll_param_multi_user_vert);
				layout.setVisibility(View.GONE);

				// For a single type, "Erw#1" sets the label "Erw" and the value "1". Without '#',
				// the text becomes the label alone, and the value view is hidden.
				if (userTmp.contains("#")) {
					String[] tmp = userTmp.split("#");
					labelView = (TextView) findViewById(R.id.tv_param_1_user_title);
					labelView.setText(tmp[0]);

					view = (TextView) findViewById(R.id.tv_param_1_user);
					view.setText(tmp[1]);
				} else {
					labelView = (TextView) findViewById(R.id.tv_param_1_user_title);
					// A bare "Anzahl" hides the label as well, so nothing of the user row shows.
					if (userTmp.compareTo("Anzahl") == 0) {
						labelView.setVisibility(View.GONE);
					} else {
						labelView.setText(userTmp);
					}
					view = (TextView) findViewById(R.id.tv_param_1_user);
					view.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			// The fallback shows the ticket's string form from its first newline onward and hides
			// every structured row.
			String ticketStr = currentTicket.toString();
			int firstNewline = ticketStr.indexOf(0x0a);
			ticketStr = ticketStr.substring(firstNewline);
			// Commas get a following space, and any doubled space is then collapsed. For example,
			// "a, b,c" becomes "a,  b, c" and then "a, b, c".
			String fulltxt = ticketStr.trim().replaceAll(",", ", ").replaceAll(",  ", ", ");

			ticketParamsView.setVisibility(View.VISIBLE);
			ticketParamsView.setText(fulltxt);

			layout = (View) findViewById(R.id.tv_param_area);
			layout.setVisibility(View.GONE);

			layout = (View) findViewById(R.id.ll_param_1_usertyp);
			layout.setVisibility(View.GONE);

			layout = (View) findViewById(R.id.ll_param_multi_user_vert);
			layout.setVisibility(View.GONE);

			layout = (View) findViewById(R.id.tv_param_komf);
			layout.setVisibility(View.GONE);

			layout = (View) findViewById(R.id.ll_param_start);
			layout.setVisibility(View.GONE);

			layout = (View) findViewById(R.id.ll_param_ziel);
			layout.setVisibility(View.GONE);

			layout = (View) findViewById(R.id.ll_param_route);
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * Slots 1 to 6 map to the six user rows. The slot's row is made visible and filled only when
	 * params is non-null and its label is non-empty. The method returns user + 1 in every case.
	 */
	private int fillUserParam(String[] params, int user) {
		int user_param = 0;
		int user_param_title = 0;
		int user_param_value = 0;
		switch (user) {
		case 1:
			user_param = R.id.ll_param_user1;
			user_param_title = R.id.tv_param_user_1_title;
			user_param_value = R.id.tv_param_user_1;
			break;
		case 2:
			user_param = R.id.ll_param_user2;
			user_param_title = R.id.tv_param_user_2_title;
			user_param_value = R.id.tv_param_user_2;
			break;
		case 3:
			user_param = R.id.ll_param_user3;
			user_param_title = R.id.tv_param_user_3_title;
			user_param_value = R.id.tv_param_user_3;
			break;
		case 4:
			user_param = R.id.ll_param_user4;
			user_param_title = R.id.tv_param_user_4_title;
			user_param_value = R.id.tv_param_user_4;
			break;
		case 5:
			user_param = R.id.ll_param_user5;
			user_param_title = R.id.tv_param_user_5_title;
			user_param_value = R.id.tv_param_user_5;
			break;
		case 6:
			user_param = R.id.ll_param_user6;
			user_param_title = R.id.tv_param_user_6_title;
			user_param_value = R.id.tv_param_user_6;
			break;
		default:
			break;
		}

		// An entry without '#' has no element 1, so reading params[1] throws; that exception ends
		// up in the fallback of showTicketParams.
		if (params != null && params[0].length() != 0) {
			View v = findViewById(user_param);
			v.setVisibility(View.VISIBLE);

			TextView tv = (TextView) findViewById(user_param_title);
			tv.setText(params[0] + ":");
			tv = (TextView) findViewById(user_param_value);
			tv.setText(params[1]);
		}

		return user + 1;
	}

	@Override
	public String getTAG() {
		return LOG_TAG;
	}
}
