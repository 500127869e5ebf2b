package me.lorlato.core;

import java.util.Map;

import me.lorlato.api.Kiip;
import me.lorlato.api.Resource;

import org.json.JSONObject;

/** Reads the reward out of a response and turns rewards into presentations. */
public class ResourceManager {
    public interface ResourceListener {
        void onResourceReceived(Resource resource, Map<String, Object> args);

        void onFullscreenReceived(Presentation presentation, Map<String, Object> args);
    }

    /**
     * Reused only for the same Resource object, compared by identity rather than id. Two parses of
     * one reply give two presentations.
     */
    private Presentation last;

    /**
     * Hands on the response's resource, or null when it carries none, then the presentation of a
     * fullscreen resource (with its view only if it was shown), or null.
     */
    public void processResponse(JSONObject response, Map<String, Object> args, ResourceListener listener) {
        JSONObject json = response.optJSONObject("resource");
        Resource resource = json == null ? null : new Resource(json);
        listener.onResourceReceived(resource, args);
        // This is called even when there is no fullscreen resource, then with null, so listeners
        // must accept null. A fullscreen presentation not yet shown has no view.
        listener.onFullscreenReceived(resource != null && resource.position == Kiip.Position.FULLSCREEN
                ? createPresentation(resource) : null, args);
    }

    /** The presentation already made for the same resource, else a new one. */
    public Presentation createPresentation(Resource resource) {
        if (resource == null) {
            return null;
        }
        if (last == null || last.resource != resource) {
            last = new Presentation(resource);
        }
        return last;
    }
}
