/*
 * Runs on Kiip's handler once the end-session delay passes after the session count drops to zero;
 * startSession cancels it before that.
 */
package me.lorlato.api;

final class DelayedEndSession implements Runnable {

    final Kiip kiip;
    final Kiip.RequestListener listener;

    DelayedEndSession(Kiip kiip, Kiip.RequestListener listener) {
        this.kiip = kiip;
        this.listener = listener;
    }

    @Override
    public final void run() {
        kiip.sessionCount = 0;
        if (kiip.isAuthenticated()) {
            StartSessionListener sessionListener = null;
            if (listener != null) {
                sessionListener = new StartSessionListener(kiip, listener);
            }
            kiip.requestManager.endSession(sessionListener);
            // Clearing the token makes isAuthenticated false, so later API calls do nothing until
            // authentication succeeds again.
            kiip.requestManager.sessionToken = null;
        }
    }
}
