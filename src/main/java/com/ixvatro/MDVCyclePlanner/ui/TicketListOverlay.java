/*
 * Shows the tickets for a trip or a single trip event, which must be passed in through setTrip or
 * setTripEvent before the overlay comes to the front. On coming to the front it clears its list.
 * If no ticketing backend is configured, it fills the list from the tickets already on the trip.
 * Otherwise it registers with TicketingManager and requests available tickets for each queued trip
 * in turn, adding one AvailableTicketsListView per response. Clicking a ticket forwards a
 * PURCHASE_TICKET command, and going to the background unregisters the listener.
 */
package com.ixvatro.MDVCyclePlanner.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.MDVCyclePlanner.CyclePlannerConfig;
import com.ixvatro.MDVCyclePlanner.R;
import com.ixvatro.common.commands.Command;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.OverlayView;
import com.ixvatro.common.util.MDVLogger;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.ticketing.ITicketingManager;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketPurchaseProgressUpdateArgs;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ticketing.exceptions.MobileTicketingException;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;

import java.util.ArrayList;
import java.util.List;

public class TicketListOverlay extends OverlayView implements ITicketingManager.TicketingListener, AvailableTicketsListView.AvailableTicketsListViewListener {
	private Button backButton;
	/**
	 * When both are set, trip takes precedence over tripEvent in every fill and load path; when
	 * neither is set, the list stays empty.
	 */
	private Trip trip;
	private TripEvent tripEvent;
	/**
	 * The request at index 0 is the one in flight; it is removed when its response arrives, and
	 * the next one is then requested. The queue is touched only from UI-thread callbacks.
	 */
	private final List<Trip> fakeTripsLoadingQueue = new ArrayList<Trip>();
	/**
	 * Set once in init from the configured backends and never changed afterwards.
	 */
	private boolean isTicketingEnabled = false;
	private LinearLayout genericPurchaseContainer;
	private final Handler ui = new Handler();

	private LinearLayout ticketListContent;

	public static final String LOG_TAG = "TicketListOverlay";
	
	public TicketListOverlay(Context context) {
		super(context);

		init(R.layout.ticket_list_overlay);
	}

	public TicketListOverlay(Context context, int layoutID) {
		super(context);

		init(layoutID);
	}

	public TicketListOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(R.layout.ticket_list_overlay);
	}

	public TicketListOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(R.layout.ticket_list_overlay);
	}

	private void addPartialTripHeader(Odv origin, Odv destination) {
	}

	private void addPartialTripToTicketList(Odv origin, Odv destination, List<Ticket> tickets) {
		addPartialTripHeader(origin, destination);
		addTicketsToTicketList(tickets);
	}

	private void addTicketsToTicketList(List<Ticket> tickets) {
		// Each call appends a new list view, so every partial trip gets its own block, in the
		// order the calls are made.
		AvailableTicketsListView availableTicketsListView = new AvailableTicketsListView(getContext());
		availableTicketsListView.setInteractiveViews(true);
		availableTicketsListView.setListener(this);
		availableTicketsListView.setTickets(tickets, null);
		ticketListContent.addView(availableTicketsListView);
	}

	private void addTripHeaderToTicketList(Trip trip) {
	}

	/**
	 * When ticketing is on and a generic purchase button can be built for the list, the container
	 * is emptied before the button is added, so repeated calls replace the button instead of
	 * stacking it.
	 */
	private void addTripToTicketList(Trip trip, List<Ticket> list) {
		if (this.isTicketingEnabled) {
			if (genericPurchaseContainer != null) {
				View genericPurchaseButton = TicketingManager.getInstance().createGenericTicketPurchaseButton(getContext(), list);
				if (genericPurchaseButton != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER_VERTICAL;
					genericPurchaseButton.setLayoutParams(params);

					genericPurchaseContainer.removeAllViews();
					genericPurchaseContainer.setVisibility(View.VISIBLE);
					genericPurchaseContainer.addView(genericPurchaseButton);
				}
			}
		}
		addTripHeaderToTicketList(this.trip);
		addTicketsToTicketList(list);
	}

	/**
	 * This path is used when no backend is configured. With partial-trip fares it adds one block
	 * per partial trip; otherwise it adds a single block with the whole trip's tickets. A trip
	 * event gives one block from its location to its successor's location, so the successor must
	 * be non-null.
	 */
	private void fillTicketList() {
		if (this.trip != null) {
			if (CyclePlannerConfig.getInstance().TripCalculation_UsePartialTripFareInformation) {
				for (PartialTrip pt : this.trip.getPartialTrips()) {
					addPartialTripToTicketList(pt.getOrigin(), pt.getDestination(), pt.getTickets());
				}
			} else {
				addTripToTicketList(this.trip, this.trip.getTickets());
			}
		}
		else if (this.tripEvent != null) {
			addPartialTripToTicketList(this.tripEvent.getLocation(), this.tripEvent.getSuccessor().getLocation(), this.tripEvent.getTickets());
		}

	}

	/**
	 * is called after we got the available tickets.
	 */
	private void fillTicketList(Trip currentFakeTrip, List<Ticket> availableTickets) {
		// In whole-trip mode each response goes into the trip block along with the purchase
		// button; otherwise the queued trip supplies the origin and destination, so a trip with
		// three partials yields three blocks.
		if (trip != null && !CyclePlannerConfig.getInstance().TripCalculation_UsePartialTripFareInformation) {
			addTripToTicketList(this.trip, availableTickets);
		} else if (currentFakeTrip != null) {
			addPartialTripToTicketList(currentFakeTrip.getOrigin(), currentFakeTrip.getDestination(), availableTickets);
		}
	}

	@Override
	public String getLabel() {
		return I18n.get("Overlay.TicketList");
	}

	private void init(int layoutID) {
		this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(layoutID, null);

		this.backButton = (Button) v.findViewById(R.id.back_button);
		this.backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getOverlayListener() != null)
					getOverlayListener().onCloseOverlay(TicketListOverlay.this);

			}
		});

		this.genericPurchaseContainer = (LinearLayout) v.findViewById(R.id.genericpurchase_container);
		this.ticketListContent = (LinearLayout) v.findViewById(R.id.ticket_list_content);

		this.addView(v);

		// Ticketing counts as enabled only when the backend array is non-null and non-empty.
		if (CyclePlannerConfig.getInstance().Ticketing_Backends != null &&
				CyclePlannerConfig.getInstance().Ticketing_Backends.length > 0)
			isTicketingEnabled = true;
	}

	/**
	 * Triggers loading of the available tickets. Since we only get the available tickets per (partial-)trip, a
	 * fake-trip is queued for every part (or a single one for the whole trip if appropriate) and the request for
	 * the first one is started.
	 */
	private void loadAvailableTickets() {

		if (this.trip != null) {

			if (CyclePlannerConfig.getInstance().TripCalculation_UsePartialTripFareInformation) {

				// In partial-fare mode, each partial trip is wrapped in its own new Trip that
				// carries that part and its tickets, giving one request per part.
				for (PartialTrip pt : this.trip.getPartialTrips()) {
					Trip ticketTrip = new Trip();

					ticketTrip.addPartialTrip(pt);
					// The Trip is queued before its tickets are added; it is the same object, so
					// the tickets are in place by the time any request is sent after the loop.
					this.fakeTripsLoadingQueue.add(ticketTrip);

					for (Ticket t : pt.getTickets()) {
						ticketTrip.addTicket(t);
					}
				}

			} else {	// Only a single Trip, regardless of number of partial trips
				this.fakeTripsLoadingQueue.add(this.trip);
			}

		} else if (this.tripEvent != null) {

			Trip ticketTrip = new Trip();
			PartialTrip fakePartialTrip = new PartialTrip();

			fakePartialTrip.setOrigin(this.tripEvent.getLocation());
			fakePartialTrip.setDestination(this.tripEvent.getSuccessor().getLocation());

			ticketTrip.addPartialTrip(fakePartialTrip);

			for (Ticket t : this.tripEvent.getTickets())
				ticketTrip.addTicket(t);

			this.fakeTripsLoadingQueue.add(ticketTrip);

		}

		// Only the first queued trip is requested here; the rest are chained from
		// onAvailableTicketsLoaded. An empty queue sends no request.
		if (this.fakeTripsLoadingQueue.size() > 0)
			TicketingManager.getInstance().loadAvailableTickets(this.fakeTripsLoadingQueue.get(0), getContext());

	}


	/*
	 * ##############################
	 * ITicketingManager.TicketingListener methods
	 * ##############################
	 */
	/**
	 * login/logout eventing
	 */
	@Override
	public void onAuthenticationStatusChange(boolean userLoggedIn) {

	}

	/**
	 * available tickets
	 */
	@Override
	public void onAvailableTicketsLoaded(final List<Ticket> _availableTickets) {

		// Handle the result on the UI thread.
		this.ui.post(
				new Runnable() {
					public void run() {
						// A null result is only logged and the queue does not advance, so any
						// remaining queued trips are never requested.
						if (_availableTickets != null){
							MDVLogger.d(LOG_TAG, "AvailableTicketsLoaded #tickets=" + _availableTickets.size());

							// Taking index 0 pairs this response with the oldest request, which
							// relies on exactly one response per request, arriving in request
							// order.
							Trip currentFakeTrip = TicketListOverlay.this.fakeTripsLoadingQueue.remove(0);

							fillTicketList(currentFakeTrip, _availableTickets);

							if (TicketListOverlay.this.fakeTripsLoadingQueue.size() > 0) {
								// Load the queued trips one after another.
								TicketingManager.getInstance().loadAvailableTickets(TicketListOverlay.this.fakeTripsLoadingQueue.get(0), getContext());
							}
						}
						else
							MDVLogger.d(LOG_TAG, "AvailableTicketsLoaded but there are no tickets!");

					}
				});


	}

	@Override
	public void onComingToFront() {
		super.onComingToFront();

		// The old list views and any leftover queue are cleared first, so coming to the front
		// again does not duplicate blocks or pair responses with stale trips.
		this.ticketListContent.removeAllViews();
		this.fakeTripsLoadingQueue.clear();

		if (isTicketingEnabled) {
			// The listener is registered before loading starts, so the first response is delivered
			// to this overlay.
			TicketingManager.getInstance().addTicketingListener(this);
			loadAvailableTickets();
		} else {
			fillTicketList();
		}

	}

	/**
	 * purchased tickets
	 */
	@Override
	public void onPurchasedTicketsLoaded(List<Ticket> _purchasedTickets) {

	}

	/**
	 * shoppingcart
	 */
	@Override
	public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> shoppingCartItems) {

	}

	@Override
	public void onTicketingError(MobileTicketingException exception) {

	}

	@Override
	public void onTicketPlacedInShoppingCart() {

	}

	/**
	 * status update of ticket purchase
	 */
	@Override
	public void onTicketPurchaseFinished(Ticket ticket, MobileTicketingException exception) {

	}

	/**
	 * status update of ticket purchase
	 */
	@Override
	public void onTicketPurchaseProgressUpdate(TicketPurchaseProgressUpdateArgs progressUpdateArgs) {

	}

	@Override
	public void onStartIntent(Intent intent) {
		
	}

	@Override
	public void onRetryButtonClicked(View ticketListView) {
		
	}

	@Override
	public void onTicketClicked(View ticketListView, Ticket ticket) {
		Command cmd = new Command("PURCHASE_TICKET");
		cmd.setParameter("TICKET", ticket);

		// Unlike the other handlers, this one needs a non-null overlay listener.
		getOverlayListener().onCommandTriggered(this, cmd);
	}

	@Override
	public void onGoingInBackground() {
		super.onGoingInBackground();

		// The listener is removed only in the case where onComingToFront added it.
		if (isTicketingEnabled)
			TicketingManager.getInstance().removeTicketingListener(this);
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}

	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
	}

}
