/*
 * Declares a single no-argument method, execute2, as a callback hook.
 */
package de.norlalin.htd.android.lib.util;

public interface Callback {
	public void execute2();
}
