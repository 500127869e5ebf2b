/*
 * Runs the Kiip SDK in a Robolectric app against a RewardsServer on loopback. Before each test the
 * server gets one achievement and one leaderboard, ApiClient is pointed at it, the Kiip singleton
 * is cleared by reflection and the app is started. The tests then check sessions, rewards shown on
 * screen, unlocks, scores, promos, user data and ending a session. Answer records whichever
 * listener callback runs, and its await waits through AppHarness until one of them has.
 */
package me.lorlato.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvitec.totraceronline.AppHarness;
import com.galvitec.totraceronline.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import me.lorlato.core.ApiClient;
import me.lorlato.net.DownloadCache;
import me.lorlato.standin.RewardsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KiipTest {
	/** Keeps what a request answered. */
	static class Answer<T> implements Kiip.RequestListener<T> {
		boolean finished;
		T result;
		KiipException error;

		public void onFinished(Kiip kiip, T result) {
			finished = true;
			this.result = result;
		}

		public void onError(Kiip kiip, KiipException exception) {
			error = exception;
		}

		/**
		 * Returns once onFinished or onError has run; finished is tracked apart from result, so a
		 * success with a null result still ends the wait.
		 */
		Answer<T> await() {
			AppHarness.await("an answer", () -> finished || error != null);
			return this;
		}
	}

	private RewardsServer server;
	private Main main;

	@Before
	public void startServerAndApp() throws Exception {
		server = new RewardsServer();
		server.achievements.add("first_win");
		server.leaderboards.add("laps");
		// BASE_URL is static, so it must be pointed at this run's fresh port before the app starts
		// and talks to the server.
		ApiClient.BASE_URL = server.start();
		// Kiip keeps its singleton in a static field; setting it to null stops a singleton made in
		// an earlier test from carrying over into this one.
		Field instance = Kiip.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		main = AppHarness.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Helper for tests that need an authenticated Kiip: it inits with a fixed key and secret,
	 * starts a session and waits for that session's answer.
	 */
	private Kiip session() {
		Kiip.init(main, "key", "secret");
		Kiip kiip = Kiip.getInstance();
		Answer<Resource> start = new Answer<Resource>();
		kiip.startSession(main, start);
		start.await();
		assertTrue(kiip.isAuthenticated());
		return kiip;
	}

	/**
	 * Takes the last child of the content frame as the reward view if it is a TextView, or returns
	 * null. AdView is excluded because it extends TextView here, so a banner added last would
	 * otherwise pass for a reward.
	 */
	private TextView shownReward() {
		ViewGroup content = main.findViewById(android.R.id.content);
		View last = content.getChildAt(content.getChildCount() - 1);
		return last instanceof TextView && !(last instanceof com.google.ads.AdView) ? (TextView) last : null;
	}

	@Test
	public void thePagesTestKiipStartsASessionAndShowsItsReward() {
		server.sessionReward = "Welcome back";
		AppHarness.page(main).testKiip();
		AppHarness.await("the reward on screen", () -> shownReward() != null);
		assertTrue(shownReward().getText().toString().startsWith("Welcome back"));
		assertTrue(Kiip.getInstance().isAuthenticated());
		shownReward().performClick();
		// After the click the last child is no longer a reward view, so shownReward gives null.
		assertNull("a touch dismisses it", shownReward());
	}

	@Test
	public void aSessionCachesItsPageAndOnlyAFullscreenNotShownIsReportedAsTimedOut() {
		server.sessionReward = "Welcome back";
		server.fullscreen = true;
		AppHarness.page(main).testKiip();
		AppHarness.await("the reward on screen", () -> shownReward() != null);
		// The file name must match the cache's key: the hex hashCode of the page URL the server
		// hands out, BASE_URL plus /web_cache.
		File cached = DownloadCache.getInstance().file(Integer.toHexString((ApiClient.BASE_URL + "/web_cache").hashCode()));
		AppHarness.await("the page cached", () -> cached.length() > 0);
		shownReward().performClick();

		Kiip kiip = Kiip.getInstance();
		// With no token, the next startSession opens a new session. The server numbers its tokens,
		// so this second session is token2 and its fullscreen reward's id is reward-token2.
		kiip.requestManager.sessionToken = null;
		Answer<Resource> held = new Answer<Resource>();
		kiip.startSession(main, held);
		assertEquals(Kiip.Position.FULLSCREEN, held.await().result.position);
		AppHarness.await("the timeout event", () -> server.events.contains("fullscreen_timed_out reward-token2"));
		// The events list holds exactly one entry, so the first reward, which was shown and
		// tapped, reported no timeout.
		assertEquals("the shown one sent none", Arrays.asList("fullscreen_timed_out reward-token2"), server.events);
	}

	@Test
	public void anAchievementUnlocksOnceWithItsReward() {
		Kiip kiip = session();
		Answer<Resource> unlock = new Answer<Resource>();
		kiip.unlockAchievement("first_win", unlock, "race");
		assertEquals("Reward for first_win", unlock.await().result.title);
		Answer<Resource> again = new Answer<Resource>();
		kiip.unlockAchievement("first_win", again);
		// finished is already true right after the call, so this repeat unlock answered without
		// waiting for the server.
		assertTrue("answered at once", again.finished);
		assertNull(again.result);
	}

	@Test
	public void aLeaderboardScoreBringsItsReward() {
		Kiip kiip = session();
		Answer<Resource> save = new Answer<Resource>();
		kiip.saveLeaderboard("laps", 42, save);
		assertEquals("Reward for laps", save.await().result.title);
		assertTrue(kiip.leaderboards.get("laps").completed);
	}

	@Test
	public void unknownIdsAndFailedRequestsGoToOnError() {
		Kiip kiip = session();
		Answer<Resource> achievement = new Answer<Resource>();
		// onError has already run when the call returns, so an unknown id is rejected without
		// waiting for the server.
		kiip.unlockAchievement("nope", achievement);
		assertNotNull(achievement.error);
		Answer<Resource> leaderboard = new Answer<Resource>();
		kiip.saveLeaderboard("nope", 1, leaderboard);
		assertNotNull(leaderboard.error);

		// With the server stopped the request fails on its connection; that failure reaches
		// onError with code 0, and the achievement stays locked.
		server.stop();
		Answer<Resource> failed = new Answer<Resource>();
		kiip.unlockAchievement("first_win", failed);
		assertEquals(0, failed.await().error.getCode());
		assertFalse(kiip.achievements.get("first_win").unlocked);
	}

	@Test
	public void promosAreListed() {
		server.promos.add(Collections.singletonMap("name", "Free car"));
		Kiip kiip = session();
		Answer<List<Map<String, String>>> promos = new Answer<List<Map<String, String>>>();
		kiip.getActivePromos(promos);
		assertEquals("Free car", promos.await().result.get(0).get("name"));
	}

	@Test
	public void userDataIsSentAndAReconnectionAuthenticatesAndShowsTheReward() {
		Kiip kiip = session();
		Location location = new Location("gps");
		location.setLatitude(41.4);
		location.setLongitude(2.2);
		Answer<Object> sent = new Answer<Object>();
		kiip.setUserLocation(location, sent);
		assertNull(sent.await().error);
		kiip.setUserInfo(Collections.singletonMap("gender", "f"));

		// Dropping the token and broadcasting a connectivity change makes Kiip start a new
		// session, which shows up here as the new reward on screen.
		kiip.requestManager.sessionToken = null;
		server.sessionReward = "Back online";
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHarness.await("the reward on screen", () -> shownReward() != null);
		assertTrue(shownReward().getText().toString().startsWith("Back online"));
		assertTrue(kiip.isAuthenticated());
	}

	@Test
	public void endSessionEndsItAfterTheDelay() {
		Kiip kiip = session();
		Answer<Object> end = new Answer<Object>();
		kiip.endSession(main, end);
		assertTrue(kiip.isAuthenticated());
		// The end takes effect only once the main looper has run a second ahead; until then the
		// session still counts as authenticated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(kiip.isAuthenticated());
		assertNull(end.await().error);
	}
}
