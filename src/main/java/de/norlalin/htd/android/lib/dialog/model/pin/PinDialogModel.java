package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public class PinDialogModel extends DialogModel
{
	private final StringCallback pinCallback;
	private final StringPairCallback cancelCallback;
	private final int minLength;
	private int maxLength;

	/**
	 * Copies every value from the builder, so later changes to that builder do not affect this
	 * model.
	 */
	PinDialogModel(PinDialogModelBuilder builder)
	{
		super(builder);
		pinCallback = builder.pinCallback;
		minLength = builder.minLength;
		maxLength = builder.maxLength;
		cancelCallback = builder.cancelCallback;
	}

	public StringCallback getPinCallback()
	{
		return pinCallback;
	}

	public StringPairCallback getCancelCallback()
	{
		return cancelCallback;
	}

	public int getMinLength()
	{
		return minLength;
	}

	/**
	 * The builder's default is 0 when setMaxLength was never called.
	 */
	public int getMaxLength()
	{
		return maxLength;
	}
}
