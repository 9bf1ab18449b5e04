/*
 * Lets each ticketing backend build its own views for the app's ticket screens, settings and
 * sign-in; each method creates its views in the context it is given.
 */
package com.ixvatro.efa.ticketing;

import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * The views a ticketing backend adds to the app's screens.
 */
public abstract class MobileTicketingUI {

	/** Given to a backend's ticket details view. */
	public interface TicketDetailsViewCallback {
	}

	public abstract View generateAvailableTicketsListHeaderView(Context context, List<Ticket> availableTickets);

	public abstract PreferenceCategory generatePreferenceCatgory(Context context, PreferenceScreen myPrefsContainerGroup);

	/**
	 * TicketingManager.createGenericTicketPurchaseButton uses the first backend whose view here is
	 * not null, so returning null passes the turn to the next backend.
	 */
	public abstract View generateCommonPurchaseView(Context context, List<Ticket> availableTickets);

	public abstract Dialog generateWelcomeView(Context context, AuthenticatorCallback authenticatorCallback);

	public abstract LinearLayout generateTicketDetailsView(Ticket ticket, Context context, TicketDetailsViewCallback callback);
}
