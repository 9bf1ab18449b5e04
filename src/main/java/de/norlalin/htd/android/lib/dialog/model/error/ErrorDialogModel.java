/*
 * Holds a Context and a plain-text title, message and details, plus a listener, for an error
 * dialog. Unlike the other models, it does not extend DialogModel. Only ErrorDialogModelBuilder
 * creates it.
 */
package de.norlalin.htd.android.lib.dialog.model.error;

import android.content.Context;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

public final class ErrorDialogModel {

    private final Context context;
    private final String title;
    private final String message;
    private final String details;

    private final DefaultDialogListener listener;

    /**
     * Copies each builder field once; any field that was not set stays null.
     */
    ErrorDialogModel(ErrorDialogModelBuilder builder) {
        this.context = builder.context;
        this.title = builder.title;
        this.message = builder.message;
        this.details = builder.details;
        this.listener = builder.listener;
    }

    public Context getContext() {
        return context;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }

    public DefaultDialogListener getListener() {
        return listener;
    }
}
