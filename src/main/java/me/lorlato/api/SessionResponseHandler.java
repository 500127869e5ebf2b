/*
 * Applies the server's start-session response to Kiip. It stores the session token, rebuilds the
 * achievement and leaderboard maps, and keeps the cached notification layout in step with the
 * server's notification id. It then hands the response on for display. Kiip.authenticate creates
 * it after setting the authenticating flag, and both callbacks clear that flag at their end so
 * that a later authenticate can send again.
 */
package me.lorlato.api;

import java.util.HashMap;
import java.util.Map;

import me.lorlato.cache.FileCache;
import me.lorlato.core.ApiClient;
import me.lorlato.core.WebCacheLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SessionResponseHandler extends ApiClient.ResponseHandler {
    final Kiip kiip;
    final Kiip.RequestListener listener;

    SessionResponseHandler(Kiip kiip, Kiip.RequestListener listener) {
        this.kiip = kiip;
        this.listener = listener;
    }

    @Override
    public final void onSessionResponse(JSONObject response) {
        String sessionToken;
        // A token that is absent or JSON null leaves sessionToken null, so isAuthenticated stays
        // false.
        if (!response.isNull("session_token")) {
            sessionToken = response.optString("session_token");
        } else {
            sessionToken = null;
        }
        kiip.requestManager.sessionToken = sessionToken;
        JSONArray achievements = response.optJSONArray("achievements");
        // The map is replaced only when the array is present; a response without it keeps the
        // previous entries.
        if (achievements != null) {
            kiip.achievements.clear();
            for (int i = 0; i < achievements.length(); i++) {
                Achievement a = new Achievement(achievements.optJSONObject(i));
                kiip.achievements.put(a.id, a);
            }
        }

        JSONArray leaderboards = response.optJSONArray("leaderboards");
        if (leaderboards != null) {
            kiip.leaderboards.clear();
            for (int i = 0; i < leaderboards.length(); i++) {
                Leaderboard l = new Leaderboard(leaderboards.optJSONObject(i));
                kiip.leaderboards.put(l.id, l);
            }
        }

        String notifId = response.optString("notification_id");
        // With no notification id, the cached layout and background are deleted, and if a
        // notification view exists the tracker is re-attached to the current activity.
        if (response.isNull("notification_id")) {
            FileCache cache = FileCache.getInstance();
            cache.delete("notification_layout.json");
            cache.delete("notification_bg.png");
            if (kiip.sessionTracker.getNotification().view != null) {
                kiip.sessionTracker.attach(kiip.currentActivity, kiip.handler);
            }
        } else if (notifId != null) {
            String fileCached = FileCache.getInstance().read("notification_layout.json");
            if (fileCached != null) {
                try {
                    JSONObject notifJson = new JSONObject(fileCached);
                    String notifCached = notifJson.optString("id");
                    // A new layout is fetched only when the cached layout's id differs from the
                    // server's, or when nothing is cached; a cached file that fails to parse
                    // triggers no fetch.
                    if (!notifId.equals(notifCached)) {
                        kiip.requestManager.fetchNotification(new EndSessionListener(kiip));
                    }
                } catch (JSONException err) {
                    // Pass through
                }
            } else {
                kiip.requestManager.fetchNotification(new EndSessionListener(kiip));
            }
        }

        // A missing or null web_cache_url is kept as null, so nothing is loaded for it.
        String webCacheUrl = response.isNull("web_cache_url") ? null : response.optString("web_cache_url");

        // While something is already showing, the listener gets a null result and the web cache is
        // loaded here rather than through ResourceCallback.
        if (!kiip.sessionTracker.isShowing()) {
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("listener", listener);
            args.put("web_cache_url", webCacheUrl);
            kiip.resourceManager.processResponse(response, args, kiip.resourceCallback);
        } else {
            if (listener != null) {
                listener.onFinished(kiip, null);
            }
            if (webCacheUrl != null) {
                WebCacheLoader.getInstance().load(webCacheUrl, null, null);
            }
        }
        kiip.authenticating = false;
    }

    @Override
    public final void onSessionError(KiipException exception) {
        if (listener != null) {
            listener.onError(kiip, exception);
        }
        // Clearing the flag lets the next authenticate call, such as one from a connectivity
        // broadcast, send a new request.
        kiip.authenticating = false;
    }
}
