/*
 * Holds the settings of a PIN dialog on top of the base dialog model: two kinds of callback, a
 * dialog type and an operation code. Each value is copied from a PinDialogModelBuilder once, in
 * the constructor, and afterwards is only read through getters.
 */
package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public class PinDialogModel extends DialogModel
{
	private final StringCallback stringCallback;
	private final StringPairCallback stringPairCallback;
	private final int dialogType;
	private int operation;

	/**
	 * Package-private, so instances come only from PinDialogModelBuilder.buildPinDialogModel;
	 * super(builder) fills the base fields before the PIN-specific ones are copied.
	 */
	PinDialogModel(PinDialogModelBuilder builder)
	{
		super(builder);
		stringCallback = builder.stringCallback;
		dialogType = builder.dialogType;
		operation = builder.operation;
		stringPairCallback = builder.stringPairCallback;
	}

	public StringCallback getStringCallback()
	{
		return stringCallback;
	}

	public StringPairCallback getStringPairCallback()
	{
		return stringPairCallback;
	}

	public int getDialogType()
	{
		return dialogType;
	}

	/**
	 * The builder's default is 0 when setOperation was never called.
	 */
	public int getOperation()
	{
		return operation;
	}
}
