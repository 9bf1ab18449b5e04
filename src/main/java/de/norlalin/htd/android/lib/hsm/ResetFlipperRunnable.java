/*
 * Posted by HsmResultFragment at the start of each load to switch its view flipper back to the
 * first child on the UI thread.
 */
package de.norlalin.htd.android.lib.hsm;

class ResetFlipperRunnable implements Runnable {

    final HsmResultFragment owner;

    ResetFlipperRunnable(HsmResultFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.viewFlipper.setDisplayedChild(0);
    }
}
