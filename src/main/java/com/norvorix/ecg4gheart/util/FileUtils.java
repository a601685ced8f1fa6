/*
 * File helpers. getPath turns a Uri into a readable local path, copying the content into the cache
 * when the provider gives no usable file path. initCropImage picks a fresh output file for a
 * cropped picture. formatFileSize turns a byte count into a short label with binary units.
 */
package com.norvorix.ecg4gheart.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    /**
     * Local path of a file or content Uri. A content Uri without a file path is copied into the
     * cache directory and the copy's path returned. Null if the Uri cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri without a scheme is taken as a plain path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // The DATA column is used only when it names a file this process can read;
                // otherwise the content is copied.
                if (dataIndex >= 0 && cursor.getString(dataIndex) != null
                        && new File(cursor.getString(dataIndex)).canRead()) {
                    return cursor.getString(dataIndex);
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0 && cursor.getString(nameIndex) != null) {
                    // getName keeps only the last segment, so a display name such as "a/b.ecg"
                    // becomes "b.ecg" inside uri_files.
                    name = new File(cursor.getString(nameIndex)).getName();
                }
            }
        } catch (RuntimeException e) {
            // A failed query is logged, and the method goes on to copy the content under a name
            // taken from the Uri.
            e.printStackTrace();
        }
        // "." and ".." cannot serve as file names, so they are replaced as well; a Uri with no
        // last segment gets the copy named "file".
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            name = uri.getLastPathSegment() == null ? "file" : new File(uri.getLastPathSegment()).getName();
        }
        File dir = new File(context.getCacheDir(), "uri_files");
        dir.mkdirs();
        // A copy with the same name from an earlier call is overwritten.
        File out = new File(dir, name);
        try (InputStream in = resolver.openInputStream(uri); OutputStream os = new FileOutputStream(out)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * New, not yet existing file for a cropped image, in the app's picture directory.
     */
    public static File initCropImage(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(context.getFilesDir(), "pictures");
        }
        dir = new File(dir, "crop");
        dir.mkdirs();
        // The millisecond timestamp keeps names from calls made at different times apart; the file
        // itself is not created here.
        return new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * Size in B, KB, MB or GB with two decimals, e.g. 1536 gives "1.50KB".
     */
    public static String formatFileSize(long size) {
        // The bounds are strict, so 1024 gives "1.00KB" and 1048576 gives "1.00MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }
}
