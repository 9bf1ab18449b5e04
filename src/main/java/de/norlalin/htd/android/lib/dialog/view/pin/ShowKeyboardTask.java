/*
 * When run, opens the soft keyboard for a PinDialogView's PIN field using that view's input method
 * manager.
 */
package de.norlalin.htd.android.lib.dialog.view.pin;

class ShowKeyboardTask implements Runnable {

	final PinDialogView dialogView;

	ShowKeyboardTask(PinDialogView dialogView) {
		this.dialogView = dialogView;
	}

	@Override
	public void run() {
		dialogView.inputMethodManager.showSoftInput(dialogView.pinInput, 0);
	}
}
