/*
 * onCreate builds a scrollable ticket list that reports clicks and retries back to this activity.
 * onResume and the retry button both run loadTickets, so the list follows the last trip each time
 * the screen comes back.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;

import java.util.List;

/**
 * The tickets of the selected trip (the trip whose tickets were listed last); a click puts the
 * ticket in the cart and buys it through its backend.
 */
public class TicketListActivity extends TicketingBaseActivity implements AvailableTicketsListView.AvailableTicketsListViewListener {

    protected AvailableTicketsListView ticketList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ticketList = new AvailableTicketsListView(this);
        ticketList.setInteractiveViews(true);
        ticketList.setListener(this);
        ticketList.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(ticketList);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadTickets();
    }

    private void loadTickets() {
        Trip trip = TicketingManager.getInstance().getLastTrip();
        // With ticketing enabled, the manager is asked to load the trip's tickets with this
        // activity as listener. Otherwise the list shows the trip's own tickets, or null when
        // there is no trip.
        if (trip != null && ticketingManager.isTicketingEnabled()) {
            TicketingManager.getInstance().loadAvailableTickets(trip, this);
        } else {
            ticketList.setTickets(trip != null ? trip.getTickets() : null, null);
        }
    }

    @Override
    public void onAvailableTicketsLoaded(List<Ticket> tickets) {
        ticketList.setTickets(tickets, null);
    }

    @Override
    public void onRetryButtonClicked(View ticketListView) {
        loadTickets();
    }

    @Override
    public void onTicketClicked(View ticketListView, Ticket ticket) {
        // Tickets that are not purchasable are ignored. The ticket goes into the cart before
        // purchaseTickets runs.
        if (ticket.isPurchasable()) {
            ticketingManager.addToCart(ticket);
            TicketingManager.getInstance().purchaseTickets(this);
        }
    }
}
