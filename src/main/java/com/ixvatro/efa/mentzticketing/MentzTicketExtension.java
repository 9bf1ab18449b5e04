/*
 * Ticket extension that also carries the product data a ticket was bought with, meaning the chosen
 * child product and its custom option values.
 */
package com.ixvatro.efa.mentzticketing;

import com.ixvatro.efa.ticketing.TicketExtension;

public class MentzTicketExtension extends TicketExtension {
    private MentzTicketingProductData productData;

    public MentzTicketingProductData getProductData() {
        return productData;
    }

    public void setProductData(MentzTicketingProductData productData) {
        this.productData = productData;
    }

}
