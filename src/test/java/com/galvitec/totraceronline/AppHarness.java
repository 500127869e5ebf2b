package com.galvitec.totraceronline;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL11;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts Main as the launcher does, and acts as its page through the bridge. */
public class AppHarness {
	/**
	 * setup() takes the activity through create, start, resume and visible, as a launch from the
	 * launcher would.
	 */
	public static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	public static JavascriptInterface page(Main main) {
		// The page reaches the bridge by the name "androidapp", so a test holds the same object
		// the page would call.
		return (JavascriptInterface) shadowOf(main.wvBrowser).getJavascriptInterface("androidapp");
	}

	public static String lastUrl(Main main) {
		return shadowOf(main.wvBrowser).getLastLoadedUrl();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void await(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, because work such as HTTP answers runs on real threads
		// that idling the looper does not drive.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			// Idling before each check runs whatever those threads posted back to the UI thread.
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep gives background threads time to post their results.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and the test then fails as on a timeout.
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until Main's GL thread has run what the page queued on it. */
	public static void glIdle(Main main) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The GL thread runs queued events in order, so the latch only drops after everything
		// queued before it has run.
		main.glSurface.queueEvent(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS)) {
			fail("the GL thread ran nothing");
		}
	}

	/** Waits until the page was last sent something containing part. */
	public static String awaitUrl(final Main main, final String part) {
		await(part + " sent to the page; last: " + lastUrl(main), () -> lastUrl(main) != null && lastUrl(main).contains(part));
		return lastUrl(main);
	}

	public static void connect(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection at all.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** A GL11 that records each call as its name and arguments, and hands out numbered names. */
	public static GL11 recordingGl(final List<String> calls) {
		// The counter is held in a one-element array so that the lambda can change it; names start
		// at 1, so the first texture is 1.
		final int[] lastName = { 0 };
		return (GL11) Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL11.class }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
				// In glGenTextures and glGenBuffers, argument 0 is the count, argument 1 the array
				// and argument 2 the offset into it.
				int[] names = (int[]) args[1];
				for (int i = 0; i < (Integer) args[0]; i++) {
					names[(Integer) args[2] + i] = ++lastName[0];
				}
			}
			// The call is recorded after the names are filled in, so a log entry reads e.g.
			// "glGenTextures[1, [1], 0]".
			calls.add(name + (args == null ? "" : Arrays.deepToString(args)));
			Class<?> type = method.getReturnType();
			// Methods with primitive return types need a non-null value, or unboxing the proxy's
			// answer would throw.
			return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
		});
	}
}
