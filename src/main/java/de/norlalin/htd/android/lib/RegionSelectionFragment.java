/*
 * Lists the tariff regions of one group and lets the user select, refresh or delete a region. The
 * group arrives as a serialized fragment argument and fills the shared region list in onStart.
 * onResume builds the adapter and a new update manager that reports back through
 * onUpdateStateChanged. A tap selects a region; a long press opens a popup whose choice returns
 * through RegionPopupListener2 to handleMenuAction. onDataAvailable refills the list from a
 * downloaded organisation list.
 */
package de.norlalin.htd.android.lib;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import de.norlalin.htd.android.lib.hsm.RouteSearchState;
import de.norlalin.htd.android.lib.logpay.LogPayManager;
import de.norlalin.htd.android.lib.config.StyleHelper;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dialog.ErrorDialogs;
import de.norlalin.htd.android.lib.dialog.ListPopups;
import de.norlalin.htd.android.lib.dialog.model.error.ErrorDialogModelBuilder;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsEvents;
import de.norlalin.htd.android.lib.analytics.util.AnalyticsStrings;
import de.norlalin.htd.android.lib.navigation.Navigator;
import de.norlalin.htd.android.lib.network.DataListener;
import de.norlalin.htd.android.lib.ui.view.header.HeaderCallback;
import de.norlalin.htd.android.lib.ui.view.listpopup.PopupItem;
import de.norlalin.htd.android.lib.ui.view.navigation.NavigationCallback;
import de.norlalin.htd.android.lib.update.TarifUpdateManager;
import de.norlalin.htd.android.lib.update.UpdateListener;
import de.norlalin.htd.android.lib.update.UpdateTrigger;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.Counters;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;
import de.norlalin.htd.android.lib.util.LogPayStatus;
import de.norlalin.htd.android.lib.util.ProcessDataHandler;
import de.norlalin.htd.android.lib.util.Ticket2;
import de.norlalin.htd.android.lib.util.TicketGroup;

public class RegionSelectionFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DataListener, UpdateListener
{
	private ListView m_listview = null;
	private ArrayList m_lst_countries = new ArrayList();
	/**
	 * Region whose popup is open; it is set on long press and cleared at the end of
	 * handleMenuAction.
	 */
	private Ticket2 m_selectedRegion = null;
	private String m_title = "";
	private TarifUpdateManager m_updateManager = null;

	@Override
	public void onStart()
	{
		super.onStart();
		findViewById(R.id.locate_tablelayout).setVisibility(View.GONE);
		// The argument must be a TicketGroup under this key; a missing argument, or one of another
		// type, fails here with an exception.
		TicketGroup l_con = (TicketGroup) getArguments().getSerializable("keyOrgListEntryContainer");
		m_title = l_con.getName();
		// Clearing before addAll keeps a restart of the fragment from duplicating the regions.
		m_lst_countries.clear();
		m_lst_countries.addAll(l_con.getTickets());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		updateHeader(m_title);
		populateList();
		// A new manager is created on every resume and registers this fragment as its listener.
		m_updateManager = new TarifUpdateManager(getActivity(), getActivity().getWindowManager().getDefaultDisplay(), null, true, false);
		m_updateManager.addListener(this);
	}

	private void populateList()
	{
		AppLog.debug("RegionswahlSub", "finalizeList");
		RegionListAdapter l_adaptListQ = new RegionListAdapter(getActivity(), m_lst_countries, R.layout.menu_row);
		m_listview.setAdapter(l_adaptListQ);
		m_listview.setOnItemClickListener(this);
		m_listview.setOnItemLongClickListener(this);
	}

	/**
	 * Makes the given region active. A region whose info is already stored is configured from that
	 * info at once: its style is loaded, the back stack is cleaned and a version check runs. A
	 * region without info is downloaded instead. In both cases navigation is reset to the buy
	 * menu, the route search state is reset and an analytics event is sent.
	 */
	private void selectRegion(Ticket2 aTicket)
	{
		Counters.kvpId = aTicket.getId();

		m_updateManager.setCallback(UpdateTrigger.REGION_CHANGED);

		// Logpay- Status auf unbekannt zurücksetzen
		ProcessDataHandler.setLogpayState(LogPayStatus.UNKNOWN);
		// The LogPay state and cache are reset before the activity check, so this also happens
		// when the fragment is detached.
		LogPayManager.getInstance().clearCache();

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			if (aTicket.hasInfo())
			{
				FragmentFactory.setPreferenceHelper(KvpConfig2.getInstance(activity));
				FragmentFactory.getPreferenceHelper(activity).initFromString(aTicket.getInfo());
				GlobalSettings.setActiveKvp(activity, aTicket.getId());

				populateList();
				StyleHelper.loadActiveKvp(activity);

				((HeaderCallback) activity).onEdit();
				updateHeader(m_title);
				cleanupBackstack("RegionswahlSub");

				m_updateManager.checkVersion();
			} else
				m_updateManager.startDownload(Counters.kvpId);

			StyleHelper.loadActiveKvp(activity);

			((NavigationCallback) activity).onReset();
			((NavigationCallback) activity).selectMenuItem(R.id.btn_Kaufen);

			RouteSearchState.reset();

			AnalyticsEvents.sendSelectContentEvent("region", AnalyticsStrings.formatWithCount(aTicket.getName(), aTicket.getId()));
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// The position indexes m_lst_countries, the list the adapter was built from, and the entry
		// is cast to Ticket2 without a check.
		selectRegion((Ticket2) m_lst_countries.get(position));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.frag_list_filter, container, false);
		m_listview = (ListView) v.findViewById(R.id.main_listview);
		return v;
	}

	//
	// BaseFragment implementations
	//

	@Override
	public BaseFragment reset()
	{
		m_listview = null;
		m_lst_countries = new ArrayList();
		return this;
	}

	@Override
	public void onDataAvailable(String process)
	{
		AppLog.debug("RegionswahlSub", "onDataAvailable(" + process + ")");
		String err = ProcessDataHandler.consumeErrorMessage();

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			if (err.length() == 0)
			{
				if (process.compareTo("generic.ListOrganisationProzess") == 0)
				{
					// The size of the downloaded list decides the next step. With 0 entries an
					// error dialog is shown; with 1 entry it is stored and selected at once; with
					// more, all are stored for the user to choose. In each case the displayed list
					// is then replaced by the downloaded one.
					Vector tarifList = ProcessDataHandler.getOrganisationList();

					// check for empty list
					if (tarifList.size() == 0)
					{
						// err is empty in this branch, so the dialog text comes only from the
						// details string.
						ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
								.setTitle("generic.DownloadProzess")
								.setMessage(err).setDetails(getString(R.string.err_keine_region))
								.build());
					} else if (tarifList.size() == 1)
					{
						DbHandler.getInstance(activity).updateTarife(tarifList);
						selectRegion((Ticket2) tarifList.get(0));
					} else
					{
						DbHandler.getInstance(activity).updateTarife(tarifList);
					}
					m_lst_countries.clear();
					m_lst_countries.addAll(tarifList);
				} else
					((NavigationCallback) activity).onReset();
				populateList();
			} else
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
						.setTitle("generic.DownloadProzess")
						.setMessage(err).setDetails(getString(R.string.msg_Timeout))
						.build());

			updateHeader(m_title);
			((NavigationCallback) activity).selectMenuItem(R.id.btn_Regionen);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// Only Ticket2 entries get a popup; returning true marks the long press as handled, so no
		// normal item click follows.
		Object data = m_lst_countries.get(position);
		if (data instanceof Ticket2) {
			m_selectedRegion = (Ticket2) data;
			ListPopups.showListPopup(getActivity(), buildPopupItems(m_selectedRegion),
					new RegionPopupListener2(this));
		}
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main_menu_update, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean l_isHandled = super.onOptionsItemSelected(item);
		// The base class handles the item first; only an item it leaves unhandled that has the
		// update id opens the region list fragment.
		if (!l_isHandled && item.getItemId() == R.id.menu_item_UpdateList)
		{
			l_isHandled = true;
			switch2Next(new RegionSelectFragment());
		}
		return l_isHandled;
	}

	@Override
	protected String getTAG()
	{
		return "RegionswahlSub";
	}

	@Override
	public void onUpdateStateChanged(UpdateTrigger aReason)
	{
		String err = ProcessDataHandler.consumeErrorMessage();

		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			// On success, the header switches to edit mode and, when a navigator exists, the back
			// stack mode is set to the home button. On error, a timeout dialog shows the message.
			if (err.length() == 0)
			{
				((HeaderCallback) activity).onEdit();

				Navigator nav = getNavigationHandler();
				if (nav != null)
					nav.setBackStackMode(R.id.btn_Home);
			} else
				ErrorDialogs.showErrorModelDialog(new ErrorDialogModelBuilder().setContext(getActivity())
						.setTitle("generic.DownloadProzess")
						.setMessage(err).setDetails(getString(R.string.msg_Timeout))
						.build());

		}
	}

	/**
	 * Chooses the popup entries for a region. The active region with stored info (its id equals
	 * Counters.kvpId) gets only refresh and region-list entries. Another region with info also
	 * gets select and delete. A region without info gets select and region-list. For example, a
	 * long press on the active region offers two entries, none of them delete.
	 */
	private List buildPopupItems(Ticket2 tarif)
	{
		List<PopupItem> items = new ArrayList<PopupItem>();
		if (tarif.hasInfo())
		{
			if (tarif.getId() == Counters.kvpId)
			{
				items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
				items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
			} else
			{
				items.add(new PopupItem(getString(R.string.polish_command_select)));
				items.add(new PopupItem(getString(R.string.menu_Aktualisieren)));
				items.add(new PopupItem(getString(R.string.polish_command_delete)));
				items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
			}
		} else
		{
			items.add(new PopupItem(getString(R.string.polish_command_select)));
			items.add(new PopupItem(getString(R.string.regliste_aktualisieren)));
		}
		return items;
	}

	/**
	 * The chosen title is matched against the same string resources that buildPopupItems used; a
	 * title that matches none only clears m_selectedRegion.
	 */
	void handleMenuAction(final String menuitem)
	{
		if (getString(R.string.polish_command_delete).equals(menuitem)) {
			DbHandler.getInstance(getActivity()).deleteTarif(m_selectedRegion.getId(), false);
			populateList();
			switch2Next(new RegionSelectFragment());
		} else if (getString(R.string.polish_command_select).equals(menuitem)) {
			selectRegion(m_selectedRegion);
		} else if (getString(R.string.menu_Aktualisieren).equals(menuitem)) {
			// Refresh makes the long-pressed region the current one and downloads it with the
			// REGION_CHANGED trigger, as selectRegion does for a region without info.
			Counters.kvpId = m_selectedRegion.getId();
			m_updateManager.setCallback(UpdateTrigger.REGION_CHANGED);
			m_updateManager.startDownload(m_selectedRegion.getId());
		} else if (getString(R.string.regliste_aktualisieren).equals(menuitem)) {
			switch2Next(new RegionSelectFragment());
		}
		// Cleared for every title, so each popup relies on onItemLongClick setting the field again
		// first.
		m_selectedRegion = null;
	}
}
