/*
 * Collects PIN dialog settings through chained setters that each return the builder, then turns
 * them into a PinDialogModel. The model's constructor reads these package-private fields directly,
 * so whatever they hold at the build call is what the model keeps.
 */
package de.norlalin.htd.android.lib.dialog.model.pin;

import de.norlalin.htd.android.lib.callback.StringCallback;
import de.norlalin.htd.android.lib.callback.StringPairCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;

public final class PinDialogModelBuilder extends DialogModelBuilder
{
	StringCallback stringCallback;
	StringPairCallback stringPairCallback;
	int dialogType;
	/**
	 * Stays 0 unless setOperation is called. dialogType also defaults to 0 as an uninitialised int.
	 */
	int operation = 0;

	@Override
	public DialogModel build()
	{
		return buildPinDialogModel();
	}

	public PinDialogModelBuilder setCallback(StringCallback stringCallback)
	{
		this.stringCallback = stringCallback;

		return this;
	}

	/**
	 * Overloaded by callback type; a bare null argument does not compile because both overloads
	 * match, so it needs a cast to pick one.
	 */
	public PinDialogModelBuilder setCallback(StringPairCallback stringPairCallback)
	{
		this.stringPairCallback = stringPairCallback;

		return this;
	}

	public PinDialogModelBuilder setDialogType(int dialogType)
	{
		this.dialogType = dialogType;

		return this;
	}

	public PinDialogModelBuilder setOperation(int operation)
	{
		this.operation = operation;

		return this;
	}

	public PinDialogModel buildPinDialogModel()
	{
		return new PinDialogModel(this);
	}
}
