/*
 * Collects an error dialog's Context, texts and listener through chained setters and snapshots
 * them into an ErrorDialogModel on build(). No field has a default, so anything left unset reaches
 * the model as null.
 */
package de.norlalin.htd.android.lib.dialog.model.error;

import android.content.Context;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

public final class ErrorDialogModelBuilder {

    Context context;
    String title;
    String message;
    String details;
    DefaultDialogListener listener;

    public ErrorDialogModelBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public ErrorDialogModelBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ErrorDialogModelBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ErrorDialogModelBuilder setDetails(String details) {
        this.details = details;
        return this;
    }

    public ErrorDialogModelBuilder setListener(DefaultDialogListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Each call returns a new model, so later setter calls do not alter models already built.
     */
    public ErrorDialogModel build() {
        return new ErrorDialogModel(this);
    }

}
