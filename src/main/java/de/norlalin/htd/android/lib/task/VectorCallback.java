/*
 * Receives a raw Vector; ResolvePointTask passes its list of Place2 points here.
 */
package de.norlalin.htd.android.lib.task;

import java.util.Vector;

public interface VectorCallback {

   void onLoaded(final Vector result);
}
