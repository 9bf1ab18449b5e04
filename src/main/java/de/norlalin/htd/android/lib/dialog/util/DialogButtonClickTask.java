/*
 * Runnable that attaches a click listener to one button of an AlertDialog, meant to run after the
 * dialog has created its buttons.
 */
package de.norlalin.htd.android.lib.dialog.util;

import android.support.v7.app.AlertDialog;
import android.view.View;

final class DialogButtonClickTask implements Runnable
{
	final AlertDialog dialog;
	final int buttonId;
	final View.OnClickListener listener;

	DialogButtonClickTask(AlertDialog dialog, int buttonId, View.OnClickListener listener)
	{
		this.dialog = dialog;
		this.buttonId = buttonId;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		// getButton must find a button for buttonId, so the dialog has to be configured with that
		// button.
		dialog.getButton(buttonId).setOnClickListener(listener);
	}
}
