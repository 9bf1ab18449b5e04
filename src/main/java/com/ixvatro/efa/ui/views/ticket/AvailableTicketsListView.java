/*
 * Builds the ticket list in code. setTickets replaces all rows, showing either one TicketView per
 * ticket or a message with a retry button, and clicks are forwarded to the listener.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.efa.basic.Ticket;

import java.util.List;

/**
 * A list of ticket rows. Without tickets it shows the message given (or "no tickets") and a
 * retry button.
 */
public class AvailableTicketsListView extends LinearLayout {

	public interface AvailableTicketsListViewListener {
		void onRetryButtonClicked(View ticketListView);

		void onTicketClicked(View ticketListView, Ticket ticket);
	}

	private AvailableTicketsListViewListener listener;
	/**
	 * Read only when setTickets builds the rows, so it must be set before that call; rows built
	 * earlier keep their state.
	 */
	private boolean interactiveViews;

	public AvailableTicketsListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/** Whether rows react to clicks. */
	public void setInteractiveViews(boolean interactiveViews) {
		this.interactiveViews = interactiveViews;
	}

	public void setListener(AvailableTicketsListViewListener listener) {
		this.listener = listener;
	}

	public void setTickets(List<Ticket> tickets, String message) {
		// Rows from earlier calls are removed, so each call shows only the list it was given.
		removeAllViews();
		if (tickets == null || tickets.isEmpty()) {
			TextView text = new TextView(getContext());
			// A null message falls back to the app string
			// ticketing_no_purchasable_tickets_of_trip.
			text.setText(message != null ? message : getContext().getString(R.string.ticketing_no_purchasable_tickets_of_trip));
			addView(text);
			Button retry = new Button(getContext());
			retry.setText(I18n.get("Retry"));
			retry.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after setTickets still gets
					// the click; without a listener, the click does nothing.
					if (listener != null) listener.onRetryButtonClicked(AvailableTicketsListView.this);
				}
			});
			addView(retry);
			return;
		}
		for (final Ticket ticket : tickets) {
			TicketView row = new TicketView(getContext(), R.style.EfaView);
			row.setTicket(ticket);
			if (interactiveViews) {
				OnClickListener click = new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) listener.onTicketClicked(AvailableTicketsListView.this, ticket);
					}
				};
				row.setOnClickListener(click);
				// The same handler serves the whole row and its purchase control, so both report
				// the ticket that was clicked.
				row.setPurchaseOnClickListener(click);
			}
			addView(row);
		}
	}
}
