/*
 * Adapts an ApiClient reply to the app's RequestListener: success reports finished with a null
 * result, and failure passes the exception through.
 */
package me.lorlato.api;

import me.lorlato.core.ApiClient;

import org.json.JSONObject;

/** Hands the end-session reply that DelayedEndSession asked for to the app's listener. */
final class StartSessionListener extends ApiClient.ResponseHandler {
    final Kiip kiip;
    final Kiip.RequestListener listener;

    StartSessionListener(Kiip kiip, Kiip.RequestListener listener) {
        this.kiip = kiip;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onSessionResponse(JSONObject response) {
        // The reply's JSON is not passed on; there is no null check, so the listener must be set.
        listener.onFinished(kiip, null);
    }

    @Override
    public final void onSessionError(KiipException exception) {
        listener.onError(kiip, exception);
    }
}
