/*
 * Frame layout that inflates view_progress_with_label and lets callers set the text of its
 * progress_label TextView, either from a string or from a string resource.
 */
package de.norlalin.htd.android.lib.ui.view.progress;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class ProgressWithLabelView extends InflatedFrameLayout {

    private TextView label;

    public ProgressWithLabelView(@NonNull final Context context) {
        super(context);
    }

    public ProgressWithLabelView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressWithLabelView(@NonNull final Context context,
            @Nullable final AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(final View view, final AttributeSet attrs) {
        // label stays null until bindViews runs, so both setLabel overloads depend on it having
        // been called first.
        label = (TextView) view.findViewById(R.id.progress_label);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_progress_with_label;
    }

    public void setLabel(final String label) {
        this.label.setText(label);
    }

    public void setLabel(@StringRes final int resId) {
        label.setText(resId);
    }
}
