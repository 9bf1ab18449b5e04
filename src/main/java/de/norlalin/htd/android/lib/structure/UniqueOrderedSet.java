/*
 * LinkedHashSet whose add moves an element already present to the end, so iteration follows the
 * most recent additions.
 */
package de.norlalin.htd.android.lib.structure;

import java.util.LinkedHashSet;

public final class UniqueOrderedSet extends LinkedHashSet {


public	UniqueOrderedSet()	{
	super();
}

@Override
public boolean add(final Object object) {
	if (this.contains(object)) {
		this.remove(object);
	}

	return super.add(object);
}

}
