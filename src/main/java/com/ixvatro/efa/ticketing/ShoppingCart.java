/*
 * Keeps the chosen tickets as items with a quantity and merges repeats on add. Every public method
 * synchronizes on the cart, and getItems hands out a copy of the list so callers can iterate while
 * others add.
 */
package com.ixvatro.efa.ticketing;

import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets chosen for purchase. The same ticket (key, name and backend) added again raises
 * the quantity of its item.
 */
public class ShoppingCart {

	public static class ShoppingCartItem {
		private final Ticket ticket;
		private int quantity = 1;

		ShoppingCartItem(Ticket ticket) {
			this.ticket = ticket;
		}

		public Ticket getTicket() {
			return ticket;
		}

		public int getQuantity() {
			return quantity;
		}

		/**
		 * Null-safe comparison of key, name and selected backend only; the fare and other fields
		 * are not looked at.
		 */
		boolean isSameTicket(Ticket other) {
			return equal(ticket.getKey(), other.getKey()) && equal(ticket.getName(), other.getName())
					&& equal(ticket.getSelectedTicketingBackend(), other.getSelectedTicketingBackend());
		}

		private static boolean equal(String a, String b) {
			return a == null ? b == null : a.equals(b);
		}
	}

	private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

	public synchronized void add(Ticket ticket) {
		for (ShoppingCartItem item : items) {
			if (item.isSameTicket(ticket)) {
				item.quantity++;
				return;
			}
		}
		items.add(new ShoppingCartItem(ticket));
	}

	public synchronized List<ShoppingCartItem> getItems() {
		return new ArrayList<ShoppingCartItem>(items);
	}

	/**
	 * Sum of fare times quantity; tickets without a fare (negative) count nothing.
	 */
	public synchronized float getTotal() {
		float total = 0;
		for (ShoppingCartItem item : items) {
			// For example, a fare of 2.5 with quantity 3 adds 7.5, while a fare of -1 or 0 adds
			// nothing.
			if (item.ticket.getFare() > 0) {
				total += item.ticket.getFare() * item.quantity;
			}
		}
		return total;
	}

	public synchronized void clear() {
		items.clear();
	}
}
