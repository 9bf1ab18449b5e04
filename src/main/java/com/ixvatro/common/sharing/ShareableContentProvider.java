/*
 * Each target reports a label for the choice of targets and does the sharing itself when share()
 * is called.
 */
package com.ixvatro.common.sharing;

import android.content.Context;

/**
 * A target content can be shared with (mail, messenger...).
 */
public interface ShareableContentProvider {
	/**
	 * Name of the target, as shown in the choice of targets.
	 */
	String getLabel();

	/**
	 * Gives the target the Context it needs for sharing.
	 */
	void setContext(Context context);

	/**
	 * Hands the content to the target.
	 * 
	 * @return false if that failed
	 */
	boolean share();
}
