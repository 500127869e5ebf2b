/*
 * Handles the reply that carries the notification layout and writes its full JSON text to the
 * shared file cache. A failed request is only logged and writes nothing.
 */
package me.lorlato.api;

import android.util.Log;

import me.lorlato.cache.FileCache;
import me.lorlato.core.ApiClient;

import org.json.JSONObject;

/** Keeps the fetched notification layout in the file cache as notification_layout.json. */
final class EndSessionListener extends ApiClient.ResponseHandler {
    final Kiip kiip;

    EndSessionListener(Kiip kiip) {
        this.kiip = kiip;
    }

    @Override
    public final void onSessionResponse(JSONObject response) {
        FileCache.getInstance().write("notification_layout.json", response.toString());
    }

    @Override
    public final void onSessionError(KiipException exception) {
        Log.w("Kiip", "notification layout not fetched: " + exception.getMessage());
    }
}
