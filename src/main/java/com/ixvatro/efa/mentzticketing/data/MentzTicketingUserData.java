/*
 * A customer profile holding identifiers, name, gender, phone, addresses and payment state with
 * its time, method, label and error code. isEligibleToPurchase combines the error code and the
 * state to decide whether buying is allowed.
 */
package com.ixvatro.efa.mentzticketing.data;

public class MentzTicketingUserData {

	private final String customerId;
	private final String logpayId;
	private final String firstname;
	private final String lastname;
	private final String gender;
	private final String telephone;
	/**
	 * The caller's array is stored and returned as is, so changes made through either reference
	 * are shared.
	 */
	private final MentzTicketingUserDataAddress[] addresses;
	private final String logPayState;
	private final String paymentMethod;
	private final String paymentLabel;
	private final String logPayStateTime;
	private final int logPayErrorCode;

	/**
	 * The only positive error code that still allows purchases.
	 */
	public static final int LOGPAYERROR_NOID_CHILDACCOUNT = 53;
	public static final String LOGPAYSTATE_ACTIVE = "ACTIVE";
	

	public MentzTicketingUserData(String customerId, String logpayId, String firstname, String lastname,
			String gender, String telephone, MentzTicketingUserDataAddress[] addresses, String logPayState, String paymentMethod,
			String paymentLabel, String logPayStateTime, int logPayErrorCode) {
		this.customerId = customerId;
		this.logpayId = logpayId;
		
		this.firstname = firstname;
		this.lastname = lastname;
		
		this.gender = gender;
		this.telephone = telephone;
		this.addresses = addresses;
		this.logPayState = logPayState;
		this.paymentMethod = paymentMethod;
		this.paymentLabel = paymentLabel;
		this.logPayStateTime = logPayStateTime;
		this.logPayErrorCode = logPayErrorCode;
	}

	public boolean isEligibleToPurchase() {
		// A positive error code decides on its own: only LOGPAYERROR_NOID_CHILDACCOUNT passes, so
		// code 53 is eligible whatever the state, and code 12 is not even when the state is
		// ACTIVE. With a code of zero or below, the state must equal "ACTIVE" exactly, so "active"
		// or null fails; putting the constant on the left keeps a null state from throwing.
		return (this.getLogpayErrorCode() > 0 ? this.getLogpayErrorCode() == LOGPAYERROR_NOID_CHILDACCOUNT:
				LOGPAYSTATE_ACTIVE.equals(getLogPayState())
			);
	}

	public String getCustomerId() {
		return customerId;
	}

	public String getLogpayId() {
		return logpayId;
	}
	
	public String getFirstname() {
		return firstname;
	}
	
	public String getGender() {
		return gender;
	}

	public String getLastname() {
		return lastname;
	}

	public String getTelephone() {
		return telephone;
	}

	public MentzTicketingUserDataAddress[] getAddresses() {
		return addresses;
	}

	public String getLogPayState() {
		return logPayState;
	}

	public String getPaymentMethod() {
		return paymentMethod;
	}

	public String getPaymentLabel() {
		return paymentLabel;
	}

	public String getLogPayStateTime() {
		return logPayStateTime;
	}

	public int getLogpayErrorCode() {
		return logPayErrorCode;
	}

}
