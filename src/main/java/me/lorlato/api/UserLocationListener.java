/*
 * Turns the reply to a user-location post into a RequestListener call: finished with a null result
 * on success, or the exception on failure.
 */
package me.lorlato.api;

import me.lorlato.core.ApiClient;

import org.json.JSONObject;

/** Tells the app's listener, if any, that the location was sent. */
final class UserLocationListener extends ApiClient.ResponseHandler {
    final Kiip kiip;
    final Kiip.RequestListener listener;

    UserLocationListener(Kiip kiip, Kiip.RequestListener listener) {
        this.kiip = kiip;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onSessionResponse(JSONObject response) {
        // A null listener is allowed; the outcome is then dropped without notice.
        if (listener != null) {
            listener.onFinished(kiip, null);
        }
    }

    @Override
    public final void onSessionError(KiipException exception) {
        if (listener != null) {
            listener.onError(kiip, exception);
        }
    }
}
