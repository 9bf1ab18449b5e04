/*
 * Main-thread runnable posted by LogoLoadTask after a logo was decoded. It makes the loader's
 * image view visible and sets the drawable on it.
 */
package de.norlalin.htd.android.lib.util;

import android.graphics.drawable.Drawable;
import android.view.View;

class ShowLogoTask implements Runnable {
    final LogoLoadTask task;
    final Drawable drawable;

    ShowLogoTask(final LogoLoadTask task, final Drawable drawable) {
        this.task = task;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        // The view is made visible first because HideLogoTask may have hidden it after an earlier
        // failed load.
        task.loader.imageView.setVisibility(View.VISIBLE);
        task.loader.imageView.setImageDrawable(drawable);
    }
}
