/*
 * Extends DialogModel with a text string, a ValidatingCallback and a second drawable resource kept
 * separate from the base icon. Only InfoDialogModelBuilder creates it.
 */
package de.norlalin.htd.android.lib.dialog.model.info;

import android.support.annotation.DrawableRes;

import de.norlalin.htd.android.lib.callback.ValidatingCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;

public final class InfoDialogModel extends DialogModel {

    private final String text;
    private final ValidatingCallback callback;

    @DrawableRes
    private final int infoIconRes;

    //Only Builder can create this model
    InfoDialogModel(InfoDialogModelBuilder builder) {
        // The base part is copied first from the same builder, and then the info fields.
        super(builder);
        this.text = builder.text;
        this.callback = builder.callback;
        this.infoIconRes = builder.infoIconRes;
    }

    public String getText() {
        return text;
    }

    public ValidatingCallback getCallback() {
        return callback;
    }

    @DrawableRes
    public int getInfoIconRes() {
        return infoIconRes;
    }
}
