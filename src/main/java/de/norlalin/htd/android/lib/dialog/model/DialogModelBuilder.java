/*
 * Collects dialog settings through chained setters, each storing one value and returning this
 * builder, and build() snapshots them into a DialogModel. Its fields are package-private and are
 * read directly by the DialogModel constructor. The date picker and info builders extend it and
 * override build() so it returns their own model types.
 */
package de.norlalin.htd.android.lib.dialog.model;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

public class DialogModelBuilder {

    CharSequence title;
    @StringRes
    int texttitleRes;
    CharSequence message;
    @StringRes
    int messageRes;

    @DrawableRes
    int iconRes;

    /**
     * The buttons default to the platform's ok and cancel labels, so a setter call is needed only
     * to change a label. The other ints start at 0 and the references at null.
     */
    @StringRes
    int positiveTextRes = android.R.string.ok;
    @StringRes
    int negativeTextRes = android.R.string.cancel;

    DefaultDialogListener listener;

    /**
     * A dialog is not cancelable unless setCancelable(true) is called.
     */
    boolean cancelable;

    public DialogModelBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public DialogModelBuilder setTitleRes(@StringRes int titleRes) {
        this.texttitleRes = titleRes;
        return this;
    }

    public DialogModelBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public DialogModelBuilder setMessageRes(@StringRes int messageRes) {
        this.messageRes = messageRes;
        return this;
    }

    public DialogModelBuilder setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
        return this;
    }

    public DialogModelBuilder setPositiveTextRes(@StringRes int positiveTextRes) {
        this.positiveTextRes = positiveTextRes;
        return this;
    }

    public DialogModelBuilder setNegativeTextRes(@StringRes int negativeTextRes) {
        this.negativeTextRes = negativeTextRes;
        return this;
    }

    public DialogModelBuilder setListener(DefaultDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public DialogModelBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Each call creates a new model from the current values, so one builder can produce several
     * models.
     */
    public DialogModel build() {
        return new DialogModel(this);
    }
}
