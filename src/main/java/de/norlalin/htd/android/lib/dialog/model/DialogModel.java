/*
 * Holds the read-only settings of a dialog: title and message, each as text or as a string
 * resource, plus an icon, two button label resources, a listener and a cancel flag. The
 * constructor copies every value from a DialogModelBuilder, and the date picker, info and
 * entitlement models pass their own builders up to it.
 */
package de.norlalin.htd.android.lib.dialog.model;

import android.support.annotation.StringRes;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

public class DialogModel {

    /**
     * Both the text and the resource form are kept, and neither takes priority here; a resource id
     * that was never set is 0.
     */
    private final CharSequence title;
    @StringRes
    private final int texttitleRes;

    private final CharSequence message;
    @StringRes
    private final int messageRes;

    private final int iconRes;

    @StringRes
    private final int positiveTextRes;
    @StringRes
    private final int negativeTextRes;

    private final DefaultDialogListener listener;

    private final boolean cancelable;

    /**
     * Later setter calls on the builder do not change this model, but the listener object is
     * shared rather than cloned.
     */
    public DialogModel(DialogModelBuilder builder) {
        this.title = builder.title;
        this.texttitleRes = builder.texttitleRes;
        this.message = builder.message;
        this.messageRes = builder.messageRes;
        this.iconRes = builder.iconRes;
        this.positiveTextRes = builder.positiveTextRes;
        this.negativeTextRes = builder.negativeTextRes;
        this.listener = builder.listener;
        this.cancelable = builder.cancelable;
    }

    public CharSequence getTitle() {
        return title;
    }

    public int getTitleRes() {
        return texttitleRes;
    }

    public CharSequence getMessage() {
        return message;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    @StringRes
    public int getPositiveTextRes() {
        return positiveTextRes;
    }

    @StringRes
    public int getNegativeTextRes() {
        return negativeTextRes;
    }

    public DefaultDialogListener getListener() {
        return listener;
    }

    public boolean isCancelable() {
        return cancelable;
    }

}
