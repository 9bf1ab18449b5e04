/*
 * Helpers that copy a DialogModel's title and message into an AlertDialog.Builder, attach click
 * listeners to dialog buttons once the dialog exists, and wrap a custom view in a horizontal
 * margin. Button listeners go through a DialogButtonClickTask posted to the dialog's decor view,
 * so the button lookup happens on a later pass of the message queue.
 */
package de.norlalin.htd.android.lib.dialog.util;

import android.annotation.SuppressLint;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class DialogBuilderUtils
{
	/**
	 * A non-zero resource id wins over the text; with id 0 the text is used only if it is non-null
	 * and non-empty, so id 0 with title "" leaves the builder's title untouched.
	 */
	public static void applyTitle(AlertDialog.Builder builder, DialogModel configImpl)
	{
		final CharSequence title = configImpl.getTitle();
		final int resId = configImpl.getTitleRes();
		if (0 != resId)
		{
			builder.setTitle(resId);
		}
		else if (!TextUtils.isEmpty(title))
		{
			builder.setTitle(title);
		}
	}

	/**
	 * Same precedence as applyTitle: the message resource id first, then non-empty text, otherwise
	 * nothing is set.
	 */
	public static void applyMessage(AlertDialog.Builder builder, DialogModel configImpl)
	{
		final CharSequence message = configImpl.getMessage();
		final int resId = configImpl.getMessageRes();
		if (0 != resId)
		{
			builder.setMessage(resId);
		}
		else if (!TextUtils.isEmpty(message))
		{
			builder.setMessage(message);
		}
	}

	public static void setPositiveClickListener(AlertDialog dialog, View.OnClickListener onClick)
	{
		setButtonListener(dialog, AlertDialog.BUTTON_POSITIVE, onClick);
	}

	public static void setNeutralClickListener(AlertDialog dialog, View.OnClickListener onClick) {
		setButtonListener(dialog, AlertDialog.BUTTON_NEUTRAL, onClick);
	}

	/**
	 * If the dialog has no window or decor view yet, nothing is posted and the listener is never
	 * attached, without any error.
	 */
	private static void setButtonListener(AlertDialog dialog, int buttonId, View.OnClickListener onClick)
	{
		// The button is looked up later, via the decor view's message queue
		final Window window = dialog.getWindow();
		if (window != null)
		{
			final View rootView = window.getDecorView();
			if (rootView != null)
			{
				rootView.post(new DialogButtonClickTask(dialog, buttonId, onClick));
			}
		}
	}

	/**
	 * Activates a horizontal margin in given builder.
	 *
	 * @see R.dimen.dialog_horizontal_margin
	 */
	@SuppressLint("RestrictedApi")
	public static AlertDialog.Builder setCustomView(AlertDialog.Builder builder, View view)
	{
		// The same pixel margin goes on the left and the right, with zero at the top and bottom;
		// lint flags this five-argument setView as restricted API, which the annotation
		// suppresses.
		int margin = builder.getContext().getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
		return builder.setView(view, margin, 0, margin, 0);
	}
}
