/*
 * Shows a list of preset ticket items and starts a new ticket selection from the one tapped. Each
 * resume first checks the stored tariff version against the current configuration, which may
 * delete favourites and tariff data, and builds the menu when no such cleanup is needed. A tap
 * copies the item's parameter ids and first six filter values into a fresh selection, drops the
 * first parameter if its filter is already set, and hands the remaining parameters plus the
 * serialized selection to the step resolver.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.database.DbHandler;
import de.norlalin.htd.android.lib.dbobj.Message;
import de.norlalin.htd.android.lib.pauswahl.obj.ParamStepResolver;
import de.norlalin.htd.android.lib.pauswahl.obj.Screen2Item;
import de.norlalin.htd.android.lib.pauswahl.obj.TicketSelection;
import de.norlalin.htd.android.lib.util.GlobalSettings;
import de.norlalin.htd.android.lib.util.KvpConfig2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TopsellerSelectFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	private ListView listView = null;

	/**
	 * Adapter rows, one map per item with "title" and "icon" keys; rebuilt by buildRows.
	 */
	private ArrayList adapterData = new ArrayList();

	/**
	 * List positions here match list rows, since buildRows walks this list in order.
	 */
	private List items = new ArrayList();

	/**
	 * The caller's items are added to this fragment's own list, so later changes to the caller's
	 * list itself do not reach it.
	 */
	public TopsellerSelectFragment(List items) {
		super();

		this.items.addAll(items);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.frag_list, container, false);

		listView = (ListView) view.findViewById(R.id.main_listview);
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public String getTAG() {
		return "TopsellerAuswahl";
	}

	@Override
	public void onResume() {
		super.onResume();

		// Index 0 is the major and index 1 the minor version; the check below passes for 5.5 and
		// above, e.g. 5.5 or 6.0, but not 5.4.
		int[] tmVersion = GlobalSettings.getTariffVersion((Context) getActivity());
		
		// Ab Version 5.5 werden die gespeicherten Daten gegen die aktuelle TM-Version geprüft
		if (tmVersion[0] > 5 || (tmVersion[0] == 5 && tmVersion[1] > 4)) {
			SharedPreferences prefs = GlobalSettings.getPrefs();
			String activeTmVersion = prefs.getString("ACTIVE_TM_VERSION", "");
			int activeKvp = prefs.getInt("ACTIVE_KVP", -1);
			
			KvpConfig2 currConfig = KvpConfig2.getInstance(getActivity());
			
			// On first run the current version is recorded before the menu is built.
			if (TextUtils.isEmpty(activeTmVersion)) {
				SharedPreferences.Editor e = prefs.edit();
				e.putString("ACTIVE_TM_VERSION", currConfig.getKvpVersion());
				e.commit();
				refreshMenu();
			} else if (!currConfig.getKvpVersion().equals(activeTmVersion)) {
				// Die Version hat sich seit dem letzten Start verändert.
				// Favoriten werden nur gelöscht, wenn die gespeicherte Version höher als die aktuelle ist
				boolean delete = false;
				
				// Both versions are parsed as three dot-separated numbers; if either has fewer
				// parts or a non-number, the exception is swallowed before delete is set, so no
				// favourites are removed, but the tariff data is still deleted below.
				try {
					String[] split = activeTmVersion.split("\\.");
					int[] activeVersion = new int[3];
					activeVersion[0] = Integer.parseInt(split[0]);
					activeVersion[1] = Integer.parseInt(split[1]);
					activeVersion[2] = Integer.parseInt(split[2]);
					
					split = currConfig
										.getKvpVersion()
										.split("\\.");
					int[] currVersion = new int[3];
					currVersion[0] = Integer.parseInt(split[0]);
					currVersion[1] = Integer.parseInt(split[1]);
					currVersion[2] = Integer.parseInt(split[2]);
					
					// Delete only when the stored version is newer by major, or equal in major and
					// newer by minor; the third part is ignored. Example: stored 2.3.0, current
					// 2.1.5 deletes; stored 2.1.0, current 2.3.0 keeps.
					delete = activeVersion[0] > currVersion[0];
					
					if (!delete) {
						delete = currVersion[0] == activeVersion[0] && activeVersion[1] > currVersion[1];
					}
					
					if (delete) {
						// gespeicherte Favoriten löschen
						DbHandler.getInstance(getActivity()).deleteFavoritenForKvp(activeKvp);

						// dem Anwender eine entsprechende Nachricht zukommen lassen.
						final String title = getString(R.string.title_Tarifupdate);
						final String msgText = getString(R.string.msg_del_fav_on_update);

						DbHandler.getInstance(getActivity()).insertMitteilung(
								new Message(title, msgText, false));
					}
				} catch (Exception e1) {
				}
				
				// Runs whenever the version changed; this branch neither builds the menu nor
				// updates the stored version.
				DbHandler.getInstance(getActivity()).deleteTarif(activeKvp, false);
			} else {
				refreshMenu();
			}
		} else {
			refreshMenu();
		}
	}

	/**
	 * Binds "title" to txt_title and "icon" to img_user in menu_row, then shows the
	 * configuration's name in the header.
	 */
	private void refreshMenu() {
		buildRows();
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), adapterData, R.layout.menu_row,
				new String[] { "title", "icon" }, new int[] { R.id.txt_title, R.id.img_user });

		listView.setAdapter(adapter);

		KvpConfig2 cfg = KvpConfig2.getInstance(getActivity());
		updateHeader(cfg.getKvpName());
	}

	protected void buildRows() {
		// A new list replaces the old one, so repeated calls do not duplicate rows.
		adapterData = new ArrayList();

		for (Iterator iter = items.iterator(); iter.hasNext();) {
			Map map = new HashMap();
			Screen2Item current = (Screen2Item) iter.next();

			map.put("icon", new Integer(R.drawable.ic_eintrag));
			map.put("title", current.getLabel());

			adapterData.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Tarif auswählen: Parameter und Filterbits in eine neue Auswahl übernehmen
		Screen2Item currElem = (Screen2Item) items.get(position);
		// The parameter id list must have at least one entry: element 0 is read and an array one
		// shorter is created below.
		int[] paramIds = currElem.getNextParams();

		// A fresh selection replaces any earlier one, so choices from a previous pass do not carry
		// over.
		FragmentFactory.setSelection(new TicketSelection());
		TicketSelection currSelection = FragmentFactory.getSelection();

		currSelection.setSelectedIds(paramIds);

		// übertrage die Filterbits
		for (int i = 0; i <= 5; i++) {
			// Copies filter slots 0 to 5 only; the item's filter array needs at least six entries.
			currSelection.filterValues[i] = currElem.getFilter()[i];
		}

		int[] tmp = new int[paramIds.length - 1];

		// ist der erste Parameter schon als Filter gesetzt, wird er übersprungen
		if (currSelection.isFilterSet(paramIds[0])) {

			for (int i = 0; i < paramIds.length - 1; i++) {
				tmp[i] = paramIds[i + 1];
			}

		} else {
			tmp = paramIds;
		}

		Bundle nextInput = new Bundle();
		// The selection is serialized after all changes so the next step can restore it from
		// "currTicket".
		nextInput.putIntArray("nextParams", tmp);
		// erzeuge neuen Fragement-Typ mit den Params
		nextInput
				.putString("currTicket", FragmentFactory.getSelection().serialize());

		// The resolver gets the bundle and no current fragment.
		BaseFragment newFragment = ParamStepResolver.resolveNextStep(nextInput,
				null);

		switch2Next(newFragment);
	}

	@Override
	public BaseFragment reset() {
		return null;
	}
}
