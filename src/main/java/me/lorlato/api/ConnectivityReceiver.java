/*
 * Re-authenticates with the server when a connectivity broadcast reports a network while an
 * activity is attached; Kiip registers it on the application context.
 */
package me.lorlato.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

final class ConnectivityReceiver extends BroadcastReceiver {

    final Kiip kiip;

    ConnectivityReceiver(Kiip kiip) {
        this.kiip = kiip;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // A missing extra counts as connected.
            if (!(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))) {
                // Without a current activity nothing is refreshed, and authenticate itself does
                // nothing while a request is in flight or a token exists.
                if (kiip.currentActivity != null) {
                    kiip.authenticate(new ConnectivityRefreshListener(this));
                }
            }
        }
    }

}
