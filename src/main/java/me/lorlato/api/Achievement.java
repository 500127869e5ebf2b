package me.lorlato.api;

import org.json.JSONObject;

/** An achievement the session may unlock, as the start-session response lists it. */
final class Achievement {
    final String id;
    boolean unlocked;

    /**
     * Missing fields give an empty id and false.
     */
    Achievement(JSONObject json) {
        id = json.optString("id");
        unlocked = json.optBoolean("unlocked");
    }
}
