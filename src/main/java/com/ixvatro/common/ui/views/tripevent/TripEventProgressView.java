package com.ixvatro.common.ui.views.tripevent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.TripEvent;

/**
 * The progress column of a trip-event row: a line through a dot, grey where the trip has
 * already passed (the event's time is over) and coloured ahead. The line starts at the dot for
 * the first event and ends there for the last one.
 */
public class TripEventProgressView {

	public static int PASSED_COLOR = Color.GRAY;
	public static int AHEAD_COLOR = Color.rgb(0, 120, 200);

	private LinearLayout layout;
	private ProgressMark mark;

	public void init(LinearLayout layout, Context context) {
		this.layout = layout;
		this.mark = new ProgressMark(context);
		layout.addView(mark, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/** Shows the event's state; nothing happens before init. */
	public void displayContent(TripEvent tripEvent) {
		if (layout == null || tripEvent == null)
			return;
		mark.first = tripEvent.getPredecessor() == null;
		mark.last = tripEvent.getSuccessor() == null;
		mark.passed = tripEvent.getTime() > 0 && tripEvent.getTime() < DateTimeHelper.now();
		mark.invalidate();
	}

	private static class ProgressMark extends View {
		boolean first, last, passed;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ProgressMark(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float cx = getWidth() / 2f, cy = getHeight() / 2f;
			float r = Math.min(getWidth(), getHeight()) / 6f;
			paint.setColor(passed ? PASSED_COLOR : AHEAD_COLOR);
			paint.setStrokeWidth(r / 2);
			canvas.drawLine(cx, first ? cy : 0, cx, last ? cy : getHeight(), paint);
			canvas.drawCircle(cx, cy, r, paint);
		}
	}
}
