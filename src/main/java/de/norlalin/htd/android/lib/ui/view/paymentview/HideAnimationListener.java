/*
 * Finishes a slide-out animation by hiding the payment view.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.view.View;
import android.view.animation.Animation;

class HideAnimationListener implements Animation.AnimationListener {

    final PaymentView paymentView;

    HideAnimationListener(PaymentView view) {
        paymentView = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // not needed
    }

    /**
     * The slide-out uses fill-after, so the view would stay at its end frame. Setting GONE removes
     * it from layout, and clearing the animation drops the kept transform.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        paymentView.setVisibility(View.GONE);
        paymentView.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // not needed
    }
}
