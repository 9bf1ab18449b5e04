/*
 * Provides a PIN form with two modes: entering one PIN, or changing a PIN with old, new and
 * confirmation fields. bindViews looks up every child view, focuses the PIN field, schedules
 * ShowKeyboardTask for half a second later and applies the mode read from the pin_dialog_type
 * attribute. The keyboard task reads pinInput and inputMethodManager directly, which is why those
 * two fields are package-private. isPinValid checks the fields shown for the current mode and sets
 * error texts on the layouts that fail.
 */
package de.norlalin.htd.android.lib.dialog.view.pin;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.callback.StringFilter;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.util.InputUtil;
import de.norlalin.htd.android.lib.util.StringUtils;

public class PinDialogView extends InflatedFrameLayout {

	@SuppressWarnings("all")
	private TextView messageView;
	@SuppressWarnings("all")
	EditText pinInput;
	@SuppressWarnings("all")
	private TextInputLayout pinInputLayout;

	private EditText newPinInput;
	private TextInputLayout newPinInputLayout;

	private EditText confirmPinInput;
	private TextInputLayout confirmPinInputLayout;

	private CheckBox storePinBox;

	private final Runnable showKeyboardTask = new ShowKeyboardTask(this);
	@SuppressWarnings("all")
	InputMethodManager inputMethodManager;

	public PinDialogView(@NonNull Context context) {
		super(context);
	}

	public PinDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public PinDialogView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Until the view is attached to a window this field is null, and ShowKeyboardTask depends
		// on it.
		inputMethodManager = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public void bindViews(View inflatedLayout, @Nullable AttributeSet attrs) {
		messageView = (TextView) inflatedLayout.findViewById(R.id.pin_message);
		pinInput = (EditText) inflatedLayout.findViewById(R.id.input_pin_dialog);
		pinInput.requestFocus();
		// The keyboard request waits 500 ms. run() then uses inputMethodManager, which
		// onAttachedToWindow assigns, not this method.
		pinInput.postDelayed(showKeyboardTask, 500);

		pinInputLayout = (TextInputLayout) inflatedLayout.findViewById(R.id.input_pin_dialog_layout);
		newPinInput = (EditText) inflatedLayout.findViewById(R.id.input_new_pin);
		newPinInputLayout = (TextInputLayout) inflatedLayout.findViewById(R.id.input_new_pin_layout);
		confirmPinInput = (EditText) inflatedLayout.findViewById(R.id.input_confirm_new_pin);
		confirmPinInputLayout = (TextInputLayout) inflatedLayout
				.findViewById(R.id.input_confirm_new_pin_layout);
		storePinBox = (CheckBox) inflatedLayout.findViewById(R.id.store_pin);

		// This runs last because setType changes the hint and visibility of the layouts looked up
		// above.
		setType(readPinDialogType(attrs));
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_pin_dialog;
	}

	public void hideStorePinBox() {
		storePinBox.setVisibility(View.GONE);
	}

	// 0: enter PIN, 1: change PIN (old, new and confirmation)
	public void setType(int type) {
		// Any other value matches no case and leaves the hint and visibility as they are.
		switch (type) {
		case 0:
			pinInputLayout.setHint(getContext().getString(R.string.lbl_PIN));
			newPinInputLayout.setVisibility(View.GONE);
			confirmPinInputLayout.setVisibility(View.GONE);
			break;
		case 1:
			pinInputLayout.setHint(getContext().getString(R.string.lbl_AltePIN));
			newPinInputLayout.setVisibility(View.VISIBLE);
			confirmPinInputLayout.setVisibility(View.VISIBLE);
			break;
		default:

		}
	}

	@NonNull
	public String getPin() {
		// Before bindViews has assigned the field, this returns an empty string.
		return pinInput == null ? "" : pinInput.getText().toString();
	}

	@NonNull
	public String getNewPin() {
		return newPinInput == null ? "" : newPinInput.getText().toString();
	}

	/**
	 * Once the confirmation layout is visible, isPinValid compares it with the new PIN, because
	 * that check is skipped only while the layout is gone.
	 */
	public void showConfirmation() {
		confirmPinInputLayout.setVisibility(View.VISIBLE);
	}

	public boolean isStorePinChecked() {
		return storePinBox.isChecked();
	}

	public boolean isPinValid(StringFilter pinValidator) {
		boolean pinIsValid, newPinIsValid, confirmPinMatchesNewPin;

		// All three checks run without stopping at the first failure, so every failing field gets
		// its own error text in one pass.
		final String pinErrorMessage = buildPinError(pinValidator, pinInput);
		pinIsValid = StringUtils.isEmpty(pinErrorMessage);
		if (!pinIsValid) {
			pinInputLayout.setError(pinErrorMessage);
		}

		String newPinErrorMessage;
		newPinErrorMessage = buildPinError(pinValidator, newPinInput);
		// In mode 0 the new-PIN layout is gone, so the error built for the empty new-PIN field is
		// ignored and does not block the result.
		newPinIsValid = StringUtils.isEmpty(newPinErrorMessage) || newPinInputLayout.getVisibility() == View.GONE;
		if (!newPinIsValid) {
			newPinInputLayout.setError(newPinErrorMessage);
		}

		// Example: new "1234" and confirmation "1243" differ and set msg_NeuePINsUngleich, unless
		// the confirmation layout is gone.
		confirmPinMatchesNewPin = InputUtil.getText(newPinInput).equals(InputUtil.getText(confirmPinInput))
				|| confirmPinInputLayout.getVisibility() == View.GONE;
		if (!confirmPinMatchesNewPin) {
			confirmPinInputLayout
					.setError(getContext().getString(R.string.msg_NeuePINsUngleich));
		}

		return pinIsValid && newPinIsValid && confirmPinMatchesNewPin;
	}

	public void setPinError(@StringRes int message) {
		pinInputLayout.setError(getContext().getString(message));
	}

	public void setPinMessage(CharSequence message) {
		messageView.setText(message);
		// TextUtils.isEmpty treats null as empty too, so both null and "" hide the message.
		messageView.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
	}

	private String buildPinError(StringFilter pinValidator, EditText pinInput) {
		final Context context = getContext();
		// The checks run in order and the first failure wins. "" gives lbl_pin_eingeben, and "123"
		// gives msg_PINzuKurz because 3 < 4. Only text of four or more characters reaches the
		// validator. An empty return means no error.
		if (StringUtils.isEmpty(InputUtil.getText(pinInput))) {
			return context.getString(R.string.lbl_pin_eingeben);
		} else if (!isPinLongEnough(pinInput)) {
			return context.getString(R.string.msg_PINzuKurz);
		} else if (!pinValidator.accepts(this.pinInput.getText().toString())) {
			// the validator is always given the content of the PIN field
			return context.getString(R.string.err_pin_ungueltig);
		}

		return "";
	}

	private boolean isPinLongEnough(EditText editText) {
		return InputUtil.getText(editText).length() >= 4;
	}

	private int readPinDialogType(@Nullable AttributeSet attrs) {
		int type;
		final TypedArray array = getContext().getTheme()
				.obtainStyledAttributes(attrs, R.styleable.PinDialog, 0, 0);
		// Recycling in finally returns the TypedArray even if getInt throws.
		try {
			type = array.getInt(R.styleable.PinDialog_pin_dialog_type, 0);
		} finally {
			array.recycle();
		}
		return type;
	}
}
