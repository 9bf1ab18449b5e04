/*
 * Shows the user's credit balance and, once known, the credits the product needs, in a padded
 * vertical layout of two text views. An error message replaces the balance text and hides the
 * required line.
 */
package com.ixvatro.efa.mentzticketing.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.i18n.I18n;

/**
 * Shows the user's available credits and the credits the chosen product needs, or an error text.
 */
public class MentzTicketingCreditProductInfoView extends LinearLayout {

	private final TextView availableText;
	private final TextView requiredText;

	public MentzTicketingCreditProductInfoView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setPadding(20, 10, 20, 10);
		availableText = new TextView(context);
		requiredText = new TextView(context);
		// The required line stays hidden until setRequiredCreditValue is called.
		requiredText.setVisibility(GONE);
		addView(availableText);
		addView(requiredText);
	}

	public void setErrorMessage(String message) {
		availableText.setText(message);
		// Hides the required line, so that only the error text shows.
		requiredText.setVisibility(GONE);
	}

	public void setAvailableCreditValue(int credits) {
		availableText.setText(I18n.get("MentzTicketing.AvailableCredits") + ": " + credits);
	}

	public void setRequiredCreditValue(int credits) {
		requiredText.setText(I18n.get("MentzTicketing.RequiredCredits") + ": " + credits);
		requiredText.setVisibility(VISIBLE);
	}
}
