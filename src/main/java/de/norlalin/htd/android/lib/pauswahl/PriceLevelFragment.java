/*
 * Shows a list of price-level entries fetched from the network and records the user's pick in the
 * shared ticket selection. When the activity exists, it builds a request from the tariff config
 * and the current selection and starts a download. The download's data callback then rebuilds the
 * rows from the routes held by the route search state. A row click applies that route to the
 * selection, either directly or after a tariff load that calls back into execute2, and then moves
 * on to the next step.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.RouteEntry;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.network.DownloadTask;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.SelectionOption;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Callback;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.TariffLoader;
import de.norlalin.htd.android.lib.util.TicketProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class PriceLevelFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		DataListener, Callback {

	private ListView				listView	= null;
	/**
	 * Row maps with the keys title and icon, built in the same order as the route list so that a
	 * clicked position indexes both.
	 */
	protected ArrayList				items		= new ArrayList();

	/**
	 * Route clicked while its tariff still had to be loaded; execute2 reads it again once the load
	 * completes.
	 */
	private RouteEntry				pendingItem;
	/**
	 * Active tariff-area number from preferences, -1 when none is stored; used both in the request
	 * and for tariff loading.
	 */
	private int						activeKvp;
	/**
	 * Cached request type; -1 means it has not been computed yet, so the lookup runs only on the
	 * first build.
	 */
	private int 					levelId = -1;

	/**
	 * Stays true until a request is built without the second selection flag; after that, every
	 * later request from this fragment gets width -1.
	 */
	private boolean					initialPass		= true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		AppLog.debug("SelectErmitteln", "onCreateView()");
		View rootView = inflater.inflate(R.layout.frag_list, container, false);
		this.listView = rootView.findViewById(R.id.main_listview);
		this.listView.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		SharedPreferences prefs = GlobalSettings.getPrefs();
		activeKvp = prefs.getInt("ACTIVE_KVP", -1);

		// The request is started once per activity creation; the rows stay empty until
		// onDataAvailable replaces them.
		requestPriceLevels(buildPriceRequest());
	}

	@Override
	public void onResume() {
		super.onResume();
		AppLog.verbose("SelectErmitteln", "onResume");

		String kvp = null;
		// The serialized selection passed in the arguments is re-applied to the shared selection
		// on every resume.
		Bundle extras = getArguments();
		if (extras != null)
			kvp = extras.getString("currTicket");
		if (kvp != null)
			FragmentFactory.getSelection().parse(kvp);

		// Redraws from the current rows, so the list is empty if the download has not answered
		// yet.
		showList();
	}

	private void showList() {
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, R.layout.menu_row_2_lines,
				new String[] { "title", "icon" }, new int[] {
						R.id.txt_title,
						R.id.img_user });
		this.listView.setAdapter(adapter);
		// Header text is looked up in the tariff config by log2Ceil of the first filter value.
		updateHeader(KvpConfig2.getInstance(getActivity())
				.getLabel(GlobalSettings.log2Ceil(FragmentFactory.getSelection().filterValues[0]),
						1));
	}

	@Override
	public void onDataAvailable(String process) {

		// Other process names are ignored, so callbacks from unrelated tasks leave the list
		// untouched.
		if (process.compareTo("generic.PreisstufenAuskunftProzess") == 0) {
			String error = ProcessDataHandler.consumeErrorMessage();
			// An empty message is treated as success.
			if (error.length() > 0) {
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder()
						.setContext(getActivity())
						.setTitle(process)
						.setMessage(error)
						.setDetails(getString(R.string.err_keine_Ergebnisse))
						.build());
			} else {
				AppLog.error("SelectErmitteln", "PSA done!");
				// A new list replaces the old rows instead of being appended to, so repeated
				// responses do not duplicate entries.
				this.items = new ArrayList();
				for (RouteEntry re : (Vector<RouteEntry>) RouteSearchState.getRoutes()) {
					HashMap data = new HashMap();
					data.put("icon", new Integer(R.drawable.ic_eintrag));
					data.put("title", re.getTitle());
					this.items.add(data);
				}
				showList();
			}
		}
	}

	private void requestPriceLevels(SelectionOption option) {
		// The answer comes back through onDataAvailable under the same process name checked there.
		new DownloadTask(this, "generic.PreisstufenAuskunftProzess").execute(RouteSearchState
				.buildRouteParams(option), "inf", null);
	}

	private SelectionOption buildPriceRequest() {
		// Item 0,0 supplies the depth through its quantity; the adult item is chosen by log2 of
		// the second filter value.
		TicketProperties grouping = KvpConfig2.getInstance(getActivity()).getItem(0, 0);
		TicketProperties adult = KvpConfig2.getInstance(getActivity()).getItem(1,
				GlobalSettings.log2(FragmentFactory.getSelection().filterValues[1]));

		int stufe = grouping.quantity;
		SelectionOption so = new SelectionOption();
		so.setRows(activeKvp);
		so.setDepth(stufe);

		if (levelId == -1)
			levelId = adult.needsFromTo2();
		so.setType(levelId);
		so.setMinValue(4);
		so.setMaxValue(4);
		// Id, label, hint and description come from fixed slots of the shared selection: value
		// texts 7 and 8 and the fromHst and toHst fields.
		so.setId(FragmentFactory.getSelection().valueTexts[7]);
		so.setLabel(FragmentFactory.getSelection().fromHst);
		so.setHint(
				FragmentFactory.getSelection().valueTexts[8]);
		so.setDescription(FragmentFactory.getSelection().toHst);
		so.setHeight(2);
		// Example: with the second flag set on the initial pass and log2 of the second filter
		// value giving 2, the width is 3; otherwise the width is -1.
		if (FragmentFactory.getSelection().setFlags[1] && initialPass) {
			so.setWidth(GlobalSettings.log2(FragmentFactory.getSelection().filterValues[1]) + 1);
		} else {
			initialPass = false;
			so.setWidth(-1);
		}

		return so;
	}

	@Override
	public void onItemClick(AdapterView av, View v, int position, long id) {
		// The position indexes the route list directly, which relies on the rows being built from
		// that list in the same order.
		AppLog.error("SelectErmitteln",
				((RouteEntry) RouteSearchState.getRoutes().get(position)).getTitle());
		RouteEntry re = (RouteEntry) RouteSearchState.getRoutes().get(position);

		// A false result means the route could not be applied yet. The route is parked and the
		// tariff for its start name is loaded, with this fragment as callback so that execute2
		// repeats the step.
		if (!FragmentFactory.getSelection().applyRouteSelection(re.getRoute(), re.getFromName(),
				re.getToName(), 2)) {
			pendingItem = re;
			new TariffLoader(getActivity(), this).load(activeKvp, re.getFromName());
		} else
			switch2Next(ParamStepResolver.resolveNextStep(null, this));
	}

	@Override
	public BaseFragment reset() {
		return null;
	}

	@Override
	public void execute2() {
		// The result is not checked on this second attempt; the fragment moves on either way.
		FragmentFactory.getSelection().applyRouteSelection(pendingItem.getRoute(), pendingItem.getFromName(),
				pendingItem.getToName(), 2);
		switch2Next(ParamStepResolver.resolveNextStep(null, this));
	}

	@Override
	public String getTAG() {
		return "SelectErmitteln";
	}

}
