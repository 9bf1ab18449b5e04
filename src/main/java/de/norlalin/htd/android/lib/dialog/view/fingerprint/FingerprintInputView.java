/*
 * Shows fingerprint status as an icon, a status line and a description text. showSuccess and
 * showError switch the icon, colour and text. After an error, a single reusable
 * FingerprintHintResetTask brings back the idle hint, and success cancels any pending reset so the
 * reset cannot overwrite it.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

/**
 * View representing the available fingerprint icon.
 */
public final class FingerprintInputView extends InflatedFrameLayout implements FingerprintInputCallback
{
	/**
	 * Package-private because FingerprintHintResetTask writes to these views.
	 */
	TextView statusView;
	ImageView iconView;

	private TextView descriptionView;

	/**
	 * One instance for the view's lifetime, so removeCallbacks can find and cancel a pending
	 * reset.
	 */
	private Runnable hintResetTask = new FingerprintHintResetTask(this);

	public FingerprintInputView(@NonNull Context context)
	{
		super(context);
	}

	public FingerprintInputView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public FingerprintInputView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void bindViews(View rootView, AttributeSet attrs)
	{
		descriptionView = rootView.findViewById(R.id.fingerprint_description);
		statusView = rootView.findViewById(R.id.fingerprint_status);
		iconView = rootView.findViewById(R.id.fingerprint_icon);
		iconView.setImageResource(R.drawable.ic_fp_40px);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_fingerprint_input;
	}

	@Override
	public void showSuccess()
	{
		// Cancelled first, or a reset queued by an earlier error would replace the success state.
		statusView.removeCallbacks(hintResetTask);
		iconView.setImageResource(R.drawable.ic_fingerprint_success);

		statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_success_color, null));
		statusView.setText(statusView.getResources().getString(R.string.fingerprint_success));
	}

	@Override
	public void showError(CharSequence error)
	{
		applyError(error);
	}

	public void setDescription(CharSequence text)
	{
		descriptionView.setText(text);
	}

	private void applyError(CharSequence errorMessage)
	{
		iconView.setImageResource(R.drawable.ic_fingerprint_error);
		statusView.setText(errorMessage);

		statusView.setTextColor(statusView.getResources().getColor(R.color.fingerprint_warning_color, null));
		// Removing before reposting restarts the timer: errors at 0 and 1000 ms give a single
		// reset at 2600 ms.
		statusView.removeCallbacks(hintResetTask);
		statusView.postDelayed(hintResetTask, 1600);
	}
}
