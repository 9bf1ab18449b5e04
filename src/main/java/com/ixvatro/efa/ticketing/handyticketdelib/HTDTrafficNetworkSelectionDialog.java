/*
 * Shows the configured HandyTicket traffic networks as a list and stores the KVP id of the one
 * tapped as an app preference, which HandyTicketDELib.purchaseTicket reads to preselect the
 * network. getAvailableTrafficNetworks turns the configuration into networks sorted by id. The
 * dialog reports once through SelectionDialogListener: the network on a tap, or null on cancel.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Lets the user choose the HandyTicket traffic network among the configured ones; the choice is
 * stored (as its KVP id) in the app preference Ticketing.HandyTicketDE.UserSelectedTrafficNetwork.
 */
public class HTDTrafficNetworkSelectionDialog extends Dialog {
	/**
	 * HandyTicketDELib reads the same preference key, written there as a literal; the two must
	 * stay equal.
	 */
	static final String PREF_SELECTED_NETWORK = "Ticketing.HandyTicketDE.UserSelectedTrafficNetwork";

	public static class TrafficNetwork {
		public final String net;
		public final int kvpId;

		TrafficNetwork(String net, int kvpId) {
			this.net = net;
			this.kvpId = kvpId;
		}
	}

	public interface SelectionDialogListener {
		/** Called with the chosen network, or null when the dialog was cancelled. */
		void onDialogClosed(TrafficNetwork trafficNetwork);
	}

	/**
	 * The configured networks (AppConfig.HandyTicketDETrafficNetworkConfigs) by KVP id.
	 */
	public static Map<Integer, TrafficNetwork> getAvailableTrafficNetworks(Context context) {
		// The TreeMap sorts the networks by ascending KVP id, which is the order the dialog lists
		// them in; when two configs share an id, only the later one remains.
		Map<Integer, TrafficNetwork> networks = new TreeMap<Integer, TrafficNetwork>();
		Map<String, AppConfig.HandyTicketDETrafficNetworkConfig> configs = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs;
		if (configs != null) {
			for (Map.Entry<String, AppConfig.HandyTicketDETrafficNetworkConfig> e : configs.entrySet()) {
				// kvpId is a string in the configuration; a non-numeric value makes parseInt throw
				// NumberFormatException, here and when the dialog is built.
				int kvp = Integer.parseInt(e.getValue().kvpId);
				networks.put(kvp, new TrafficNetwork(e.getKey(), kvp));
			}
		}
		return networks;
	}

	public HTDTrafficNetworkSelectionDialog(final Context context, final SelectionDialogListener listener) {
		super(context);
		setTitle(I18n.get("HandyTicketDE.ChooseTrafficNetwork"));
		// The networks list and the names list are built in the same order, so a row position
		// indexes both.
		final List<TrafficNetwork> networks = new ArrayList<TrafficNetwork>(getAvailableTrafficNetworks(context).values());
		List<String> names = new ArrayList<String>();
		for (TrafficNetwork tn : networks) {
			// Each row shows the translation of "HandyTicketDE.TN." followed by the network's
			// configuration key.
			names.add(I18n.get("HandyTicketDE.TN." + tn.net));
		}
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TrafficNetwork chosen = networks.get(position);
				// The preference is stored before the dialog closes and the listener runs, so the
				// listener can already read it.
				ProfileManager.getInstance(context).setAppPreference(PREF_SELECTED_NETWORK, String.valueOf(chosen.kvpId));
				// dismiss does not fire the cancel listener, so after a tap the listener hears
				// only the chosen network.
				dismiss();
				listener.onDialogClosed(chosen);
			}
		});
		setContentView(list);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Back or a tap outside cancels the dialog; the listener then gets null, and the
				// stored choice stays as it was.
				listener.onDialogClosed(null);
			}
		});
	}
}
