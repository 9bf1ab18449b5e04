/*
 * onCreate stacks the ticket list above a total line. onShoppingCartChanged redraws both from the
 * cart's items. onResume and the retry button run it too, so the screen shows the cart's current
 * state whenever it appears.
 */
package com.ixvatro.template;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.ShoppingCart;
import com.ixvatro.efa.ticketing.TicketingManager;
import com.ixvatro.efa.ui.views.ticket.AvailableTicketsListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets in the shopping cart, without a trip, with their total; a click buys the cart.
 */
public class TicketListPlainActivity extends TicketingBaseActivity implements AvailableTicketsListView.AvailableTicketsListViewListener {

    protected AvailableTicketsListView ticketList;
    protected TextView totalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activityPadding, activityPadding, activityPadding, activityPadding);
        ticketList = new AvailableTicketsListView(this);
        ticketList.setInteractiveViews(true);
        ticketList.setListener(this);
        totalView = new TextView(this);
        root.addView(ticketList);
        root.addView(totalView);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on every resume, so cart changes made on other screens show up.
        onShoppingCartChanged(TicketingManager.getInstance().getShoppingCart().getItems());
    }

    @Override
    public void onShoppingCartChanged(List<ShoppingCart.ShoppingCartItem> items) {
        // One entry per cart item, in cart order; an empty cart gives an empty list.
        List<Ticket> tickets = new ArrayList<Ticket>();
        for (ShoppingCart.ShoppingCartItem item : items) {
            tickets.add(item.getTicket());
        }
        ticketList.setTickets(tickets, null);
        // A new Ticket carries only the cart total, so the total gets the same fare formatting as
        // the tickets.
        Ticket total = new Ticket();
        total.setFare(TicketingManager.getInstance().getShoppingCart().getTotal());
        totalView.setText(I18n.get("Total") + ": " + total.getFormattedFare());
    }

    @Override
    public void onRetryButtonClicked(View ticketListView) {
        onShoppingCartChanged(TicketingManager.getInstance().getShoppingCart().getItems());
    }

    @Override
    public void onTicketClicked(View ticketListView, Ticket ticket) {
        // The clicked ticket is not used: any click starts the purchase of the whole cart.
        TicketingManager.getInstance().purchaseTickets(this);
    }
}
