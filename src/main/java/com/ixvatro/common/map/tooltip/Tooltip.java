package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.efa.basic.Odv;

/**
 * The bubble a map shows over a tapped point: the point's name. It stands
 * drawableHorizontalOffset pixels right of the point (beside the point's icon).
 */
public class Tooltip extends LinearLayout {

	protected final int drawableHorizontalOffset;
	protected final TextView title;
	private Odv odv;

	public Tooltip(Context context, int drawableHorizontalOffset) {
		super(context);
		this.drawableHorizontalOffset = drawableHorizontalOffset;
		setOrientation(VERTICAL);
		title = new TextView(context);
		addView(title);
	}

	public void setOdv(Odv odv) {
		this.odv = odv;
		title.setText(odv.getFullName());
	}

	public Odv getOdv() {
		return odv;
	}

	public int getDrawableHorizontalOffset() {
		return drawableHorizontalOffset;
	}
}
