/*
 * Base for a wizard step bound to one parameter id, whose subclasses fill their choices in
 * initialize. Resetting clears that parameter's chosen flag and text in the shared selection and
 * returns the same instance.
 */
package de.norlalin.htd.android.lib.pauswahl.base;

import android.content.Context;

import de.norlalin.htd.android.lib.BaseFragment;
import de.norlalin.htd.android.lib.FragmentFactory;

/**
 * A wizard step for one parameter of the ticket selection whose choices the subclass builds
 * (initialize) and lists itself.
 */
public abstract class BitmaskListFragment extends BaseFragment {

    /**
     * Index into the selection's per-parameter arrays, fixed when the step is constructed.
     */
    private final int paramId;

    protected BitmaskListFragment(int paramId) {
        this.paramId = paramId;
    }

    public int getParamId() {
        return paramId;
    }

    /** Builds the choices; the context may be null. */
    public abstract void initialize(Context context);

    /** Clears this step's parameter, so the step asks again. */
    @Override
    public BaseFragment reset() {
        FragmentFactory.getSelection().setFlags[paramId] = false;
        FragmentFactory.getSelection().valueTexts[paramId] = "";
        return this;
    }
}
