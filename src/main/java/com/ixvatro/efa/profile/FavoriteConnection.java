/*
 * Adds a label to a connection the user saved as a favourite.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.util.List;

/** A connection the user saved as favourite, with its label. */
public class FavoriteConnection extends Connection {
	private final String label;

	public FavoriteConnection(Odv origin, Odv destination, List<ViaPoint> vias, String label) {
		super(origin, destination);
		// A null vias list leaves the connection without vias.
		if (vias != null)
			getVias().addAll(vias);
		this.label = label;
	}

	public boolean equalsForEFA(FavoriteConnection other) {
		// The label is not compared; only the route fields count.
		return super.equalsForEFA(other);
	}
}
