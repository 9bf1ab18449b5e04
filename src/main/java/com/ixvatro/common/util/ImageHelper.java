package com.ixvatro.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvatro.efa.basic.Line;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Bitmaps by drawable name (kept once loaded), from a URL and from files.
 */
public class ImageHelper {

	private static final String LOG_TAG = "ImageHelper";

	/** Package whose drawables are looked up by name; the context's package when null. */
	public static String PACKAGE = null;

	private static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	/** The drawable of that name, or null when the app has none. */
	public static synchronized Bitmap getBitmap(Context context, String name) {
		if (name == null)
			return null;
		Bitmap b = images.get(name);
		if (b != null)
			return b;
		String pkg = PACKAGE != null ? PACKAGE : context.getPackageName();
		int id = context.getResources().getIdentifier(name, "drawable", pkg);
		if (id == 0)
			return null;
		b = BitmapFactory.decodeResource(context.getResources(), id);
		if (b != null)
			images.put(name, b);
		return b;
	}

	/** Forgets the bitmap loaded under that name. */
	public static synchronized void clearImage(String name) {
		images.remove(name);
	}

	/** The icon of a means of transport: drawable "mot&lt;n&gt;". */
	public static Bitmap getMotIcon(Context context, int mot) {
		return getBitmap(context, "mot" + mot);
	}

	/** A line's icon: that of its means of transport. */
	public static Bitmap getLineIcon(Context context, Line line) {
		return getMotIcon(context, line.getMotType());
	}

	/** Downloads a bitmap; null if it can't be had. */
	public static Bitmap loadBitmap(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream in = conn.getInputStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			MDVLogger.w(LOG_TAG, "loadBitmap " + url, e);
			return null;
		}
	}

	/** A bitmap from a file; null if there is none. */
	public static Bitmap loadBitmap(File file) {
		if (file == null || !file.exists())
			return null;
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}

	/** Saves a bitmap as PNG; false if there is none or it can't be written. */
	public static boolean saveBitmap(File file, Bitmap bitmap) {
		if (bitmap == null)
			return false;
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			MDVLogger.w(LOG_TAG, "saveBitmap " + file, e);
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
