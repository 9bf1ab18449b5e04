/*
 * Callback for reporting custom option values by name.
 */
package com.ixvatro.efa.mentzticketing.views.listener;

public interface MentzTicketingCustomOptionViewListener {
	void onValueChanged(String name, String value);

	void onOdvSuggestRequired(String name);
}
