/*
 * Sizes itself from its height in onMeasure: the text size and side space are fractions of the
 * inner height. onDraw paints the rounded rectangle inside the padding with the text centred on
 * it.
 */
package com.ixvatro.common.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.ixvatro.common.ui.CustomLineIconInformation;

/**
 * A line badge drawn from its CustomLineIconInformation: the text on a rounded rectangle of the
 * background colour. The text fills the height; the width follows the text.
 */
public class CustomLineIconView extends android.view.View {

	private final CustomLineIconInformation info;
	private final Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public CustomLineIconView(Context context, CustomLineIconInformation info) {
		super(context);
		this.info = info;
		// parseColor throws for a colour string it cannot read, so a bad entry fails when the view
		// is built.
		background.setColor(Color.parseColor(info.backgroundColor));
		textPaint.setColor(Color.parseColor(info.textColor));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 20 dp of inner height plus padding, as far as the height spec allows.
		int h = resolveSize(Math.round(20 * getResources().getDisplayMetrics().density) + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		// At least 1, so the text size never becomes 0 or negative when the padding takes the
		// whole height.
		int inner = Math.max(h - getPaddingTop() - getPaddingBottom(), 1);
		textPaint.setTextSize(inner * 0.7f);
		// The text is 70% of the inner height, and the width adds 30% of it on each side. For
		// example, density 2 gives a 40 px inner height and 28 px text; a text 30 px wide then
		// gives round(30 + 24) = 54 px plus padding.
		int w = Math.round(textPaint.measureText(text()) + inner * 0.6f) + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		// The corner radius is a fifth of the inner height.
		float radius = rect.height() / 5;
		canvas.drawRoundRect(rect, radius, radius, background);
		// ascent is negative, so subtracting half of descent + ascent moves the baseline down
		// until the middle of the glyphs sits on the rectangle's centre.
		float y = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(text(), rect.centerX(), y, textPaint);
	}

	private String text() {
		// Falls back to the line name when no text is set.
		return info.text != null ? info.text : info.lineName;
	}
}
