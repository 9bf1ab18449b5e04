package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;

/**
 * Fields are package-private so that the PinDialogModel constructor can read them directly.
 */
public final class PinDialogModelBuilder extends DialogModelBuilder
{
	StringCallback pinCallback;
	StringPairCallback cancelCallback;
	int minLength;
	/**
	 * Stays 0 unless setMaxLength is called. minLength also defaults to 0 as an uninitialised int.
	 */
	int maxLength = 0;

	/**
	 * Returns the same object as buildPinDialogModel, typed as the base model.
	 */
	@Override
	public DialogModel build()
	{
		return buildPinDialogModel();
	}

	public PinDialogModelBuilder setPinCallback(StringCallback pinCallback)
	{
		this.pinCallback = pinCallback;

		return this;
	}

	public PinDialogModelBuilder setCancelCallback(StringPairCallback cancelCallback)
	{
		this.cancelCallback = cancelCallback;

		return this;
	}

	public PinDialogModelBuilder setMinLength(int minPinLength)
	{
		this.minLength = minPinLength;

		return this;
	}

	public PinDialogModelBuilder setMaxLength(int maxPinLength)
	{
		this.maxLength = maxPinLength;

		return this;
	}

	/**
	 * Each call creates a new model from the builder's current values.
	 */
	public PinDialogModel buildPinDialogModel()
	{
		return new PinDialogModel(this);
	}
}
