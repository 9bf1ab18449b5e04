/*
 * Built on CoordRequest with the object as the center and a radius of 0, with the detail
 * parameters added in the constructor before the request starts. Once the reply is in,
 * getResultOdv searches the inherited match list.
 */
package com.ixvatro.efa.http.coord;

import android.content.Context;

import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.efa.basic.Odv;

import java.util.HashMap;

/**
 * The details of one object of the coordinate request (e.g. a sharing station with its vehicles):
 * a coordinate request at the object's place (radius 0) with coordInfoDetails=1 and
 * coordInfoDetailsID=&lt;its id&gt;; the result is the object found with the same id, else the first
 * one found.
 */
public class CoordInfoDetailRequest extends CoordRequest {
	private final Odv odv;

	public CoordInfoDetailRequest(Context context, Odv odv, IHttpListener listener) {
		super(odv, 0, listener, context);
		this.odv = odv;
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("coordInfoDetails", "1");
		// Without an id the detail-id parameter is left out, and getResultOdv can only return the
		// first match.
		if (odv.getID() != null)
			parameters.put("coordInfoDetailsID", odv.getID());
		setAdditionalParameters(parameters);
	}

	/** The object found, null when the reply held none. */
	public Odv getResultOdv() {
		// An id match wins over position: with matches [A, B] and B's id equal to the object's, B
		// is returned.
		for (Odv match : getFoundMatches())
			if (odv.getID() != null && odv.getID().equals(match.getID()))
				return match;
		return getFoundMatches().isEmpty() ? null : getFoundMatches().get(0);
	}
}
