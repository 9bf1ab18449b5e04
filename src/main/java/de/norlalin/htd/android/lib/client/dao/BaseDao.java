/*
 * Abstract holder of shared fields, all starting at 0 or an empty string; each subclass decides
 * isFlag16.
 */
package de.norlalin.htd.android.lib.client.dao;

import java.io.Serializable;

/**
 * Base for the per-PV configuration entries of the route and departure searches: the PV, the
 * flag mask and the labels of the two input fields and the three radio buttons.
 */
public abstract class BaseDao implements Serializable {

    /**
     * The PV the entry belongs to; 0 until a subclass sets it.
     */
    protected int pv = 0;

    /** Flags as bit mask. */
    protected int type = 0;

    protected String ef1 = "";

    protected String ef2 = "";

    protected String rbHst = "";

    protected String rbAdr = "";

    protected String rbPoi = "";

    public abstract boolean isFlag16();
}
