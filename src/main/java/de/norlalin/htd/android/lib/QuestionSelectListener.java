/*
 * Receives the control question picked in the popup, stores its id for the request payload, shows
 * its label and moves focus to the answer field.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class QuestionSelectListener implements PopupSelectListener {
    final PinForgottenFragment owner;

    QuestionSelectListener(PinForgottenFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemSelected(String itemId, String itemLabel) {
        this.owner.selectedQuestion = itemId;
        this.owner.questionView.setText(itemLabel);
        this.owner.answerInput.requestFocus();
    }
}
