/*
 * Posted on the fragment's main-thread handler, so a delayed autocomplete ends in the fragment's
 * startSearch.
 */
package de.norlalin.htd.android.lib.ausk;

class DelayedSearchRunnable implements Runnable {
    final ZweifeldEingabeFragment owner;

    DelayedSearchRunnable(ZweifeldEingabeFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.startSearch();
    }

}
