/*
 * Reads, writes and deletes small UTF-8 text files in one folder under the app's files directory,
 * created when the cache is built. A process-wide instance can be set and fetched, but building a
 * cache does not register it.
 */
package me.lorlato.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** Small text files the SDK keeps between runs, in a folder of that name under the files directory. */
public class FileCache {
    private static FileCache instance;
    private final File dir;

    public FileCache(Context context, String name) {
        dir = new File(context.getFilesDir(), name);
        // The mkdirs result is ignored, so a second cache of the same name reuses the existing
        // folder.
        dir.mkdirs();
    }

    public static void setInstance(FileCache cache) {
        instance = cache;
    }

    public static FileCache getInstance() {
        return instance;
    }

    /** The file's text, or null when it is not cached. */
    public String read(String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            // The buffer is sized from the length at the time of the call; the loop stops at end
            // of stream or when the buffer is full, and only the off bytes actually read are
            // decoded.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            for (int n; off < data.length && (n = in.read(data, off, data.length - off)) > 0;) {
                off += n;
            }
            in.close();
            return new String(data, 0, off, "UTF-8");
        } catch (IOException e) {
            // To callers, a failed read looks the same as a file that is not cached.
            return null;
        }
    }

    public boolean write(String name, String text) {
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(text.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean delete(String name) {
        return new File(dir, name).delete();
    }
}
