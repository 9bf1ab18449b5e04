/*
 * Callbacks for setting a BaseFragment item, refreshing, and handling a back press.
 */
package de.norlalin.htd.android.lib.system;

import de.norlalin.htd.android.lib.BaseFragment;

public interface  SystemListener {

	public void	setItem(final BaseFragment item);
	public void	refresh();
	public void	onBackPressed();
}
