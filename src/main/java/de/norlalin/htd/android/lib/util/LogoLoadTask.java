/*
 * Background runnable that loads the logo through its loader. It then posts either a show task or
 * a hide task to the loader's main-thread handler, so the image view is only touched on the UI
 * thread.
 */
package de.norlalin.htd.android.lib.util;

import android.graphics.drawable.Drawable;

class LogoLoadTask implements Runnable {
    final LogoLoader loader;

    LogoLoadTask(LogoLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        //no image view, no need to load the logo
        if (loader.imageView != null) {
            // loadLogo returns null when there is no active id, the file cannot be opened, or the
            // bitmap cannot be decoded. Any of these leads to the view being hidden.
            final Drawable drawable = loader.loadLogo();
            if (drawable != null) {
                loader.mainHandler.post(new ShowLogoTask(this, drawable));
            } else {
                loader.mainHandler.post(new HideLogoTask(this));
            }
        }
    }


}
