package me.lorlato.storage;

import java.io.File;

/** The folder under which the SDK stores its files. */
public class StorageConfig {
    /**
     * Static, so one root serves the whole process, and each call replaces it.
     */
    private static File rootDir;

    public static void setRootDir(File dir) {
        rootDir = dir;
    }
}
