/*
 * Sells tickets through the HandyTicket library. purchaseTicket fills an ExternalConnector from
 * the chosen network and the trip's stops and lets the app customizer take the request over;
 * otherwise startHTD opens the library's activity. The customizer path also ends in startHTD,
 * through VBAuskunftIDResponseHandler. When the library was started from an activity,
 * TicketingManager passes the returned answer to getPurchaseResult, which gives null on success or
 * an exception.
 */
package com.ixvatro.efa.ticketing.handyticketdelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.profile.ProfileManager;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.Map;

import de.norlalin.htd.android.lib.config.ExternalConnector;

/**
 * The HandyTicket Deutschland backend: it sells a ticket by starting the ticketing library's
 * HTDActivity with an ExternalConnector for the ticket.
 */
public class HandyTicketDELib {
	/**
	 * The configuration value that TicketingManager.getBackends maps to this class, and the name
	 * stored on tickets as their selected backend.
	 */
	public static final String NAME = "HandyTicketDELib";
	static final String HTD_ACTIVITY = "de.norlalin.htd.android.lib.HTDActivity";
	/** The request code of the library's screen when an activity starts it for its result. */
	public static final int REQUEST_CODE = 0x4854;

	/**
	 * One UI object per backend, created with it and returned by getUI every time.
	 */
	private final HandyTicketDELibUI ui = new HandyTicketDELibUI(this);

	/**
	 * Given to the customizer when it fetches the id of a journey-planner answer on its own: the id
	 * starts the purchase with that answer.
	 */
	public class VBAuskunftIDResponseHandler {
		private final Context context;
		private final ExternalConnector excon;

		/**
		 * Keeps the context and the connector of a purchase until the customizer delivers the id,
		 * which may come after purchaseTicket has returned.
		 */
		VBAuskunftIDResponseHandler(Context context, ExternalConnector excon) {
			this.context = context;
			this.excon = excon;
		}

		public void onAuskunftIDReceived(String auskunftRequestID) {
			excon.setAuskunftRequestID(auskunftRequestID);
			// Switches the start from a plain ticket purchase to a purchase with the planner
			// answer, replacing the FUNKTION_TICKETKAUF set in purchaseTicket.
			excon.setStartFunction(ExternalConnector.FUNKTION_KAUF_MIT_AUSKUNFT_ERGEBNIS);
			startHTD(context, excon);
		}
	}

	public String getName() {
		return NAME;
	}

	public MobileTicketingUI getUI() {
		return ui;
	}

	/**
	 * A ticket is sold here unless a network filter is set that leaves its network out.
	 */
	public boolean isPurchasable(Ticket ticket) {
		// A null Ticketing_PurchasableNetworks means there is no filter, so every ticket is sold;
		// otherwise the ticket's traffic network id must be in it.
		return AppConfig.getInstance().Ticketing_PurchasableNetworks == null
				|| AppConfig.getInstance().Ticketing_PurchasableNetworks.contains(ticket.getTrafficNetworkId());
	}

	/**
	 * Builds the connector for a ticket purchase (origin and destination names, the chosen
	 * traffic network) and starts the library, unless the customizer takes the request over.
	 */
	public void purchaseTicket(Context context, Ticket ticket, Odv origin, Odv destination) {
		ExternalConnector excon = new ExternalConnector();
		excon.setStartFunction(ExternalConnector.FUNKTION_TICKETKAUF);
		// This is the KVP id that the traffic network dialog stored; it stays null until the user
		// has chosen, and then no network is preset.
		String kvp = ProfileManager.getInstance(context).getAppPreference("Ticketing.HandyTicketDE.UserSelectedTrafficNetwork");
		if (kvp != null) {
			excon.setInitialKvp(Integer.parseInt(kvp));
			Map<String, AppConfig.HandyTicketDETrafficNetworkConfig> configs = AppConfig.getInstance().HandyTicketDETrafficNetworkConfigs;
			if (configs != null) {
				for (AppConfig.HandyTicketDETrafficNetworkConfig config : configs.values()) {
					// Every config with that id and a pv sets it, so when several match, the last
					// one in the map's order wins.
					if (kvp.equals(config.kvpId) && config.pv != null) {
						excon.setPv(config.pv);
					}
				}
			}
		}
		if (origin != null) {
			// Stop names are set without their platform; a missing stop leaves the connector's
			// field unset.
			excon.setStart(origin.getFullNameWithoutPlatform());
		}
		if (destination != null) {
			excon.setEnd(destination.getFullNameWithoutPlatform());
		}
		VBAuskunftIDResponseHandler handler = new VBAuskunftIDResponseHandler(context, excon);
		// True means the customizer handles the request itself, for example by fetching an id and
		// calling handler.onAuskunftIDReceived, so the library must not also be started here.
		if (!AppConfig.getInstance().Ticketing_Customizer.customizeHTDTicketRequest(excon, ticket, origin, destination, handler)) {
			startHTD(context, excon);
		}
	}

	/**
	 * Started from an activity, the library answers it with its result (see
	 * {@link #getPurchaseResult}); from any other context it runs in a task of its own. A chosen
	 * region goes with the intent too, so the library opens in it.
	 */
	static void startHTD(Context context, ExternalConnector excon) {
		Intent intent = new Intent();
		// The class is resolved within the given context's own package, so the library's activity
		// has to be part of this app.
		intent.setClassName(context, HTD_ACTIVITY);
		intent.putExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME, excon);
		// the library's start-up update (SplashActivity) takes the region from this extra alone
		if (excon.getInitialKvp() != 0) {
			intent.putExtra("setInitialKvp", excon.getInitialKvp());
		}
		// Only an Activity can receive a result. The application context that
		// TicketingManager.inject keeps takes the else path, which needs FLAG_ACTIVITY_NEW_TASK to
		// start from outside an activity.
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, REQUEST_CODE);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * The library's answer to a purchase: null when it reports its connector done (result 1),
	 * else the reason the purchase did not complete.
	 */
	public MobileTicketingException getPurchaseResult(int resultCode, Intent data) {
		// A missing intent or a missing connector extra counts as a failure below.
		ExternalConnector excon = data == null ? null
				: (ExternalConnector) data.getSerializableExtra(ExternalConnector.EXTERNAL_CONNECTOR_NAME);
		if (resultCode == Activity.RESULT_OK && excon != null && excon.getResult() == ExternalConnector.RESULT_OK) {
			return null;
		}
		// RESULT_OK with a missing or unsuccessful connector reads as a library error; any other
		// code, such as Activity.RESULT_CANCELED after Back, reads as a cancel.
		return new MobileTicketingException(resultCode == Activity.RESULT_OK ? "The ticketing library reported an error"
				: "The purchase was cancelled");
	}
}
