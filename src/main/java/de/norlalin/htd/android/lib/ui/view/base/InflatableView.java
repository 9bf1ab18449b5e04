/*
 * A contract for views that inflate their own layout resource and then look up their child views
 * in it.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.View;

public interface InflatableView {

    @LayoutRes
    int getLayoutId();

    void bindViews(View rootView, AttributeSet attrs);
}
