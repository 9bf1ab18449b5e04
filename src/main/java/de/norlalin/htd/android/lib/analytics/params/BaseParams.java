/*
 * Base of the built parameter sets, which keep the builder's set exactly as given.
 */
package de.norlalin.htd.android.lib.analytics.params;

import java.util.Set;

public abstract class BaseParams {

    protected Set values;

    BaseParams(Set values) {
        this.values = values;
    }

    public Set getValues() {
        return values;
    }
}
