/*
 * A copy of a point made through Odv's copy constructor, plus a label the user can set.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;

/** A point the user saved as favourite: a copy of the point with a label. */
public class FavoriteOdv extends Odv {
	private String label;

	public FavoriteOdv(Odv odv) {
		super(odv);
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
