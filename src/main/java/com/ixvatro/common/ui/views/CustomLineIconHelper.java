/*
 * Looks up a line's CustomLineIconInformation by exact line name in the configured list and builds
 * a CustomLineIconView from it. Both public methods go through the same linear search.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;

import com.ixvatro.common.ui.CustomLineIconInformation;
import com.ixvatro.common.util.AppConfig;

/**
 * Badges for the lines the app draws itself (AppConfig.CustomLineIcons, by line name).
 */
public class CustomLineIconHelper {

	public static boolean hasCustomLineIconInformation(String lineName) {
		return find(lineName) != null;
	}

	/** The line's badge; null if it has no custom icon. */
	public static CustomLineIconView getCustomLineIcon(String lineName, Context context) {
		CustomLineIconInformation info = find(lineName);
		return info == null ? null : new CustomLineIconView(context, info);
	}

	private static CustomLineIconInformation find(String lineName) {
		// No name or no configured list means no custom icon; with duplicate names, the first
		// entry in the list wins.
		if (lineName == null || AppConfig.getInstance().CustomLineIcons == null)
			return null;
		for (CustomLineIconInformation info : AppConfig.getInstance().CustomLineIcons)
			if (lineName.equals(info.lineName))
				return info;
		return null;
	}
}
