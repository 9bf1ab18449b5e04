/*
 * Compound view where the user turns fingerprint use on or off, may enter a PIN and may tick a
 * "don't show again" box. PIN visibility depends on two inputs, the switch state and pinRequired:
 * ActivateFingerprintCheckListener applies the rule on switch changes and setPinIsRequired on its
 * own calls. isPinValid and getDontShowAgain both read visibility back, so a hidden part counts as
 * satisfied or as giving no answer.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringFilter;
import de.norlalin.htd.android.lib.dialog.view.pin.PinDialogView;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;

public final class ActivateFingerprintView extends InflatedFrameLayout
{
	/**
	 * Package-private because ActivateFingerprintCheckListener reads it.
	 */
	boolean pinRequired;

	PinDialogView pinView;
	private SwitchCompat fingerprintSwitch;
	private AppCompatCheckBox dontShowAgainCheckBox;

	public ActivateFingerprintView(@NonNull Context context)
	{
		super(context);
	}

	public ActivateFingerprintView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ActivateFingerprintView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void bindViews(View rootView, AttributeSet attrs)
	{
		pinView = rootView.findViewById(R.id.pin_input_fingerprint_auth);
		pinView.hideStorePinBox();

		fingerprintSwitch = rootView.findViewById(R.id.use_fingerprint);
		fingerprintSwitch.setOnCheckedChangeListener(new ActivateFingerprintCheckListener(this));
		dontShowAgainCheckBox = rootView.findViewById(R.id.activate_fingerprint_view_dont_show_further);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.view_activate_fingerprint;
	}

	public void setPinIsRequired(boolean isRequired)
	{
		this.pinRequired = isRequired;
		// Applied here as well, because the listener fires only when the switch changes, not when
		// this flag does.
		pinView.setVisibility(fingerprintSwitch.isChecked() && isRequired ? View.VISIBLE : View.GONE);
	}

	public void setPinMessage(@StringRes int resId)
	{
		pinView.setPinError(resId);
	}

	public boolean isPinValid(StringFilter filter)
	{
		// A hidden PIN view counts as valid, so the filter only runs when a PIN is required and
		// the switch is on.
		return pinView.getVisibility() == View.GONE || pinView.isPinValid(filter);
	}

	public boolean isFingerprintEnabled()
	{
		return fingerprintSwitch.isChecked();
	}

	public void setUserWantUseFingerprint(boolean useFingerprint)
	{
		// setChecked fires the check listener when the state actually changes, which updates the
		// PIN view's visibility.
		fingerprintSwitch.setChecked(useFingerprint);
	}

	public void setFingerprintConfirmType(int type)
	{
		// Type 0 shows the checkbox and 1 hides it; any other value leaves its visibility
		// unchanged.
		if (type == 0)
		{
			dontShowAgainCheckBox.setVisibility(VISIBLE);
		}
		else if (type == 1)
		{
			dontShowAgainCheckBox.setVisibility(GONE);
		}

	}

	public Boolean getDontShowAgain()
	{
		// null means the checkbox is hidden and gave no answer; otherwise the result is its
		// checked state, boxed.
		return dontShowAgainCheckBox.getVisibility() == View.GONE ? null : dontShowAgainCheckBox.isChecked();
	}
}
