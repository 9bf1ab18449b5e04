/*
 * Closes the fragment's payment view on a touch outside it: on a finger-down while the view is
 * visible it slides the view out and refreshes the back-button handler when one is registered.
 */
package de.norlalin.htd.android.lib.pauswahl;

import android.view.MotionEvent;
import android.view.View;

import de.norlalin.htd.android.lib.system.SystemListener;

class TouchOutsideListener implements View.OnTouchListener {
    final ProductReadyFragment2 fragment;

    TouchOutsideListener(ProductReadyFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (fragment.paymentView.getVisibility() == View.VISIBLE) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                fragment.paymentView.slideOut();
                SystemListener openDialogListener = fragment.getBackButtonHandler();
                if (openDialogListener != null) {
                    openDialogListener.refresh();
                }
            }
        }
        // Returning false leaves the touch unconsumed, so the touched view still handles it as
        // usual.
        return false;
    }
}
