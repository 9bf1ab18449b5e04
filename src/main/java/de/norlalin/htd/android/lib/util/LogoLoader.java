/*
 * Loads a logo image for the currently active configuration id from a file and shows it in an
 * ImageView. loadLogoAsync starts a new thread running LogoLoadTask, which calls loadLogo off the
 * UI thread. That task then posts ShowLogoTask or HideLogoTask through mainHandler, and both use
 * the imageView field held here.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;

@SuppressWarnings("Convert2Diamond")
public final class LogoLoader {

    /**
     * The handler is bound to the main looper so that tasks posted from the worker thread run on
     * the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    ImageView imageView;
    private Context context;

    public LogoLoader(final Context context, final ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
    }

    public void loadLogoAsync() {
        // Each call starts a separate thread, and there is no cancellation.
        new Thread(new LogoLoadTask(this)).start();
    }

    @SuppressWarnings("ConstantConditions")
    final Drawable loadLogo() {
        // The id comes from the ACTIVE_KVP preference. A missing value reads as -1, which skips
        // loading and yields null.
        final int activeId = getActiveKvpId();
        final BitmapDrawable bitmapDrawable;
        if (activeId >= 0) {
            // The file name is "logo_" followed by the id formatted through
            // GlobalSettings.zeroPadInt with width 5, then ".png".
            final String fileName = "logo_" + GlobalSettings.zeroPadInt(activeId, 5) + ".png";
            FileInputStream fis = null;
            try {
                fis = FileUtil.openStream(context, fileName);
                // decodeStream returns null for data it cannot decode. The code then falls through
                // to the final return null.
                final Bitmap bitmap = BitmapFactory.decodeStream(fis);
                if (bitmap != null) {

                    // DENSITY_NONE stops the drawable from being scaled for screen density, so the
                    // logo is drawn at its pixel size.
                    bitmap.setDensity(Bitmap.DENSITY_NONE);
                    bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
                    return bitmapDrawable;
                }

            } catch (final IOException ex) {
                AppLog.error("LogoUpdater", "Datei nicht gefunden: " + fileName);
            } finally {
                // The stream is closed on every path, including the early return of the drawable.
                // A failure while closing is only logged.
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (final IOException ex) {
                    AppLog.error("LogoUpdater", ex.getMessage());
                }
            }
        }
        return null;
    }

    private int getActiveKvpId() {
        return GlobalSettings.getPrefs().getInt("ACTIVE_KVP", -1);
    }
}
