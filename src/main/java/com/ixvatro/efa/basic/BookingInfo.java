package com.ixvatro.efa.basic;

import java.io.Serializable;

/** Holds a booking link and the label to show for it. */
public class BookingInfo implements Serializable {
	private String label = null;
	private String bookingLink = null;
	
	/**Return the booking link*/
	public String getBookingLink() {
		return bookingLink;
	}
	/**Return the booking link label, the text to be shown in the UI*/
	public String getLabel() {
		return label;
	}
	/**Setter for the booking link*/
	public void setBookingLink(String bookingLink) {
		// Only spaces are escaped; other characters are kept as given, and a null link throws.
		this.bookingLink = bookingLink.replace(" ", "%20"); //encode spaces
	}
	/**Setter for the booking link label, the text to be shown in the UI*/
	public void setLabel(String label) {
		this.label = label;
	}
}
