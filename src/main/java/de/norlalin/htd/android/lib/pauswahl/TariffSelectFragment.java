/*
 * Top-level product screen. It lists the configured screen-one items, checks on resume whether the
 * stored tariff version differs from the loaded config and reloads the tariff if so, and opens the
 * next selection step for a clicked item. One item, matched by a fixed title, first queries the
 * entitlement status over the network when the user is logged in. The status reply is dispatched
 * to per-status dialogs whose listeners call back into openSelectedTicket, deleteEntitlement or
 * switch2Next here. Delete requests return through the same data callback.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.UploadEntitlementFragment;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.dialog.CommonDialogs;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.InfoDialogPresenter;
import de.norlalin.htd.android.lib.dialog.InfoDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.NetworkTaskLauncher;
import de.norlalin.htd.android.lib.network.data.RequestBuilder;
import de.norlalin.htd.android.lib.pauswahl.adapter.ProductAdapter;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenItem;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenListItem;
import de.norlalin.htd.android.lib.pauswahl.obj.ScreenModel;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.PinStorage;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.TariffLoader;

public class TariffSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener, DataListener, Callback {
	private ListView		listView	= null;

	/**
	 * Screen-one model from the tariff config, set in onActivityCreated; the list, the index
	 * lookup and openSelectedTicket all read it, so it must be loaded first.
	 */
	private ScreenModel		criteria	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		listView = rootView.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		criteria = KvpConfig2.getInstance(getActivity()).getScreen1();
	}

	@Override
	public void onResume() {
		super.onResume();

		int[] version = GlobalSettings.getTariffVersion(getActivity());
		// The version check runs only from tariff version 5.5 upward: 5.4 goes straight to the
		// list, while 5.5 or 6.0 compare versions.
		if ((version[0] > 5) || ((version[0] == 5) && (version[1] > 4))) {
			SharedPreferences prefs = GlobalSettings.getPrefs();
			String activeTmVersion = prefs.getString("ACTIVE_TM_VERSION", "");
			int kvpNumber = prefs.getInt("ACTIVE_KVP", -1);
			final KvpConfig2 kvpConf = KvpConfig2.getInstance(getActivity());

			// With no stored version yet, the config version is recorded and the list is shown
			// without a reload.
			if (activeTmVersion == "") {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("ACTIVE_TM_VERSION", kvpConf.getKvpVersion());
				editor.commit();

				showList();
			} else if (kvpConf.getKvpVersion().compareTo(activeTmVersion) != 0) {
				try {
					// Both versions are split on dots and need at least three numeric parts; a
					// parse or index failure drops into the catch and skips only the favourites
					// step.
					String[] currVersion = activeTmVersion.split("\\.");
					int[] dbVersionNum = { Integer.parseInt(currVersion[0]),
							Integer.parseInt(currVersion[1]),
							Integer.parseInt(currVersion[2]) };
					currVersion = kvpConf.getKvpVersion().split("\\.");
					int[] jsonVersionNum = { Integer.parseInt(currVersion[0]),
							Integer.parseInt(currVersion[1]),
							Integer.parseInt(currVersion[2]) };

					// The flag is set when the stored version is ahead in the first part, or equal
					// there and ahead in the second; the third part is not compared. Example:
					// stored 2.3.0 against config 2.1.9 sets it.
					boolean serverIsNewer = false;
					if (dbVersionNum[0] > jsonVersionNum[0])
						serverIsNewer = true;
					if (serverIsNewer == false) {
						if ((jsonVersionNum[0] == dbVersionNum[0])
								&& (dbVersionNum[1] > jsonVersionNum[1]))
							serverIsNewer = true;
					}

					if (serverIsNewer) {
						// Favourites for this tariff area are removed and a notice is stored for
						// the user.
						DbHandler.getInstance(getActivity()).deleteFavoritenForKvp(kvpNumber);
						DbHandler.getInstance(getActivity()).insertMitteilung(new Message(getString(R.string.title_Tarifupdate),
								getString(R.string.msg_del_fav_on_update), false));
					}
				} catch (Exception e) {

				}

				// Runs whenever the versions differ, whether or not the flag was set: the stored
				// tariff is dropped and reloaded, and execute2 shows the list afterwards.
				DbHandler.getInstance(getActivity()).deleteTarif(kvpNumber, false);
				new TariffLoader(getActivity(), this).load(kvpNumber);
			} else {
				showList();
			}
		} else {
			showList();
		}
	}

	private void showList() {
		ProductAdapter adapter = new ProductAdapter(getActivity(),
				criteria.getItems(),
				R.layout.menu_row);
		this.listView.setAdapter(adapter);
		updateHeader(KvpConfig2.getInstance(getActivity()).getKvpName());

		String token = GlobalSettings.getSessionToken(getActivity());
		// The info dialog is offered only when a non-empty session token exists.
		if (!StringUtils.isEmpty(token)) {
			InfoDialogPresenter.showOnce(getActivity(), token);
		}
	}

	@Override
	public void onItemClick(AdapterView av, View v, int position, long id) {
		AppLog.debug("Screen1Auswahl", "position: " + position);
		ScreenItem uam = (ScreenItem) this.listView.getAdapter().getItem(position);
		// Items that refer to more than one screen-two entry open a product selection carrying
		// those ids; a single reference resolves directly.
		if (uam.getRefEntries().length > 1) {
			Bundle args = new Bundle();
			args.putIntArray("screen2Items", uam.getRefEntries());
			BaseFragment rf = new ProductSelectionFragment();
			rf.setArguments(args);
			switch2Next(rf);
		} else {
			int id2 = uam.getRefEntries()[0];
			// Reference ids are 1-based, hence the minus one.
			ScreenListItem li2 = (ScreenListItem) KvpConfig2.getInstance(getActivity()).getScreen2Items().get(id2 - 1);
			// Only the item with this fixed title goes through the entitlement check; all others
			// open immediately.
			if (li2.getTitle().equals("YoungTicketPLUS")) {
				if (isLoggedIn()) {
					// The status request reuses the payload built for deletion and sends the
					// stored PIN as its session.
					String deleteXml = buildTicketXml();

					String pin = PinStorage.getStoredPin();
					NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
							.withProcess("web.GetEntitlementStatusProcess")
							.withPayload(deleteXml)
							.withSession(pin)
							.withIdlingResource(getIdlingHandler())
							.build());
				} else {
					InfoDialogs.showLoginRequired(getContext());
				}
			} else
				openTicketScreen(li2);
		}
	}

	private void openTicketScreen(ScreenListItem li2) {
		// Example of the trimming below: params {3,5,7} become {5,7} when isFilterSet(3) is true;
		// otherwise all three are passed on.
		int[] params = li2.getNextParams();

		// A new selection replaces the shared one, so earlier choices are discarded before the
		// filters are copied.
		FragmentFactory.setSelection(new TicketSelection());
		TicketSelection sel = FragmentFactory.getSelection();
		sel.setSelectedIds(params);
		sel.setPassengers(li2.getAcceptAgbType());
		// Copies exactly six filter slots, indexes 0 to 5, so the item's filter array needs at
		// least six entries.
		for (int i = 0; i <= 5; i++)
			sel.filterValues[i] = li2.getFilter()[i];

		int[] p2 = new int[params.length - 1];
		if (sel.isFilterSet(params[0])) {
			for (int i = 0; i < params.length - 1; i++)
				p2[i] = params[i + 1];
		} else
			p2 = params;

		Bundle args = new Bundle();
		args.putIntArray("nextParams", p2);
		// The serialized selection travels with the arguments so the next screen can re-parse it,
		// as the price-level screen does with currTicket.
		args.putString("currTicket", FragmentFactory.getSelection().serialize());

		BaseFragment rf = ParamStepResolver.resolveNextStep(args, null);
		switch2Next(rf);
	}

	@Override
	public BaseFragment reset() {
		return null;
	}

	@Override
	public void execute2() {
		// Called once the tariff reload finishes, to show the list built from the new data.
		showList();
	}

	@Override
	public String getTAG() {
		return "Screen1Auswahl";
	}

	@Override
	public void onDataAvailable(String process) {
		AppLog.debug("Screen1Auswahl", "onDataAvailable(" + process + ")");
		String error = ProcessDataHandler.consumeErrorMessage();
		// A pending error takes precedence over the process name, so a failed delete or status
		// call shows the error dialog instead.
		if (StringUtils.isNotEmpty(error)) {
			ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
					.setContext(getActivity())
					.setTitle(process)
					.setMessage(error)
					.setDetails(getString(R.string.msg_Timeout))
					.build());
		} else if (process.equals("web.DeleteEntitlementProcess")) {
			InfoDialogs.showInfoMessage(getActivity(), getString(R.string.ent_delete_success));
		} else if (process.equals("web.GetEntitlementStatusProcess")) {
			String status = ProcessDataHandler.getEntitlementStatus();
			boolean hasCanBuy = ProcessDataHandler.isCanBuy();

			// An empty status leaves the screen unchanged.
			if (StringUtils.isNotEmpty(status)) {
				handleStatus(status, hasCanBuy);
			}
		}
	}
	
	/**
	 * Returns -1 when no item has the fixed title.
	 */
	private int findYoungTicketIndex() {
		for(int i = 0; i < criteria.getItems().size(); i++)
			if(((ScreenItem) criteria.getItems().get(i)).getTitle().equals("YoungTicketPLUS"))
				return i;
		return -1;
	}

	/**
	 * Missing opens the upload screen, active opens the ticket, and awaiting shows a dialog
	 * without a listener. The other named statuses show dialogs whose listeners choose between
	 * opening, uploading and deleting. Any other status opens the ticket only when the reply
	 * allowed buying.
	 */
	private void handleStatus(String status, boolean canBuy) {
		switch (status) {
			case "MISSING":
				switch2Next(new UploadEntitlementFragment(true));
				break;
			case "EXPIRED":
				CommonDialogs.showEntitlementDialog(getContext(), status, new ExpiredDialogListener(this));
				break;
			case "REJECTED":
				CommonDialogs.showEntitlementDialog(getContext(), status, new RejectedDialogListener(this));
				break;
			case "EXPIRING":
				CommonDialogs.showEntitlementDialog(getContext(), status, new ExpiringDialogListener(this));
				break;
			case "EXPIRINGANDINCHECK":
				CommonDialogs.showEntitlementDialog(getContext(), status, new ExpiringInCheckDialogListener(this));
				break;
			case "INCHECK":
				CommonDialogs.showEntitlementDialog(getContext(), status, new InCheckDialogListener(this));
				break;
			case "AWAITING":
				CommonDialogs.showEntitlementDialog(getContext(), status, null);
				break;
			case "ACTIVE":
				openSelectedTicket();
				break;
			default:
				if (canBuy) {
					openSelectedTicket();
				}
		}
	}

	/**
	 * Reached from the delete confirmation listeners; the success message arrives through
	 * onDataAvailable.
	 */
	final void deleteEntitlement() {
		final String deleteXml = buildTicketXml();

		String pin = PinStorage.getStoredPin();
		NetworkTaskLauncher.launch(new RequestBuilder().withNetworkCallback(this)
				.withProcess("web.DeleteEntitlementProcess")
				.withPayload(deleteXml)
				.withSession(pin)
				.withIdlingResource(getIdlingHandler())
				.build());
	}

	final void openSelectedTicket() {
		// Looks up the first reference of the item with the fixed title, so it relies on criteria
		// containing that item.
		int id1 = ((ScreenItem) criteria.getItems().get(findYoungTicketIndex())).getRefEntries()[0];
		ScreenListItem li2 = (ScreenListItem) KvpConfig2.getInstance(getActivity()).getScreen2Items().get(id1 - 1);
		openTicketScreen(li2);
	}

	private String buildTicketXml() {
		SharedPreferences prefs = GlobalSettings.getPrefs();
		final String regMob = prefs.getString("REG_MOB", "");
		// The payload is a bare XML fragment holding the counter's kvp id, the REG_MOB preference
		// (empty if unset) and the fixed ticket type.
		return "<kvp>" + Counters.kvpId + "</kvp>" + "<user>" + regMob + "</user>"
				+ "<ticketType>YoungTicketPLUS</ticketType>";
	}
}
