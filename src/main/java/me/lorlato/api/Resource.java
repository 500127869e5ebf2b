package me.lorlato.api;

import org.json.JSONObject;

/**
 * The reward a response carries: what a notification or a fullscreen view shows, or a swarm id or
 * content that the app shows itself.
 */
public final class Resource {
    public final String id;
    public final Kiip.Position position;
    public final String title;
    public final String body;
    /** How long it stays on screen, in milliseconds; 0 keeps it until dismissed. */
    public final int displayDuration;
    public final String swarmId;
    /** The app shows it itself through its ContentListener. */
    public final boolean content;

    public Resource(JSONObject json) {
        id = json.optString("id");
        // Any position other than "fullscreen" or "bottom", a missing one included, falls back to
        // the top-centre notification.
        position = "fullscreen".equals(json.optString("position")) ? Kiip.Position.FULLSCREEN
                : "bottom".equals(json.optString("position")) ? Kiip.Position.NOTIFICATION_BOTTOM_CENTER
                : Kiip.Position.NOTIFICATION_TOP_CENTER;
        title = json.optString("title");
        body = json.optString("body");
        displayDuration = json.optInt("duration", 0);
        // A missing or JSON null swarm_id leaves swarmId null, so no SwarmListener call follows;
        // optString alone would give an empty string.
        swarmId = json.isNull("swarm_id") ? null : json.optString("swarm_id");
        content = json.optBoolean("content");
    }
}
