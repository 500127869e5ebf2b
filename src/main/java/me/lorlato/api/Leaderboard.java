package me.lorlato.api;

import org.json.JSONObject;

/** A leaderboard the session may save scores to, as the start-session response lists it. */
final class Leaderboard {
    final String id;
    boolean completed;

    /**
     * Missing fields give an empty id and false.
     */
    Leaderboard(JSONObject json) {
        id = json.optString("id");
        completed = json.optBoolean("completed");
    }
}
