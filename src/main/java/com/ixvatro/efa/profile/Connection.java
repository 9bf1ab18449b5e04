/*
 * Holds a searched connection as origin and destination points wrapped in ViaPoint, plus an
 * ordered, mutable list of vias. It is Serializable so it can be stored in profile lists, and
 * equalsForEFA decides when two connections count as the same search.
 */
package com.ixvatro.efa.profile;

import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.ViaPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A searched connection of the profile: origin, destination and the via points between. */
public class Connection implements Serializable {
	private ViaPoint origin;
	private ViaPoint destination;
	private List<ViaPoint> vias = new ArrayList<ViaPoint>();

	protected Connection() {
	}

	public Connection(Odv origin, Odv destination) {
		this(new ViaPoint(origin), new ViaPoint(destination));
	}

	public Connection(ViaPoint origin, ViaPoint destination) {
		this.origin = origin;
		this.destination = destination;
	}

	/** Same origin, destination and vias for the journey planner. */
	public boolean equalsForEFA(Connection other) {
		// A null other, a different origin or destination, or a different number of vias means not
		// equal.
		if (other == null || !getOrigin().equalsForEFA(other.getOrigin())
				|| !getDestination().equalsForEFA(other.getDestination()) || vias.size() != other.vias.size())
			return false;
		// Vias are compared pairwise in order, so the same vias in another order are not equal.
		for (int i = 0; i < vias.size(); i++)
			if (!vias.get(i).getPoint().equalsForEFA(other.vias.get(i).getPoint()))
				return false;
		return true;
	}

	public Odv getOrigin() {
		return origin.getPoint();
	}

	public Odv getDestination() {
		return destination.getPoint();
	}

	/**
	 * Returns the live list, so callers' changes alter this connection.
	 */
	public List<ViaPoint> getVias() {
		return vias;
	}
}
