/*
 * Adds a presentation's view on top of the attached activity's content, full width at the top,
 * keeping at most one on screen. The view is removed on a tap, when its display duration ends, on
 * detach, or when another presentation is shown. While no live activity is attached, show keeps
 * the request as pending and resume retries it. Each show and removal is reported to the
 * SessionListener, with byUser true only for a tap.
 */
package me.lorlato.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows a presentation's view over the attached activity, and takes it away when it is touched,
 * its time is up or the activity detaches, telling its SessionListener each time.
 */
public class SessionTracker {
    public interface SessionListener {
        void onShow(Presentation presentation);

        void onDismiss(Presentation presentation, boolean byUser);
    }

    /** The notification on screen: view is null while none shows. */
    public static class Notification {
        public View view;
    }

    private final SessionListener listener;
    private final Notification notification = new Notification();
    private Activity activity;
    private Handler handler;
    private Presentation showing;
    private Presentation pending;

    public SessionTracker(Activity activity, Handler handler, SessionListener listener) {
        this.listener = listener;
        attach(activity, handler);
    }

    public void attach(Context context, Handler handler) {
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;
        this.handler = handler;
    }

    public void detach() {
        dismiss(false);
        activity = null;
    }

    /** Shows what was asked for while no activity was attached. */
    public void resume() {
        if (pending != null && show(pending)) {
            pending = null;
        }
    }

    public boolean show(final Presentation presentation) {
        // Only the latest request is kept pending; an earlier pending one is replaced.
        if (activity == null || activity.isFinishing()) {
            pending = presentation;
            return false;
        }
        // A presentation being replaced is reported as dismissed, with byUser false, before the
        // new one shows.
        dismiss(false);
        View view = presentation.createView(activity);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss(true);
            }
        });
        activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        showing = presentation;
        notification.view = view;
        listener.onShow(presentation);
        if (presentation.resource.displayDuration > 0) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    // Keeps an old timer from removing a later presentation: A shown with 5000 ms,
                    // then B shown after 1000 ms; A's timer fires with B showing and does nothing.
                    if (showing == presentation) {
                        dismiss(false);
                    }
                }
            }, presentation.resource.displayDuration);
        }
        return true;
    }

    public boolean isShowing() {
        return showing != null;
    }

    public Notification getNotification() {
        return notification;
    }

    private void dismiss(boolean byUser) {
        if (showing == null) {
            return;
        }
        Presentation dismissed = showing;
        // The view may already have no parent; the tracker's state is cleared either way.
        ViewGroup parent = (ViewGroup) notification.view.getParent();
        if (parent != null) {
            parent.removeView(notification.view);
        }
        showing = null;
        notification.view = null;
        // The state is cleared before the listener runs, so a listener that calls show finds
        // nothing showing.
        listener.onDismiss(dismissed, byUser);
    }
}
