/*
 * Completes a slide-in: makes the payment view visible when the animation starts and clears the
 * animation from it when it ends.
 */
package de.norlalin.htd.android.lib.ui.view.paymentview;

import android.view.View;
import android.view.animation.Animation;

class ShowAnimationListener implements Animation.AnimationListener {

    final PaymentView paymentView;

    ShowAnimationListener(PaymentView paymentView) {
        this.paymentView = paymentView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        paymentView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clearing detaches the finished animation. slideIn does not set fill-after, so the view
        // returns to its normal drawing.
        paymentView.clearAnimation();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // not needed
    }
}
