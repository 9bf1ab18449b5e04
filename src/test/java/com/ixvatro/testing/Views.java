/*
 * Searches a view tree depth first for views of a given type and returns them in child order.
 */
package com.ixvatro.testing;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Test helper: the views of a type in a view tree, in layout order. */
public final class Views {

	private Views() {
	}

	public static List<View> find(View view, Class<?> type) {
		List<View> found = new ArrayList<View>();
		// A matching view is collected and its own children are not searched, so a match nested
		// inside another match is never returned.
		if (type.isInstance(view)) {
			found.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) view).getChildAt(i), type));
			}
		}
		return found;
	}
}
