/*
 * Holds one postal address of the shop customer as five strings that are fixed at construction.
 */
package com.ixvatro.efa.mentzticketing.data;

/**
 * One postal address of the shop's customer, as given by getuserdata.
 */
public class MentzTicketingUserDataAddress {
	private final String firstname;
	private final String lastname;
	private final String street;
	private final String city;
	private final String company;

	public MentzTicketingUserDataAddress(String firstname, String lastname, String street, String city, String company) {
		this.firstname = firstname;
		this.lastname = lastname;
		this.street = street;
		this.city = city;
		this.company = company;
	}
}
