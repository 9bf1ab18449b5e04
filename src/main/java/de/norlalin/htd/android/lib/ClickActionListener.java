/*
 * Click listener that asks ChangePersonalDataFragment to update its medium validity, whichever
 * view was clicked.
 */
package de.norlalin.htd.android.lib;

import android.view.View;

class ClickActionListener implements View.OnClickListener {final ChangePersonalDataFragment fragment;ClickActionListener(ChangePersonalDataFragment fragment) {
    this.fragment = fragment;
}@Override
public void onClick(View view) {
    fragment.updateMediumValidity();
}
}
