/*
 * An immutable pair holding how many credits to add and the SKU used to charge for them; a parent
 * product holds one.
 */
package com.ixvatro.efa.mentzticketing.data;

public class MentzTicketingCreditProductInfo {
	private final int numberOfCreditsToAdd;
	private final String chargeSKU;
	
	public MentzTicketingCreditProductInfo(int numberOfCreditsToAdd,
		String chargeSKU) {
		super();
		this.numberOfCreditsToAdd = numberOfCreditsToAdd;
		this.chargeSKU = chargeSKU;
	}
	public int getNumberOfCreditsToAdd() {
		return numberOfCreditsToAdd;
	}
	public String getChargeSKU() {
		return chargeSKU;
	}
	
	

}
