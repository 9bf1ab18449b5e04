package com.ixvatro.common.ui.views;

import android.content.Context;
import android.preference.PreferenceCategory;

/**
 * A settings category that carries an extra tag: the name of what it belongs to (e.g. the
 * ticketing backend).
 */
public class MDVPreferenceCategory extends PreferenceCategory {

	private String mdvExtra;

	public MDVPreferenceCategory(Context context) {
		super(context);
	}

	public void setMdvExtra(String mdvExtra) {
		this.mdvExtra = mdvExtra;
	}
}
