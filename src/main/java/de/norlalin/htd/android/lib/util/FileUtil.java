/*
 * Keeps named files in the app's private files directory and moves bytes in and out of them:
 * writing, reading as UTF-8 text, deleting one file or all with a prefix, copying picked content
 * into the cache directory and re-encoding images. Whole files and uri contents are read through
 * readAll, which holds everything in memory at once. Failures give false, null or "" (mostly with
 * a log entry) rather than exceptions, except openStream, which throws FileNotFoundException.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The library's files (logos, templates, documents) in the app's private files directory.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Only builds the path; the file need not exist.
     */
    public static File getHtdlibFile(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /** The file, or null when it is missing or empty. */
    public static File getNonEmptyHtdlibFile(Context context, String name) {
        File file = getHtdlibFile(context, name);
        // isFile is false for directories and missing paths, so those give null just as a file of
        // length 0 does.
        return file.isFile() && file.length() > 0 ? file : null;
    }

    /** The name after the last '/', e.g. "img/a.png" gives "a.png". */
    public static String stripPathPrefix(String name) {
        if (name == null)
            return null;
        // Without a '/', lastIndexOf gives -1 and substring(0) returns the whole name.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static FileInputStream openStream(Context context, String name) throws FileNotFoundException {
        return context.openFileInput(name);
    }

    /** Writes the bytes to the named private file, replacing it; false on failure. */
    public static boolean writeBytes(Context context, String name, byte[] data) {
        // MODE_PRIVATE truncates an existing file, so a shorter write leaves none of the old bytes
        // behind.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            AppLog.error("FileUtil", "writeBytes " + name + ": " + e.getMessage());
            return false;
        }
    }

    /** The named private file as UTF-8 text; "" when it can't be read. */
    public static String readFile(Context context, String name) {
        try (InputStream in = context.openFileInput(name)) {
            // Bytes that are not valid UTF-8 are replaced during decoding rather than failing the
            // read.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing file lands here too, so callers cannot tell it from an unreadable one.
            return "";
        }
    }

    public static boolean deleteFile(Context context, String name) {
        return context.deleteFile(name);
    }

    public static void deleteFilesWithPrefix(Context context, String prefix) {
        // fileList names only the files in the private files directory, the same directory
        // getHtdlibFile points into.
        String[] names = context.fileList();
        if (names == null)
            return;
        for (String name : names) {
            if (name.startsWith(prefix))
                context.deleteFile(name);
        }
    }

    /** Copies the content behind the uri into the cache directory; null on failure. */
    public static File copyUriToCache(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        if (StringUtils.isEmpty(name))
            name = "upload";
        // The last segment can still hold '/', so stripPathPrefix keeps the copy directly in the
        // cache directory; a later copy with the same name overwrites the earlier one.
        File target = new File(context.getCacheDir(), stripPathPrefix(name));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null)
                return null;
            out.write(readAll(in));
            return target;
        } catch (IOException | SecurityException e) {
            AppLog.error("FileUtil", "copyUriToCache: " + e.getMessage());
            return null;
        }
    }

    /** Re-encodes the image file in place as JPEG of quality 70. */
    public static void compressImage(File file) {
        // Decoding must come first: opening the FileOutputStream below empties the file, so the
        // bitmap has to be in memory already; a file that is no image gives null and stays
        // untouched.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            return;
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (IOException e) {
            AppLog.error("FileUtil", "compressImage: " + e.getMessage());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop; each pass appends up to
        // 8192 bytes.
        while ((n = in.read(chunk)) > 0)
            buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
