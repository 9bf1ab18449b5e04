/*
 * A FrameLayout base that, from each constructor, inflates the subclass's layout into itself and
 * hands the result to bindViews.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class InflatedFrameLayout extends FrameLayout implements InflatableView {

    public InflatedFrameLayout(@NonNull Context context) {
        super(context);
        init(context, null);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public InflatedFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public void init(Context context, @Nullable AttributeSet attrs) {
        // A layout id of 0 skips both inflation and binding. This runs inside the constructor,
        // before subclass field initializers, so a field given an explicit initializer would
        // overwrite what bindViews stored.
        if (getLayoutId() != 0) {
            View rootView = inflate(context, getLayoutId(), this);
            bindViews(rootView, attrs);
        }
    }
}
