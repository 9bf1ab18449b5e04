/*
 * Restores a FingerprintInputView's idle look (hint colour, hint text and default icon);
 * FingerprintInputView posts it 1600 ms after an error and cancels it on success.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import de.norlalin.htd.android.lib.R;

class FingerprintHintResetTask implements Runnable
{
	final FingerprintInputView view;

	FingerprintHintResetTask(FingerprintInputView view)
	{
		this.view = view;
	}

	@Override
	public void run()
	{
		view.statusView.setTextColor(
				view.statusView.getResources().getColor(R.color.fingerprint_hint_color, null));
		view.statusView.setText(view.statusView.getResources().getString(R.string.fingerprint_hint));
		view.iconView.setImageResource(R.drawable.ic_fp_40px);
	}
}
