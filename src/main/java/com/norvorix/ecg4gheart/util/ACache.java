/*
 * Key/value store with one file per key in an "ACache" folder of the app cache directory. Text is
 * stored as UTF-8 bytes and objects through Java serialization; both go through write and read,
 * and putting a null value deletes the key. The getters return null for a missing key or
 * unreadable data, so reading a text entry as an object gives null.
 */
package com.norvorix.ecg4gheart.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Small disk key/value cache in the app's cache directory: one file per key, holding either
 * UTF-8 text (put(String, String)) or a serialized object (put(String, Serializable)).
 */
public class ACache {

    /**
     * Shared instance, replaced when the requested cache directory differs from the one it was
     * built for.
     */
    private static ACache instance;

    private final File cacheDir;

    private ACache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static synchronized ACache get(Context context) {
        // Prefers the application context, so the cache directory is resolved from the application
        // rather than from a single screen.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = new File(app.getCacheDir(), "ACache");
        if (instance == null || !instance.cacheDir.equals(dir)) {
            dir.mkdirs();
            instance = new ACache(dir);
        }
        return instance;
    }

    public void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A serialization failure, such as a field that is not serializable, returns before write,
        // so the previously stored value stays.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        write(key, bytes.toByteArray());
    }

    /**
     * Text stored under key, or null if there is none.
     */
    public String getString(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public String getAsString(String key) {
        return getString(key);
    }

    /**
     * Object stored under key, or null if there is none or it cannot be read back.
     */
    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Corrupt data or a stored class that cannot be found gives null instead of an
            // exception.
            return null;
        }
    }

    public synchronized boolean remove(String key) {
        return file(key).delete();
    }

    private File file(String key) {
        // Files are named by the key's hashCode in decimal, e.g. the key "abc" is stored in a file
        // named "96354".
        return new File(cacheDir, String.valueOf(key.hashCode()));
    }

    private synchronized void write(String key, byte[] data) {
        // Recreates the folder in case the system cleared the cache directory after get created
        // it.
        cacheDir.mkdirs();
        // FileOutputStream truncates the file, so each write replaces the whole old value.
        try (OutputStream out = new FileOutputStream(file(key))) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private synchronized byte[] read(String key) {
        File file = file(key);
        // A missing file means no value; an I/O error while reading also gives null.
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
