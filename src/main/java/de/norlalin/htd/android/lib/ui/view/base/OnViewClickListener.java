/*
 * The click callback that ButtonWithProgress uses for its throttled clicks.
 */
package de.norlalin.htd.android.lib.ui.view.base;

import android.view.View;

public interface OnViewClickListener {

    void onClick(View view);
}
