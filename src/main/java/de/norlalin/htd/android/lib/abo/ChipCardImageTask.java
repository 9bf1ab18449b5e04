/*
 * Downloads an image off the UI thread and sets it on the UI thread. doInBackground opens a URL
 * connection and decodes the stream, returning null on any failure. onPostExecute turns that null
 * into the fallback bitmap, so the view always gets some picture.
 */
package de.norlalin.htd.android.lib.abo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import de.norlalin.htd.android.lib.util.AppLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the chip card picture from the configured URL into the image view; when it cannot be
 * loaded the bundled picture is shown.
 */
class ChipCardImageTask extends AsyncTask<Void, Void, Bitmap> {
    private final String url;
    private final ImageView imageView;
    private final Bitmap fallback;

    ChipCardImageTask(String url, ImageView imageView, Bitmap fallback) {
        this.url = url;
        this.imageView = imageView;
        this.fallback = fallback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows 30 s to connect and 45 s to read; a stall beyond either ends in the catch and
            // the fallback.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(45000);
            InputStream in = connection.getInputStream();
            try {
                // decodeStream also returns null for data that is not an image, which shows the
                // fallback as well.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            AppLog.error("ChipCardImageTask", e.toString());
            return null;
        } finally {
            // Releases the connection on the success and failure paths alike; the inner finally
            // has already closed the stream.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap != null ? bitmap : fallback);
    }
}
