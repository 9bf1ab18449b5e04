package com.ixvatro.common.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The action bar row of a screen: an icon, a title and a container of action views, found by
 * id in the given parent.
 */
public class ActionBarController {

	private final ImageView icon;
	private final TextView title;
	private final ViewGroup actionContainer;

	public ActionBarController(LinearLayout parent, int iconId, int titleId, int actionContainerId) {
		icon = (ImageView) parent.findViewById(iconId);
		title = (TextView) parent.findViewById(titleId);
		actionContainer = (ViewGroup) parent.findViewById(actionContainerId);
	}

	/** Empties the bar: no icon, no title, no actions. */
	public void clear() {
		if (icon != null) {
			icon.setImageDrawable(null);
			icon.setVisibility(View.GONE);
		}
		if (title != null)
			title.setText("");
		if (actionContainer != null)
			actionContainer.removeAllViews();
	}

	public void setText(String text) {
		if (title != null)
			title.setText(text);
	}

	public void setIcon(int resId) {
		if (icon != null) {
			icon.setImageResource(resId);
			icon.setVisibility(View.VISIBLE);
		}
	}
}
