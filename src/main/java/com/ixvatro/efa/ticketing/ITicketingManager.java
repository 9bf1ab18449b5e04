/*
 * Declares the ticketing facade that screens use: inject a context first, register a
 * TicketingListener, fill the cart with addToCart, then call purchaseTickets. The void methods
 * report their results and errors through the listener callbacks, and teardown drops the injected
 * state.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.content.Intent;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;

import java.util.List;

/**
 * The ticketing facade the screens talk to: it holds the cart and forwards purchases to the
 * configured backends.
 */
public interface ITicketingManager {

	/**
	 * Callbacks from the manager; TicketingManager passes onShoppingCartChanged a snapshot of the
	 * cart and passes onTicketPurchaseFinished a null exception when a purchase succeeds.
	 */
	interface TicketingListener {
		void onAuthenticationStatusChange(boolean authResult);

		void onAvailableTicketsLoaded(List<Ticket> tickets);

		void onPurchasedTicketsLoaded(List<Ticket> tickets);

		void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> tickets);

		void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception);

		void onTicketingError(MobileTicketingException ex);

		void onTicketPlacedInShoppingCart();

		void onStartIntent(Intent intentToStart);

		void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs args);
	}

	void inject(Context context) throws MobileTicketingException;

	void teardown();

	boolean isTicketingEnabled();

	void addTicketingListener(TicketingListener listener);

	void removeTicketingListener(TicketingListener listener);

	void addToCart(Ticket ticket);

	void purchaseTickets();
}
