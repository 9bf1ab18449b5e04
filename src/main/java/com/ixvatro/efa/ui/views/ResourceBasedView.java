/*
 * Base view that fills itself from a layout resource: subclasses call init with their layout, then
 * reach its parts with findView and show their data in refreshView.
 */
package com.ixvatro.efa.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A view whose content is a layout resource: init(layoutID) inflates it into the view, findView
 * looks up its parts, refreshView shows the view's data again (subclasses fill it).
 */
public abstract class ResourceBasedView extends LinearLayout {

	public ResourceBasedView(Context context) {
		super(context);
	}

	public ResourceBasedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResourceBasedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Replaces the content by the layout. */
	protected void init(int layoutID) {
		// Clearing first lets init run again, for example with another layout, without stacking
		// two layouts.
		removeAllViews();
		// With attachToRoot true, the inflated layout is added as a child of this view.
		LayoutInflater.from(getContext()).inflate(layoutID, this, true);
	}

	/** The part of the layout with the id, null when the layout has none. */
	protected View findView(int id) {
		return findViewById(id);
	}

	protected abstract void refreshView();
}
