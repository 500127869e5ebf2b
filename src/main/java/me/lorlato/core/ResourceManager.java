package me.lorlato.core;

import java.util.Map;

import me.lorlato.api.Resource;

import org.json.JSONObject;

/** Reads the reward out of a response and turns rewards into presentations. */
public class ResourceManager {
    public interface ResourceListener {
        void onResourceReceived(Resource resource, Map<String, Object> args);

        void onFullscreenReceived(Presentation presentation, Map<String, Object> args);
    }

    /** Hands on the response's resource, or null when it carries none. */
    public void processResponse(JSONObject response, Map<String, Object> args, ResourceListener listener) {
        JSONObject json = response.optJSONObject("resource");
        listener.onResourceReceived(json == null ? null : new Resource(json), args);
    }

    public Presentation createPresentation(Resource resource) {
        return resource == null ? null : new Presentation(resource);
    }
}
