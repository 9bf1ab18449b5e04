/*
 * Forwards the chosen popup label to the owning MessageListFragment's handlePopupChoice; the id
 * argument is ignored.
 */
package de.norlalin.htd.android.lib;

import de.norlalin.htd.android.lib.ui.view.listpopup.PopupSelectListener;

class PopupSelectionListener implements PopupSelectListener {
   final MessageListFragment owner;

   PopupSelectionListener(MessageListFragment owner) {
      this.owner = owner;
   }

   @Override
   public void onItemSelected(String id, String label) {
      this.owner.handlePopupChoice(label);
   }
}
