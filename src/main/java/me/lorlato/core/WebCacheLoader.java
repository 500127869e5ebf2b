package me.lorlato.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import me.lorlato.net.DownloadCache;

import android.util.Log;

/** Fetches a page the SDK will show later into the download cache. */
public class WebCacheLoader {
    private static WebCacheLoader instance;

    /**
     * Synchronized so that two threads asking at once get the same loader.
     */
    public static synchronized WebCacheLoader getInstance() {
        if (instance == null) {
            instance = new WebCacheLoader();
        }
        return instance;
    }

    /**
     * Loads url in the background into the cache under name (the url's hash when null), then runs
     * done, if given. An empty url loads nothing.
     */
    public void load(final String url, final String name, final Runnable done) {
        if (url == null || url.length() == 0) {
            return;
        }
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    String body = ApiClient.read(conn.getInputStream());
                    // The default name is the url's String hash in hex, e.g. hash 255 gives "ff".
                    // Urls with equal hashes share a file. DownloadCache.setInstance must have run
                    // first.
                    File file = DownloadCache.getInstance().file(name != null ? name : Integer.toHexString(url.hashCode()));
                    FileOutputStream out = new FileOutputStream(file);
                    // The body is decoded and written back as UTF-8, so text pages fit. done runs
                    // on this background thread.
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    if (done != null) {
                        done.run();
                    }
                } catch (IOException e) {
                    // On failure done never runs, and only a warning is logged.
                    Log.w("Kiip", "web cache not loaded: " + url, e);
                }
            }
        }.start();
    }
}
