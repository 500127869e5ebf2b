/*
 * Forwards the tracker's show and dismiss callbacks to whichever of the Kiip instance's swarm,
 * content and view listeners are set. On show, one resource can reach all three, in the order
 * swarm, content, view. On dismiss, only the view listener hears of it. The listeners are read
 * from the Kiip instance on each call, so a listener set later still gets later events.
 */
package me.lorlato.api;

import me.lorlato.core.Presentation;
import me.lorlato.core.SessionTracker;

/**
 * Hands the tracker's show and dismiss events to the app's ViewListener, and a shown resource's
 * swarm id or content to the app's SwarmListener and ContentListener.
 */
final class SessionCallback implements SessionTracker.SessionListener {
    final Kiip kiip;

    SessionCallback(Kiip kiip) {
        this.kiip = kiip;
    }

    @Override
    public final void onShow(Presentation presentation) {
        Resource resource = presentation.resource;
        // A resource with no swarm id reaches no swarm listener, even when one is set.
        if (resource.swarmId != null && kiip.swarmListener != null) {
            kiip.swarmListener.onSwarm(resource.swarmId);
        }
        if (resource.content && kiip.contentListener != null) {
            kiip.contentListener.onReceiveContent(resource.id, resource.displayDuration, resource.title,
                    resource.body);
        }
        if (kiip.viewListener != null) {
            // Every position other than FULLSCREEN, top or bottom, counts as a notification here.
            if (resource.position == Kiip.Position.FULLSCREEN) {
                kiip.viewListener.onFullscreenDidShow(resource);
            } else {
                kiip.viewListener.onNotificationDidShow(resource);
            }
        }
    }

    @Override
    public final void onDismiss(Presentation presentation, boolean byUser) {
        if (kiip.viewListener != null) {
            // Only the notification callback receives byUser; a fullscreen dismiss does not pass
            // it on.
            if (presentation.resource.position == Kiip.Position.FULLSCREEN) {
                kiip.viewListener.onFullscreenDidDismiss(presentation.resource);
            } else {
                kiip.viewListener.onNotificationDidDismiss(presentation.resource, byUser);
            }
        }
    }
}
