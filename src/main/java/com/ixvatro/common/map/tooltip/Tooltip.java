/*
 * Stacks a title TextView above a free-places TextView that stays hidden until setOdv finds
 * real-time data.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.efa.basic.Odv;

/**
 * The bubble a map shows over a tapped point: the point's name and, when real-time data came
 * with it, its free places (of a park object, or vehicles of a sharing station). It stands
 * drawableHorizontalOffset pixels right of the point (beside the point's icon).
 */
public class Tooltip extends LinearLayout {

	protected final int drawableHorizontalOffset;
	protected final TextView title;
	private final TextView free;
	private Odv odv;

	public Tooltip(Context context, int drawableHorizontalOffset) {
		super(context);
		this.drawableHorizontalOffset = drawableHorizontalOffset;
		setOrientation(VERTICAL);
		title = new TextView(context);
		addView(title);
		free = new TextView(context);
		// GONE, so a point without free places takes no space.
		free.setVisibility(GONE);
		addView(free);
	}

	/**
	 * Expects a non-null odv.
	 */
	public void setOdv(Odv odv) {
		this.odv = odv;
		title.setText(odv.getFullName());
		// A freePlaces of -1 is treated as no value; the value is cast to int for the string
		// format.
		if (odv.getCoordInfoDetails() != null && odv.getCoordInfoDetails().realTimeInfo.freePlaces != -1) {
			free.setText(getContext().getString(R.string.tooltip_free, (int) odv.getCoordInfoDetails().realTimeInfo.freePlaces));
			free.setVisibility(VISIBLE);
		}
	}

	public Odv getOdv() {
		return odv;
	}

	public int getDrawableHorizontalOffset() {
		return drawableHorizontalOffset;
	}
}
