/*
 * Callback interface through which ticketing operations report their results: the product
 * catalogue grouped by category, the order history, errors, a completed credit charge or purchase,
 * and sign-in or sign-out.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.mentzticketing.data.MentzTicketingParentProduct;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingProductCategory;
import com.ixvatro.efa.mentzticketing.data.MentzTicketingPurchasedTicket;

import java.util.List;
import java.util.Map;

public interface IMentzTicketingListener {
    void onProductListLoaded(Map<MentzTicketingProductCategory, List<MentzTicketingParentProduct>> productMap);
    void onOrderListLoaded(List<MentzTicketingPurchasedTicket> orderList);

    void onTicketingError(MentzTicketingError error);
    void onCreditCharged();
    void onPurchaseCompleted();
    void onSignIn(String email);
    void onSignOut();


}
