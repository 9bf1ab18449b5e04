/*
 * Adds a text, a ValidatingCallback and an info icon resource to the base builder. build() is
 * routed to buildInfoDialogModel, so either call yields an InfoDialogModel.
 */
package de.norlalin.htd.android.lib.dialog.model.info;

import android.support.annotation.DrawableRes;

import de.norlalin.htd.android.lib.callback.ValidatingCallback;
import de.norlalin.htd.android.lib.dialog.model.DialogModel;
import de.norlalin.htd.android.lib.dialog.model.DialogModelBuilder;

public final class InfoDialogModelBuilder extends DialogModelBuilder {

    String text;
    ValidatingCallback callback;

    /**
     * Stays 0 unless setInfoIconRes is called.
     */
    @DrawableRes
    int infoIconRes;

    @Override
    public DialogModel build() {
        return buildInfoDialogModel();
    }

    /**
     * The base setters return DialogModelBuilder, so the info setters must come first in a chain.
     */
    public InfoDialogModelBuilder setText(String text) {
        this.text = text;
        return this;
    }

    public InfoDialogModelBuilder setCallback(ValidatingCallback callback) {
        this.callback = callback;
        return this;
    }

    public InfoDialogModelBuilder setInfoIconRes(@DrawableRes int infoIconRes) {
        this.infoIconRes = infoIconRes;
        return this;
    }

    public InfoDialogModel buildInfoDialogModel() {
        return new InfoDialogModel(this);
    }

}
