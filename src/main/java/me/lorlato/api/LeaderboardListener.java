/*
 * Handles the server's reply to a leaderboard score. The leaderboard the reply names is marked
 * completed in the client's map. The reply then goes to the resource manager with the caller's
 * listener under the key listener. Errors go straight to that listener.
 */
package me.lorlato.api;

import java.util.HashMap;
import java.util.Map;

import me.lorlato.core.ApiClient;

import org.json.JSONObject;

/** Marks the completed leaderboard and hands the reward the reply carries to the listener. */
final class LeaderboardListener extends ApiClient.ResponseHandler {
    final Kiip kiip;
    final Kiip.RequestListener<Resource> listener;

    LeaderboardListener(Kiip kiip, Kiip.RequestListener<Resource> listener) {
        this.kiip = kiip;
        this.listener = listener;
    }

    @Override
    public final void onSessionResponse(JSONObject response) {
        Leaderboard l = kiip.leaderboards.get(response.optString("leaderboard_id"));
        // An id the client does not know marks nothing, but the reward is still processed.
        if (l != null) {
            l.completed = true;
        }
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("listener", listener);
        kiip.resourceManager.processResponse(response, args, kiip.resourceCallback);
    }

    @Override
    public final void onSessionError(KiipException exception) {
        listener.onError(kiip, exception);
    }
}
