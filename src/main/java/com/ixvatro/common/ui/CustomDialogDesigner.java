/*
 * Builds plain Dialogs in code. Builder stores the title, colours, a content layout id and
 * prepared list rows, and create assembles a vertical LinearLayout from them in the order title,
 * inflated content, rows. It then sets that layout as the dialog's content and paints the window
 * background. The setters return the builder so calls chain, and none of them touch a dialog until
 * create.
 */
package com.ixvatro.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The app's dialogs: an optional title row (text with an icon), the content layout and optional
 * list rows, on a background colour.
 */
public class CustomDialogDesigner {

	/**
	 * Collects the parts of a dialog; create() builds the dialog from what was set until then,
	 * like AlertDialog.Builder, so later calls don't change a dialog already created.
	 */
	public static class Builder {

		private final Context context;
		private String title;
		/**
		 * Defaults are a black title on a white background; 0 for titleDrawable or contentView
		 * means none.
		 */
		private int titleTextColor = Color.BLACK;
		private int titleDrawable = 0;
		private int contentView = 0;
		private int background = Color.WHITE;
		private final ArrayList<View> listItems = new ArrayList<View>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setTitle(int titleResId) {
			// Resolves the string at once from the builder's context's resources.
			return setTitle(context.getString(titleResId));
		}

		/** Colour as #RRGGBB or #AARRGGBB. */
		public Builder setTitleTextColor(String color) {
			// Color.parseColor throws IllegalArgumentException for a colour it cannot read, so a
			// bad string fails here, not at create.
			this.titleTextColor = Color.parseColor(color);
			return this;
		}

		public Builder setTitleDrawable(int drawableResId) {
			this.titleDrawable = drawableResId;
			return this;
		}

		public Builder setContentView(int layoutResId) {
			this.contentView = layoutResId;
			return this;
		}

		/** Colour as #RRGGBB or #AARRGGBB. */
		public Builder setBackground(String color) {
			this.background = Color.parseColor(color);
			return this;
		}

		/**
		 * Adds a row below the content: the view with an icon at its end; a checkable row toggles
		 * its icon's checked (selected) state when clicked, starting at checked.
		 */
		public Builder addListItem(View view, int iconResId, boolean checkable, boolean checked) {
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0 with weight 1 lets the view take all the width the icon leaves, which pushes
			// the icon to the row's end.
			row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			final ImageView icon = new ImageView(context);
			icon.setImageResource(iconResId);
			row.addView(icon, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (checkable) {
				// The icon's selected state stands for the checked state; drawables with a
				// selected state show the change.
				icon.setSelected(checked);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only flips the state; nothing else is told.
						icon.setSelected(!icon.isSelected());
					}
				});
			}
			// The row is built now and added to the dialog in create, in the order of the
			// addListItem calls.
			listItems.add(row);
			return this;
		}

		public Dialog create() {
			Dialog dialog = new Dialog(context);
			// Removes the platform title bar, since the title is drawn as a TextView in root
			// instead.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.VERTICAL);
			if (title != null) {
				TextView titleView = new TextView(context);
				titleView.setText(title);
				titleView.setTextColor(titleTextColor);
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				// This is 10 dp in pixels; for example, density 1.5 gives 15 px of padding around
				// the title and between the title and its icon.
				int pad = Math.round(10 * context.getResources().getDisplayMetrics().density);
				titleView.setPadding(pad, pad, pad, pad);
				titleView.setCompoundDrawablePadding(pad);
				// The icon goes on the title's left at its own size.
				if (titleDrawable != 0)
					titleView.setCompoundDrawablesWithIntrinsicBounds(titleDrawable, 0, 0, 0);
				root.addView(titleView);
			}
			// attachToRoot true adds the inflated layout under root, after the title and before
			// the rows.
			if (contentView != 0)
				LayoutInflater.from(context).inflate(contentView, root, true);
			for (View row : listItems)
				root.addView(row);
			dialog.setContentView(root);
			// The colour is set on the window, so it fills the whole dialog behind the title,
			// content and rows.
			if (dialog.getWindow() != null)
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(background));
			return dialog;
		}
	}
}
