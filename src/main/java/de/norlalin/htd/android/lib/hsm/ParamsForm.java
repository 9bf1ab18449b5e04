/*
 * Form with a fixed tag and no state; reset returns the same instance.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.BaseFragment;

/**
 * Form 21 of the route search state; no screen opens it.
 */
class ParamsForm extends BaseFragment {

    @Override
    protected String getTAG() {
        return "Params";
    }

    @Override
    public BaseFragment reset() {
        return this;
    }
}
