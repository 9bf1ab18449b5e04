/*
 * Handles the positive button of the message info dialog: the owner's selected message is enabled,
 * the selection cleared and the list reloaded.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.dialog.listener.DefaultDialogListener;

class ConfirmDeleteListener extends DefaultDialogListener {
   final MessageListFragment owner;

   ConfirmDeleteListener(MessageListFragment owner) {
      this.owner = owner;
   }

   @Override
   public void onPositiveClick() {
      this.owner.selectedMessage.setEnabled(true);
      this.owner.selectedMessage = null;
      this.owner.refreshList();
   }
}
