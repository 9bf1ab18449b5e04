/*
 * A button with an overlaid progress spinner. Clicks on the whole layout reach the listener at
 * most once per second. showProgress and hideProgress toggle the spinner, and setText labels the
 * button.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.util.DateUtil;
import de.norlalin.htd.android.lib.util.DeviceCapabilities;

public class ButtonWithProgress extends InflatedFrameLayout implements View.OnClickListener {

    private Button button;

    private ProgressBar progressBar;

    private OnViewClickListener clickListener;

    private long lastClickTime;

    public ButtonWithProgress(@NonNull Context context) {
        super(context);
    }

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonWithProgress(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews(View rootView, @Nullable AttributeSet attributeSet) {
        button = (Button) rootView.findViewById(R.id.button_with_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_for_button);
        // Tints the spinner light gray and, from Lollipop on, raises its elevation so it draws
        // above the button.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.light_gray), PorterDuff.Mode.SRC_ATOP);
        if (DeviceCapabilities.isLollipopOrHigher()) {
            progressBar.setElevation(1000F);
        }
        // The click handler is attached to this layout rather than to the inner button.
        this.setOnClickListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_button_with_progress;
    }

    @Override
    public void onClick(View view) {
        // ignore clicks within one second of the last handled click
        long passedTime = DateUtil.millisBetween(System.currentTimeMillis(), lastClickTime);
        if (clickListener != null && passedTime >= 1000) {
            clickListener.onClick(view);
            // The time is stored only for clicks that reached a listener, so dropped clicks do not
            // extend the wait.
            lastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Without a listener every click is ignored.
     */
    public void setClickListener(OnViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void setText(CharSequence text) {
        button.setText(text);
    }

    public void setText(@StringRes int text) {
        button.setText(text);
    }

}
