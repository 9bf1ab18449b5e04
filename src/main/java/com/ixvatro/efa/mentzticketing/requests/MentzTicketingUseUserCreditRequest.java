/*
 * Purchases one cart item with the user's credit. The request body and the reply parsing come from
 * the add-to-cart request; only the endpoint, the log tag and the process tag on errors differ.
 */
package com.ixvatro.efa.mentzticketing.requests;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.mentzticketing.MentzTicketingError;
import com.ixvatro.efa.mentzticketing.MentzTicketingShoppingCartItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Purchases a ticket paid with the user's credit; the body and the answer are those of addtocart.
 */
public class MentzTicketingUseUserCreditRequest extends MentzTicketingAddToCartRequest {

	public MentzTicketingUseUserCreditRequest(MentzTicketingRequestListener listener,
			String token, MentzTicketingShoppingCartItem item) {
		// The parent expects a list, so the single item is wrapped in a one-element list.
		super(listener, token, singleItem(item));
	}

	private static List<MentzTicketingShoppingCartItem> singleItem(MentzTicketingShoppingCartItem item) {
		List<MentzTicketingShoppingCartItem> items = new ArrayList<MentzTicketingShoppingCartItem>(1);
		items.add(item);
		return items;
	}

	@Override
	public MentzTicketingError createMentzTicketingError() {
		// Errors are built by the parent and then marked as coming from the credit process.
		MentzTicketingError error = super.createMentzTicketingError();
		error.setProcess(MentzTicketingError.Process.USECREDIT);
		return error;
	}

	@Override
	protected String getLogTag() {
		return "MentzTicketingUseUserCreditRequest";
	}

	@Override
	protected String getURL() {
		// The URL is built from the configured base URL and API version.
		return AppConfig.getInstance().MentzTicketing_BaseUrl + "/"
				+ "rest/default/" + AppConfig.getInstance().MentzTicketing_API_Version + "/mentz/usecredit";
	}
}
