/*
 * Maps names to files in one folder, created on construction; a process-wide instance is set and
 * read through static methods.
 */
package me.lorlato.net;

import java.io.File;

/** The folder where downloaded pages and images are kept. */
public class DownloadCache {
    private static DownloadCache instance;
    private final File dir;

    public DownloadCache(String dir) {
        this.dir = new File(dir);
        this.dir.mkdirs();
    }

    public static void setInstance(DownloadCache cache) {
        instance = cache;
    }

    public static DownloadCache getInstance() {
        return instance;
    }

    /**
     * Only builds the path; it does not create the file or check the name.
     */
    public File file(String name) {
        return new File(dir, name);
    }
}
