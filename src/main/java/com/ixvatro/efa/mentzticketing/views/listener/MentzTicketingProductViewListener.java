/*
 * Callbacks for adding a configured item to the cart and for asking for point suggestions.
 */
package com.ixvatro.efa.mentzticketing.views.listener;

import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;

public interface MentzTicketingProductViewListener {
	void onAddToCart(MentzTicketingShoppingCartItem item);

	void onOdvSuggestRequired(String usage);
}
