/*
 * Focus listener that calls updateMediumValidity on the fragment only when the view gains focus,
 * not when it loses it.
 */
package de.norlalin.htd.android.lib;

import android.view.View;

class FocusChangeHandler implements View.OnFocusChangeListener {final ChangePersonalDataFragment fragment;FocusChangeHandler(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
}@Override
public void onFocusChange(View view, boolean b) {
    if (b) {
        fragment.updateMediumValidity();
    }
}

}
