/*
 * Receives the result of re-authenticating after a connectivity change: a reward, when one comes,
 * is shown through the client, and a failure is only logged, never passed on.
 */
package me.lorlato.api;

import android.util.Log;

/** Shows the reward that a re-authentication after a connectivity change brings. */
final class ConnectivityRefreshListener implements Kiip.RequestListener<Resource> {
    final ConnectivityReceiver receiver;

    ConnectivityRefreshListener(ConnectivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onFinished(Kiip kiip, Resource result) {
        // A null result means there is no reward, and nothing is shown.
        if (result != null) {
            kiip.showResource(result);
        }
    }

    @Override
    public final void onError(Kiip kiip, KiipException exception) {
        Log.w("Kiip", "re-authentication failed: " + exception.getMessage());
    }
}
