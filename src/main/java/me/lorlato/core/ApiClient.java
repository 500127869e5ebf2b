/*
 * Sends form-encoded POSTs to paths under BASE_URL, starting one new thread per request, and hands
 * each parsed JSON reply or KiipException to a ResponseHandler on the main looper. Every request
 * gets its own parameters first, then app_key, the session token when one is set, and orientation.
 * Each is authorised with HTTP Basic credentials built from the app key and secret. The public
 * methods only fill a parameter map and call request. sendEvent and setUserInfo pass no handler,
 * so their replies and errors are dropped.
 */
package me.lorlato.core;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import me.lorlato.api.KiipException;
import me.lorlato.net.HttpConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's requests to the rewards server: form posts carrying the app key, the session
 * token and the interface orientation, authorised with the app key and secret. Each JSON reply
 * goes to its handler on the main thread.
 */
public class ApiClient {
    /** Where the rewards server answers; a run or test points it at a server on this machine. */
    public static String BASE_URL = "https://api.lorlato.me/1";

    /** One callback type for every request. */
    public abstract static class ResponseHandler {
        public abstract void onSessionResponse(JSONObject response);

        public abstract void onSessionError(KiipException exception);
    }

    /**
     * Volatile because request reads it on the caller's thread while another thread may set it;
     * null means requests carry no session_token.
     */
    public volatile String sessionToken;
    public String interfaceOrientation = "portrait";

    private final String appKey;
    private final String authorization;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ApiClient(Context context, String appKey, String appSecret) {
        this.appKey = appKey;
        // For key k and secret s the header is "Basic " plus Base64 of "k:s"; NO_WRAP keeps the
        // encoded value on one header line.
        authorization = "Basic " + Base64.encodeToString((appKey + ":" + appSecret).getBytes(), Base64.NO_WRAP);
    }

    public void startSession(ResponseHandler handler) {
        request("session/start", new LinkedHashMap<String, String>(), handler);
    }

    public void endSession(ResponseHandler handler) {
        request("session/end", new LinkedHashMap<String, String>(), handler);
    }

    public void fetchNotification(ResponseHandler handler) {
        request("notification", new LinkedHashMap<String, String>(), handler);
    }

    public void sendEvent(String name, Presentation presentation) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("name", name);
        params.put("resource_id", presentation.resource.id);
        request("event", params, null);
    }

    public void setUserLocation(Location location, ResponseHandler handler) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("latitude", Double.toString(location.getLatitude()));
        params.put("longitude", Double.toString(location.getLongitude()));
        request("user/location", params, handler);
    }

    public void setUserInfo(Map<String, String> info) {
        // Copies info, so the shared parameters that request adds do not land in the caller's map.
        request("user/info", new LinkedHashMap<String, String>(info), null);
    }

    public void unlockAchievement(String id, ResponseHandler handler, String... tags) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("achievement_id", id);
        params.put("tags", join(tags));
        request("achievement/unlock", params, handler);
    }

    public void saveLeaderboard(String id, int score, ResponseHandler handler, String... tags) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("leaderboard_id", id);
        params.put("score", Integer.toString(score));
        params.put("tags", join(tags));
        request("leaderboard/save", params, handler);
    }

    public void getActivePromos(ResponseHandler handler) {
        request("promos", new LinkedHashMap<String, String>(), handler);
    }

    /**
     * Comma-joins with no separator before the first tag: {"a","b"} gives "a,b", and no tags gives
     * "".
     */
    private static String join(String[] tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            sb.append(sb.length() > 0 ? "," : "").append(tag);
        }
        return sb.toString();
    }

    /**
     * The map is filled on the caller's thread before the worker starts, so a later token or
     * orientation change does not affect a request already made.
     */
    private void request(final String path, final Map<String, String> params, final ResponseHandler handler) {
        params.put("app_key", appKey);
        if (sessionToken != null) {
            params.put("session_token", sessionToken);
        }
        params.put("orientation", interfaceOrientation);
        new Thread() {
            public void run() {
                try {
                    final JSONObject reply = post(path, params);
                    deliver(handler, reply, null);
                } catch (KiipException e) {
                    deliver(handler, null, e);
                }
            }
        }.start();
    }

    /**
     * With no handler the outcome is dropped; otherwise exactly one of the two callbacks runs, on
     * the main thread.
     */
    private void deliver(final ResponseHandler handler, final JSONObject reply, final KiipException error) {
        if (handler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            public void run() {
                if (error != null) {
                    handler.onSessionError(error);
                } else {
                    handler.onSessionResponse(reply);
                }
            }
        });
    }

    private JSONObject post(String path, Map<String, String> params) throws KiipException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + "/" + path).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestProperty("User-Agent", HttpConfig.getUserAgent());
            conn.setRequestProperty("Authorization", authorization);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(encode(params).getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            // For statuses of 400 and above the error stream is read, and it may be null; the body
            // is then empty.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : read(in);
            conn.disconnect();
            if (status >= 400) {
                // The message is the reply's "error" string, or the whole body when that key is
                // missing, or "HTTP 503"-style text for an empty body. A non-JSON error body
                // raises JSONException instead, which becomes an "Invalid response" error with
                // code 0.
                throw new KiipException(status, body.length() > 0 ? new JSONObject(body).optString("error", body) : "HTTP " + status);
            }
            return new JSONObject(body);
        } catch (IOException e) {
            // Code 0 marks failures that have no HTTP status: network errors here and unparseable
            // replies below.
            throw new KiipException(0, e.toString());
        } catch (JSONException e) {
            throw new KiipException(0, "Invalid response: " + e.getMessage());
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Keys and values are URL-encoded as UTF-8, and a null value is sent as an empty
            // string.
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies until read returns 0 or -1, then closes the stream and decodes all bytes at once,
        // so characters split across buffers stay whole.
        for (int n; (n = in.read(buf)) > 0;) {
            body.write(buf, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
