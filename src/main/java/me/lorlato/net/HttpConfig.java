package me.lorlato.net;

/** The user agent every request of the SDK carries. */
public class HttpConfig {
    /**
     * Until setUserAgent runs, every request carries an empty User-Agent header.
     */
    private static String userAgent = "";

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static String getUserAgent() {
        return userAgent;
    }
}
