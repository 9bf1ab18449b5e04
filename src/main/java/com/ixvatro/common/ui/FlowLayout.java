/*
 * onMeasure and onLayout apply the same wrapping rule to visible children with their margins. A
 * child starts a new row when the current row is not empty and the child would push it past the
 * inner width. onMeasure sums the row heights and takes the widest row. onLayout places each
 * finished row through layoutRow, which shifts the row by its free width when right-aligned. The
 * layout-params overrides make every child carry MarginLayoutParams, which both passes cast to.
 */
package com.ixvatro.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in a row and wraps to a new row when the next child does not fit the
 * width. Rows start at the left, or at the right when right-aligned. Child margins are kept.
 */
public class FlowLayout extends ViewGroup {

	private boolean rightAligned = false;

	public FlowLayout(Context context) {
		super(context);
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRightAligned(boolean rightAligned) {
		this.rightAligned = rightAligned;
		// Triggers a new pass so the rows are placed again with the new alignment.
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An UNSPECIFIED width means no limit, so all children go into one row.
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int rowWidth = 0, rowHeight = 0, width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// measureChildWithMargins takes the padding and the child's margins off the spec
			// before measuring.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// rowWidth > 0 puts a child wider than the row on a row of its own, with no empty row
			// before it. For example, with maxWidth 100 and widths 60, 50, 30: 60 fits, 110 > 100
			// wraps, then 50 + 30 = 80 share the second row.
			if (rowWidth > 0 && rowWidth + w > maxWidth) {
				width = Math.max(width, rowWidth);
				height += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += w;
			rowHeight = Math.max(rowHeight, h);
		}
		// The last row is counted after the loop, then the padding; resolveSize clips the result
		// to the parent's limits.
		width = Math.max(width, rowWidth) + getPaddingLeft() + getPaddingRight();
		height += rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int rowStart = 0, rowWidth = 0, rowHeight = 0, y = getPaddingTop();
		int count = getChildCount();
		// Runs one step past the last child with a null child, so the final row is laid out too.
		for (int i = 0; i <= count; i++) {
			View child = i < count ? getChildAt(i) : null;
			if (child != null && child.getVisibility() == GONE)
				continue;
			int w = 0, h = 0;
			if (child != null) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				w = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
				h = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			}
			if (child == null || (rowWidth > 0 && rowWidth + w > maxWidth)) {
				// A row covers child indices from rowStart up to but not including i, and
				// layoutRow skips GONE children in that range. The free width is negative when a
				// single child is wider than the row.
				layoutRow(rowStart, i, y, maxWidth - rowWidth);
				y += rowHeight;
				rowStart = i;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	private void layoutRow(int from, int to, int y, int freeWidth) {
		// Right-aligned rows start after the free width, clamped to 0 so an overlong row starts at
		// the left edge.
		int x = getPaddingLeft() + (rightAligned ? Math.max(freeWidth, 0) : 0);
		for (int i = from; i < to; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int cl = x + lp.leftMargin, ct = y + lp.topMargin;
			child.layout(cl, ct, cl + child.getMeasuredWidth(), ct + child.getMeasuredHeight());
			// Advances by the child's width plus both margins, matching the widths summed in
			// onLayout.
			x += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Only margin params pass, so the casts in measuring and layout hold; ViewGroup converts
		// other params through generateLayoutParams.
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		// Keeps the margins when the params already have them; other params keep only width and
		// height.
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}
}
