package me.lorlato.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.lorlato.cache.FileCache;
import me.lorlato.storage.StorageConfig;
import me.lorlato.net.DownloadCache;
import me.lorlato.net.HttpConfig;
import me.lorlato.core.ApiClient;
import me.lorlato.core.Presentation;
import me.lorlato.core.ResourceManager;
import me.lorlato.core.SessionTracker;
import me.lorlato.core.UserDataStore;

/**
 * <p>
 * Entry point to the Kiip API.
 * </p>
 * 
 * <p>
 * See {@link #init(Context, String, String)} for initialization.
 * </p>
 */
public final class Kiip {

    /** The version name of this release. */
    public static final String VERSION_NAME = "1.0.14-2 2012-05-24";
    /** The version code of this release. */
    public static final int VERSION_CODE = 11;

    /**
     * <p>
     * Callback interface for receiving asynchronous responses.
     * </p>
     * 
     * <p>
     * If the request succeeds, {@link RequestListener#onFinished} will be called with the parsed
     * response. Otherwise {@link RequestListener#onError} will be called with information about
     * why the request failed.
     * </p>
     * 
     * @param <T>
     *            the type of the parsed response
     */
    public interface RequestListener<T> {
        /**
         * Called when the request successfully finishes.
         * 
         * @param kiip
         *            current instance returned from {@link Kiip#getInstance()}
         * @param result
         *            the parsed response, may be {@code null}
         */
        void onFinished(Kiip kiip, T result);

        /**
         * Called when the request fails to complete.
         * 
         * @param kiip
         *            current instance returned from {@link Kiip#getInstance()}
         * @param exception
         *            will contain information designed to assist the developer in debugging the
         *            app failure
         */
        void onError(Kiip kiip, KiipException exception);
    }

    /**
     * Callback interface for handling notification activities.
     */
    public interface ViewListener {
        /**
         * Called when a notification is presented.
         * 
         * @param resource
         *            {@link Resource} of the notification view
         */
        void onNotificationDidShow(Resource resource);

        /**
         * Called when a notification is dismissed.
         * 
         * @param resource
         *            {@link Resource} of the notification view
         * @param byUser
         *            {@code true} if the user dismissed the notification
         */
        void onNotificationDidDismiss(Resource resource, boolean byUser);

        /**
         * Called when a fullscreen view is presented.
         * 
         * @param resource
         *            {@link Resource} of the fullscreen view
         */
        void onFullscreenDidShow(Resource resource);

        /**
         * Called when a fullscreen view is dismissed.
         * 
         * @param resource
         *            {@link Resource} of the fullscreen view
         */
        void onFullscreenDidDismiss(Resource resource);
    }

    /**
     * Callback interface for receiving swarm IDs.
     */
    public interface SwarmListener {
        /**
         * Called with a swarm ID.
         * 
         * @param id
         *            identifier for the swarm
         */
        void onSwarm(String id);
    }

    /**
     * Callback interface for receiving content.
     */
    public interface ContentListener {
        /**
         * Called when content is received.
         */
        void onReceiveContent(String resourceId, int displayDuration, String titleText,
                String bodyText);
    }

    /**
     * Constants for where notifications get placed on the screen
     */
    public static enum Position {
        /**
         * Notification positions come first; FULLSCREEN is listed last and is the only position
         * that is not a notification.
         */
        NOTIFICATION_TOP_CENTER,
        NOTIFICATION_BOTTOM_CENTER,
        FULLSCREEN
    }

    /**
     * Created in the constructor on the thread that calls init, so that thread needs a Looper; the
     * delayed end-session task and the session tracker post to it.
     */
    final Handler handler;

    /**
     * Stays -1 until setNotificationResource is called, and getNotificationResource reports it
     * unchanged.
     */
    private int notificationResource = -1;

    final ApiClient requestManager;
    final UserDataStore userDataStore;
    SessionTracker sessionTracker;
    final ResourceManager resourceManager;

    Activity currentActivity;
    ViewListener viewListener;
    SwarmListener swarmListener;
    ContentListener contentListener;

    Map<String, Achievement> achievements;
    Map<String, Leaderboard> leaderboards;

    private final Context appContext;
    private int endSessionDelay;
    private Runnable endSessionTask;
    /**
     * Counts startSession calls not yet matched by endSession. Only when it drops to zero is the
     * end of the session scheduled.
     */
    int sessionCount = 0;
    /**
     * Registered on the application context in the constructor, and unregistered when init
     * replaces this instance.
     */
    private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);

    private static Kiip instance;

    float density;
    /**
     * Set before the start-session request is sent and cleared by SessionResponseHandler on both
     * success and error, so overlapping authenticate calls send only one request.
     */
    volatile boolean authenticating = false;

    ResourceManager.ResourceListener resourceCallback = new ResourceCallback(this);

    private SessionTracker.SessionListener sessionListener = new SessionCallback(this);

    /**
     * <p>
     * You must call {@link #init(Context, String, String)} before calling {@link #getInstance()}
     * </p>
     * 
     * @return the instance created by {@link #init(Context, String, String)}, or {@code null}
     */
    public static Kiip getInstance() {
        return instance;
    }

    /**
     * Call this method first before getting the API instance.
     * 
     * @param context
     *            application context
     * @param appKey
     *            your app's unique key
     * @param appSecret
     *            your app's unique secret
     */
    public static void init(Context context, String appKey, String appSecret) {
        // Each call replaces the instance; the instance it replaces stops listening for
        // connectivity but is not otherwise torn down.
        if (instance != null) {
            instance.appContext.unregisterReceiver(instance.connectivityReceiver);
        }
        instance = new Kiip(context, appKey, appSecret);
    }

    private Kiip(Context context, String appKey, String appSecret) {
    	// The user agent and storage root are global settings and must be in place before the
    	// ApiClient and caches below are built.
    	String userAgent = buildUserAgent(context);
        File path = new File(context.getFilesDir(), "kiip");
        if (!path.exists()) {
            path.mkdirs();
        }
        HttpConfig.setUserAgent(userAgent);
        StorageConfig.setRootDir(path);

        this.appContext = context.getApplicationContext();
        handler = new Handler();
        requestManager = new ApiClient(context, appKey, appSecret);
        userDataStore = new UserDataStore();
        resourceManager = new ResourceManager();
        achievements = new HashMap<String, Achievement>();
        leaderboards = new HashMap<String, Leaderboard>();

        // Wait in milliseconds after the last endSession before the session really ends, so
        // switching from one activity to another within one second keeps the session alive.
        endSessionDelay = 1000;

        density = context.getResources().getDisplayMetrics().density;
        FileCache.setInstance(new FileCache(context, "kiip"));

        // The download cache sits in the cache directory, so the system may clear it; the file
        // cache uses the "kiip" name under the files directory.
        DownloadCache.setInstance(new DownloadCache(context.getCacheDir() + "/KiipDownloadCache"));

        appContext.registerReceiver(connectivityReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * <p>
     * Set a custom callback for notification events.
     * </p>
     * 
     * @param listener
     * @return instance of Kiip
     */
    public final Kiip setViewListener(ViewListener listener) {
        viewListener = listener;
        return this;
    }

    /**
     * <p>
     * Set a custom callback for swarm IDs.
     * </p>
     * 
     * @param listener
     * @return instance of Kiip
     */
    public final Kiip setSwarmListener(SwarmListener listener) {
        swarmListener = listener;
        return this;
    }

    /**
     * <p>
     * Set a custom callback for notification messages.
     * </p>
     * 
     * @param listener
     * @return instance of Kiip
     */
    public final Kiip setContentListener(ContentListener listener) {
        contentListener = listener;
        return this;
    }

    /**
     * <p>
     * If you want to define a custom look to the notification, you can supply your own layout.
     * </p>
     * 
     * @param layout
     *            the id of the layout to use for the notification
     * @return the Kiip instance for chaining other methods together
     */
    public final Kiip setNotificationResource(int layout) {
        notificationResource = layout;
        return this;
    }

    /**
     * 
     * @return the notification layout id, or -1 if none was set
     */
    public final int getNotificationResource() {
        return notificationResource;
    }

    /**
     * <p>
     * Starts a new session for this user.
     * </p>
     * 
     * <p>
     * We recommend sessions be started when the application is brought into the user's focus.
     * </p>
     * 
     * @param activity
     *            to present resources on
     * @param listener
     *            to handle the response
     */
    public final void startSession(Activity activity, RequestListener<Resource> listener) {
        // Raising the count and removing any pending end task first cancels an end of session
        // still waiting from a previous activity.
        sessionCount++;
        handler.removeCallbacks(endSessionTask);
        // The tracker is moved only when the activity changes; calling again with the same
        // activity just retries authentication.
        if (!activity.equals(currentActivity)) {
            currentActivity = activity;
            // Throws if the configuration reports an orientation value that
            // setInterfaceOrientation does not handle.
            setInterfaceOrientation(activity.getResources().getConfiguration().orientation);

            if (sessionTracker == null) {
                sessionTracker = new SessionTracker(activity, handler, sessionListener);
            } else {
                sessionTracker.detach();
                sessionTracker.attach(activity, handler);
                sessionTracker.resume();
            }
        }
        // Does nothing if already authenticated or if a request is in flight; in that case the
        // listener is never called.
        authenticate(listener);
    }

    /**
     * <p>
     * Ends the current active session.
     * </p>
     * 
     * <p>
     * We recommend sessions be ended when the application is no longer in the user's focus.
     * </p>
     * 
     * @param activity
     *            to detach from
     * @param listener
     *            to handle the response
     */
    public final void endSession(Activity activity, RequestListener<?> listener) {
        // Unbalanced calls can push the count below zero, and then the end task is not scheduled
        // until DelayedEndSession resets the count.
        sessionCount--;

        if (sessionCount == 0) {
            handler.removeCallbacks(endSessionTask);
            // Only the listener from the last endSession before the delay runs out is used;
            // earlier pending tasks are removed.
            endSessionTask = new DelayedEndSession(this, listener);
            handler.postDelayed(endSessionTask, endSessionDelay);
        }

        // Compared by identity. If startSession was never called, sessionTracker is null, but
        // currentActivity is null then too, so the branch is skipped for any non-null activity.
        if (currentActivity == activity) {
            currentActivity = null;
            sessionTracker.detach();
        }
    }

    /**
     * Authenticate the underlying API against the Kiip servers.
     */
    synchronized void authenticate(RequestListener<Resource> listener) {
        // Synchronized together with the flag so that ConnectivityReceiver and startSession cannot
        // both begin a request.
        if (!authenticating) {
            if (!isAuthenticated()) {
                authenticating = true;
                requestManager.startSession(new SessionResponseHandler(this, listener));
            }
        }
    }

    /**
     * Sends the user's location.
     * 
     * @param location
     *            current user location
     * @param listener
     *            custom callback for handling the response
     */
    public final void setUserLocation(Location location, RequestListener<?> listener) {
        // Dropped silently when not authenticated or when the location is null; the listener is
        // not called.
        if (isAuthenticated() && location != null) {
            UserLocationListener cb = new UserLocationListener(this, listener);
            requestManager.setUserLocation(location, cb);
        }
    }

    /**
     * 
     * @param info
     *            map of key-value pairs for a user's info
     */
    public final void setUserInfo(final Map<String, String> info) {
        // Ignored when there is no session token.
        if (isAuthenticated()) {
            requestManager.setUserInfo(info);
        }
    }

    /**
     * <p>
     * Unlocks an achievement for your app.
     * </p>
     * 
     * <p>
     * The achievement must be one of those received when the session was started.
     * </p>
     * 
     * @param achievementId
     *            a unique ID representing this achievement
     * @param listener
     *            to handle the response
     * @param tags
     *            additional tags
     */
    public final void unlockAchievement(String achievementId, RequestListener<Resource> listener,
            String... tags) {
        // When there is no session token the listener gets no callback. In the branches below the
        // listener must not be null.
        if (isAuthenticated()) {
            Achievement a = achievements.get(achievementId);
            if (a == null) {
                listener.onError(this, new KiipException(0, "Invalid achievement_id: " + achievementId));
            } else if (a.unlocked) {
                listener.onFinished(this, null);
            } else {
                requestManager.unlockAchievement(achievementId,
                        new AchievementListener(this, listener), tags);
            }
        }
    }

    /**
     * <p>
     * Saves a leaderboard score for your app.
     * </p>
     * 
     * <p>
     * The leaderboard must be one of those received when the session was started.
     * </p>
     * 
     * @param leaderboardId
     *            a unique ID representing this leaderboard
     * @param listener
     *            to handle the response
     * @param tags
     *            additional tags
     */
    public final void saveLeaderboard(String leaderboardId, int score, RequestListener<Resource> listener,
            String... tags) {
        if (isAuthenticated()) {
            Leaderboard l = leaderboards.get(leaderboardId);
            if (l == null) {
                listener.onError(this, new KiipException(0, "Invalid leaderboard_id: " + leaderboardId));
            } else if (l.completed) {
                listener.onFinished(this, null);
            } else {
                requestManager.saveLeaderboard(leaderboardId, score, new LeaderboardListener(this, listener),
                        tags);
            }
        }
    }

    /**
     * <p>
     * Get a list of active promos.
     * </p>
     * 
     * @param listener
     *            to handle the response
     */
    public final void getActivePromos(RequestListener<List<Map<String, String>>> listener) {
        if (isAuthenticated()) {
            PromoListener promoListener = null;
            // A null listener is allowed here; the request is still sent, with no callback.
            if (listener != null) {
                promoListener = new PromoListener(this, listener);
            }
            requestManager.getActivePromos(promoListener);
        }
    }

    /**
     * <p>
     * Display a given resource to the user.
     * </p>
     * 
     * @param resource
     * @return {@code true} if shown and false otherwise
     */
    public final boolean showResource(Resource resource) {
        // Needs an attached, live activity. A null presentation means the resource could not be
        // turned into a view.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            Presentation presentation = resourceManager.createPresentation(resource);
            if (presentation != null) {
                return sessionTracker.show(presentation);
            }
        }
        return false;
    }

    /**
     * Set portrait or landscape in outgoing requests.
     * 
     * @param orientation
     *            change in device orientation
     */
    public final void setInterfaceOrientation(int orientation) {
        switch (orientation) {
            // Undefined and square orientations are reported as portrait.
            case Configuration.ORIENTATION_UNDEFINED:
            case Configuration.ORIENTATION_PORTRAIT:
            case Configuration.ORIENTATION_SQUARE:
                requestManager.interfaceOrientation = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                requestManager.interfaceOrientation = "landscape";
                break;
            default:
                // Any other value is rejected with an unchecked exception rather than sent.
                throw new RuntimeException("Invalid Orientation");
        }
    }

    /**
     * 
     * @return {@code boolean} {@code true} if network connection is present and {@code false}
     *         otherwise
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 
     * @return {@code true} if there is an active session token and {@code false} otherwise
     */
    public final boolean isAuthenticated() {
        // Set by SessionResponseHandler and cleared by DelayedEndSession; its presence is the only
        // test for authentication.
        return requestManager.sessionToken != null;
    }

    /**
     * Build the HTTP request user agent and identify client.
     * 
     * @param context
     *            to identify the application
     * @return user agent string
     */
    private static final String buildUserAgent(Context context) {
        // Empty names and a -1 version code are written into the user agent if the package lookup
        // fails.
        String packageName = "", packageVersionName = "";
        int packageVersionCode = -1;

        try {
            packageName = context.getPackageName();
            packageVersionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            packageVersionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException err) {
            // keep the defaults collected so far
        }

        // Example shape: "Android 4.0; en_US; Model/device; com.app 3 1.2; Kiip/Java 11 1.0.14-2
        // 2012-05-24".
        StringBuilder sb = new StringBuilder();

        sb.append("Android ");
        sb.append(Build.VERSION.RELEASE);

        sb.append("; ");
        sb.append(Locale.getDefault().toString());

        sb.append("; ");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.DEVICE);

        sb.append("; ");
        sb.append(packageName);
        sb.append(" ");
        sb.append(packageVersionCode);
        sb.append(" ");
        sb.append(packageVersionName);

        sb.append("; Kiip/Java ");
        sb.append(VERSION_CODE);
        sb.append(" ");
        sb.append(VERSION_NAME);

        return sb.toString();
    }
}
