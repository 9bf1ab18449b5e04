/*
 * Main-thread runnable that hides the loader's image view when no logo was obtained, while keeping
 * the view's layout space.
 */
package de.norlalin.htd.android.lib.util;

import android.view.View;

class HideLogoTask implements Runnable {
    final LogoLoadTask task;

    HideLogoTask(final LogoLoadTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.loader.imageView.setVisibility(View.INVISIBLE);

    }
}
