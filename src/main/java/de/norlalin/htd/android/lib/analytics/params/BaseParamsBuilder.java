/*
 * Base of the parameter builders; every instance collects its params into its own
 * UniqueOrderedSet.
 */
package de.norlalin.htd.android.lib.analytics.params;

import de.norlalin.htd.android.lib.structure.UniqueOrderedSet;

import java.util.Set;

public abstract class BaseParamsBuilder {

    protected Set values = new UniqueOrderedSet();

}
