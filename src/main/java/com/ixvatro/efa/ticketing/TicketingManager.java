/*
 * Coordinates ticket purchases. getBackends builds and caches the backends the configuration
 * names, loadAvailableTickets marks a trip's tickets and remembers the trip, addToCart fills the
 * shared cart, purchaseTickets hands every item to its backend, and onActivityResult reports the
 * answer of a backend's screen. Listeners hear of every step. inject must run before purchases can
 * succeed, because the stored context is checked for each item; teardown resets the context, the
 * trip, the pending ticket and the cart.
 */
package com.ixvatro.efa.ticketing;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ticketing.handyticketdelib.HandyTicketDELib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ticketing facade: the backends named in AppConfig.Ticketing_Backends, the shopping cart
 * and the listeners. Ticketing is enabled when at least one known backend is configured.
 */
public class TicketingManager implements ITicketingManager {
	private static final String LOG_TAG = "TicketingManager";

	/**
	 * One shared manager, created on first use under the class lock in getInstance.
	 */
	private static TicketingManager instance;

	/**
	 * Copy-on-write, so a listener may add or remove listeners during a notification without
	 * breaking the loop that calls it.
	 */
	private final List<TicketingListener> listeners = new CopyOnWriteArrayList<TicketingListener>();
	private final ShoppingCart shoppingCart = new ShoppingCart();
	/**
	 * Keeps one object per backend name across getBackends calls, so the same backend and its UI
	 * come back each time.
	 */
	private final Map<String, HandyTicketDELib> backendsByName = new LinkedHashMap<String, HandyTicketDELib>();
	private Context context;
	/** The trip whose tickets were listed last; its stops are the purchase's origin and destination. */
	private Trip lastTrip;
	/** The ticket whose purchase a backend's screen runs, until its result is in. */
	private Ticket pendingPurchase;

	public static synchronized TicketingManager getInstance() {
		if (instance == null) {
			instance = new TicketingManager();
		}
		return instance;
	}

	/**
	 * The backends of the current configuration, in the configured order; unknown names are skipped.
	 */
	public synchronized List<HandyTicketDELib> getBackends() {
		List<HandyTicketDELib> result = new ArrayList<HandyTicketDELib>();
		String[] names = AppConfig.getInstance().Ticketing_Backends;
		if (names == null) {
			return result;
		}
		// Only HandyTicketDELib.NAME creates a backend. For example, the names {HandyTicketDELib,
		// Foo} give one backend and log a warning for Foo on every call; a repeated name adds the
		// same object twice.
		for (String name : names) {
			HandyTicketDELib backend = backendsByName.get(name);
			if (backend == null && HandyTicketDELib.NAME.equals(name)) {
				backend = new HandyTicketDELib();
				backendsByName.put(name, backend);
			}
			if (backend == null) {
				MDVLogger.w(LOG_TAG, "Unknown ticketing backend " + name);
			} else {
				result.add(backend);
			}
		}
		return result;
	}

	@Override
	public void inject(Context context) throws MobileTicketingException {
		if (!isTicketingEnabled()) {
			throw new MobileTicketingException("Ticketing is not enabled");
		}
		// The application context is kept. Because it is not an Activity, purchaseTickets()
		// without a starter makes startHTD open the library in a new task, and no answer then
		// comes back through onActivityResult.
		this.context = context.getApplicationContext();
	}

	@Override
	public void teardown() {
		context = null;
		lastTrip = null;
		pendingPurchase = null;
		shoppingCart.clear();
	}

	@Override
	public boolean isTicketingEnabled() {
		// getBackends reads AppConfig on every call, so enablement follows the current
		// configuration.
		return !getBackends().isEmpty();
	}

	@Override
	public void addTicketingListener(TicketingListener listener) {
		// A listener added twice is kept once, so each callback reaches it only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeTicketingListener(TicketingListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void addToCart(Ticket ticket) {
		shoppingCart.add(ticket);
		// Listeners get a snapshot copy of the items, not the cart's live list.
		List<ShoppingCart.ShoppingCartItem> items = shoppingCart.getItems();
		for (TicketingListener listener : listeners) {
			listener.onShoppingCartChanged(items);
			listener.onTicketPlacedInShoppingCart();
		}
	}

	/** The trip whose tickets were listed last, or null. */
	public Trip getLastTrip() {
		return lastTrip;
	}

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	/**
	 * Hands each cart item to the backend chosen for its ticket (the first backend when none is
	 * chosen) and empties the cart. A ticket no backend can sell finishes with an exception.
	 */
	@Override
	public void purchaseTickets() {
		purchaseTickets(context);
	}

	/**
	 * As {@link #purchaseTickets()}, with the backends' screens started from the given context;
	 * an activity gets their result back through {@link #onActivityResult}.
	 */
	public void purchaseTickets(Context starter) {
		List<ShoppingCart.ShoppingCartItem> items = shoppingCart.getItems();
		// The cart is emptied before any backend runs, and listeners see the empty cart first; an
		// item that fails does not go back into the cart.
		shoppingCart.clear();
		for (TicketingListener listener : listeners) {
			listener.onShoppingCartChanged(shoppingCart.getItems());
		}
		// Origin and destination are the first and last public-transport stops of the trip listed
		// last, or null when no trip was listed; every item uses the same pair.
		Odv origin = lastTrip != null ? lastTrip.getFirstPublicTransportStop() : null;
		Odv destination = lastTrip != null ? lastTrip.getLastPublicTransportStop() : null;
		for (ShoppingCart.ShoppingCartItem item : items) {
			Ticket ticket = item.getTicket();
			// A ticket without a chosen backend goes to the first configured backend (see
			// findBackend).
			HandyTicketDELib backend = findBackend(ticket.getSelectedTicketingBackend());
			// The stored context is checked even when a starter is given, so every item fails
			// until inject has run; the message names which cause applied.
			if (backend == null || context == null || !backend.isPurchasable(ticket)) {
				MobileTicketingException ex = new MobileTicketingException(context == null
						? "Ticketing is not injected" : "No ticketing backend sells " + ticket.getName());
				for (TicketingListener listener : listeners) {
					listener.onTicketPurchaseFinished(ticket, ex);
				}
				continue;
			}
			// Set before the backend's screen starts, so onActivityResult can tell which ticket
			// the answer belongs to.
			pendingPurchase = ticket;
			backend.purchaseTicket(starter, ticket, origin, destination);
		}
	}

	/**
	 * Hands the answer of a backend's screen on: the listeners learn whether the ticket whose
	 * purchase it ran was bought. Returns false for a request that is not the ticketing's.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		HandyTicketDELib backend = findBackend(pendingPurchase == null ? null : pendingPurchase.getSelectedTicketingBackend());
		// Returns false when the request code belongs to another screen, when no purchase is
		// pending, or when its backend is no longer configured, leaving the result to the caller.
		if (requestCode != HandyTicketDELib.REQUEST_CODE || backend == null || pendingPurchase == null) {
			return false;
		}
		Ticket ticket = pendingPurchase;
		// Cleared before the listeners run, so a second answer with the same code returns false.
		pendingPurchase = null;
		// A null result means the ticket was bought; listeners receive it as the exception
		// argument.
		MobileTicketingException result = backend.getPurchaseResult(resultCode, data);
		for (TicketingListener listener : listeners) {
			listener.onTicketPurchaseFinished(ticket, result);
		}
		return true;
	}

	private HandyTicketDELib findBackend(String name) {
		List<HandyTicketDELib> backends = getBackends();
		// A null name picks the first configured backend, or gives null when none is configured;
		// other names match by getName, and a name not configured gives null.
		if (name == null) {
			return backends.isEmpty() ? null : backends.get(0);
		}
		for (HandyTicketDELib backend : backends) {
			if (backend.getName().equals(name)) {
				return backend;
			}
		}
		return null;
	}

	/**
	 * The tickets of the trip that the customizer lets show, each marked purchasable when the
	 * backend can sell it; the listeners get them through onAvailableTicketsLoaded.
	 */
	public void loadAvailableTickets(Trip trip, Context context) {
		// Remembered for purchaseTickets, which takes the origin and destination from this trip.
		lastTrip = trip;
		List<Ticket> available = new ArrayList<Ticket>();
		HandyTicketDELib backend = findBackend(null);
		for (Ticket ticket : trip.getTickets()) {
			// The customizer sees the trip's whole ticket list along with each ticket, so it can
			// decide based on the other tickets too.
			if (!AppConfig.getInstance().Ticketing_Customizer.shouldTicketBeShown(trip.getTickets(), ticket)) {
				continue;
			}
			if (backend != null && backend.isPurchasable(ticket)) {
				// Marks the trip's own Ticket objects; this backend name is what purchaseTickets
				// later looks up. Tickets the backend cannot sell keep their previous flags.
				ticket.setPurchasable(true);
				ticket.setSelectedTicketingBackend(backend.getName());
			}
			available.add(ticket);
		}
		for (TicketingListener listener : listeners) {
			listener.onAvailableTicketsLoaded(available);
		}
	}

	/**
	 * The first backend's common purchase view for these tickets, or null.
	 */
	public View createGenericTicketPurchaseButton(Context context, List<Ticket> tickets) {
		// Backends are asked in the configured order, and the first view that is not null wins.
		for (HandyTicketDELib backend : getBackends()) {
			View view = backend.getUI().generateCommonPurchaseView(context, tickets);
			if (view != null) {
				return view;
			}
		}
		return null;
	}
}
