/*
 * Receives the resource manager's results for a session response, reading the listener and web
 * cache URL that SessionResponseHandler puts in the args map.
 */
package me.lorlato.api;

import java.util.Map;

import me.lorlato.core.Presentation;
import me.lorlato.core.ResourceManager;
import me.lorlato.core.WebCacheLoader;

final class ResourceCallback implements ResourceManager.ResourceListener {
    final Kiip kiip;

    ResourceCallback(Kiip kiip) {
        this.kiip = kiip;
    }

    @Override
    public final void onResourceReceived(Resource _resource, Map<String, Object> args) {
        @SuppressWarnings("unchecked")
        Kiip.RequestListener<Resource> listener = (Kiip.RequestListener<Resource>) args.get("listener");
        // With no listener the resource is shown directly; showResource shows nothing and returns
        // false when no open activity is current.
        if (listener == null) {
            kiip.showResource(_resource);
        } else {
            listener.onFinished(kiip, _resource);
        }
    }

    @Override
    public final void onFullscreenReceived(Presentation presentation, Map<String, Object> args) {
        String webCacheUrl = (String) args.get("web_cache_url");
        if (webCacheUrl != null) {
            WebCacheLoader.getInstance().load(webCacheUrl, null, null);
        }
        // A presentation that arrives without a view is reported to the server as a timed-out
        // fullscreen.
        if (presentation != null && presentation.getView() == null) {
            kiip.requestManager.sendEvent("fullscreen_timed_out", presentation);
        }
    }
}
