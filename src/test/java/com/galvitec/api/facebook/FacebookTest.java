/*
 * Robolectric tests that drive the app's Facebook features through the page's JavaScript
 * interface, against a local HTTP server answering the graph paths /me, /me/friends and /me/likes.
 * Each test resets the shared Facebook instance and the network state, and stores a token first
 * when it needs one. It then checks the javascript: URLs given to the page, the dialogs shown and
 * the requests the server received. Sign-in is simulated by answering the authorize activity that
 * Main starts for a result.
 */
package com.galvitec.api.facebook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.galvitec.totraceronline.AppHarness;
import com.galvitec.totraceronline.JavascriptInterface;
import com.galvitec.totraceronline.LocalServer;
import com.galvitec.totraceronline.Main;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private LocalServer graph;

	@Before
	public void graphOnThisMachine() throws Exception {
		// Clearing the shared instance makes each test build a new one instead of reusing another
		// test's token or queue.
		TOTFacebook.sharedInstance = null;
		AppHarness.connect(true);
		graph = new LocalServer().serve("/me", "{\"id\":\"7\",\"name\":\"Ana\"}")
				.serve("/me/friends", "{\"data\":[{\"id\":\"8\"}]}")
				.serve("/me/likes", "{\"data\":[]}");
		// Graph requests now go to the local server, whose requests list the tests assert on.
		AsyncFacebookRunner.GRAPH_BASE_URL = graph.url("");
	}

	@After
	public void stopGraph() {
		graph.stop();
	}

	/**
	 * Activity.getPreferences in Main uses a file named after the class, so writing to "Main"
	 * gives the token Main reads at start.
	 */
	private static void storeToken(String token) {
		RuntimeEnvironment.getApplication().getSharedPreferences("Main", Context.MODE_PRIVATE).edit()
				.putString("access_token", token).putLong("access_expires", 0).commit();
	}

	private static ShadowActivity.IntentForResult awaitSignIn(Main main) {
		final ShadowActivity.IntentForResult[] started = { null };
		// Polls until Main starts an activity for result, keeps it, and checks that it is the
		// authorize action.
		AppHarness.await("the sign-in screen", () -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(Facebook.AUTHORIZE_ACTION, started[0].intent.getAction());
		return started[0];
	}

	@Test
	public void loginSendsTokenMeAndFriendsToThePageAndKeepsTheToken() {
		Main main = AppHarness.start();
		AppHarness.page(main).requestFBLogin();
		AppHarness.idle();
		ShadowActivity.IntentForResult signIn = awaitSignIn(main);
		// Before sign-in finishes, the page is given 'ERR' as the token.
		assertEquals("javascript:fb_atoken = 'ERR';", AppHarness.lastUrl(main));

		shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "tok1").putExtra("expires_in", "3600"));
		// The awaits follow the order the page is told things: token, then me, then friends
		// together with fbauth().
		AppHarness.awaitUrl(main, "fb_atoken = 'tok1'");
		assertEquals("javascript:fb_me={\"id\":\"7\",\"name\":\"Ana\"};", AppHarness.awaitUrl(main, "fb_me="));
		assertEquals("javascript:fb_friends={\"data\":[{\"id\":\"8\"}]}; fbauth();", AppHarness.awaitUrl(main, "fbauth()"));
		assertTrue(graph.requests.contains("/me?access_token=tok1"));
		assertEquals("tok1", main.getPreferences(Context.MODE_PRIVATE).getString("access_token", null));

		// A fresh instance on a new start must read the token back from preferences, not from
		// memory.
		TOTFacebook.sharedInstance = null;
		assertEquals("tok1", AppHarness.page(AppHarness.start()).fb_getAccessToken());
	}

	@Test
	public void aCancelledSignInSendsFberr() {
		Main main = AppHarness.start();
		AppHarness.page(main).requestFBLogin();
		shadowOf(main).receiveResult(awaitSignIn(main).intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:fberr();", AppHarness.awaitUrl(main, "fberr"));
	}

	@Test
	public void anOAuthErrorFromTheGraphAsksForAuthorizationAgain() {
		// An OAuthException reply to /me makes the stored token fail, and the test then expects a
		// new sign-in to start.
		graph.serve("/me", "{\"error\":{\"type\":\"OAuthException\",\"message\":\"expired\"}}");
		storeToken("old");
		Main main = AppHarness.start();
		AppHarness.page(main).requestFBLogin();
		AppHarness.idle();
		assertEquals("javascript:fb_atoken = 'old';", AppHarness.lastUrl(main));
		awaitSignIn(main);
		assertTrue(graph.requests.contains("/me?access_token=old"));
	}

	@Test
	public void aFeedAskedForDuringARequestWaitsItsTurn() {
		storeToken("old");
		Main main = AppHarness.start();
		JavascriptInterface page = AppHarness.page(main);
		// A 300 ms reply delay keeps /me in flight while the feed dialog is asked for.
		graph.delayMillis = 300;
		page.fb_getMe("");
		page.fb_sendFeedToWall("best lap", "http://example.com/", "pic.png");
		assertNull("queued behind the request", ShadowAlertDialog.getLatestAlertDialog());
		AppHarness.await("the feed dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("feed", shadowOf(feed).getTitle());
		assertTrue(shadowOf(feed).getMessage().toString().contains("description: best lap"));
		// The feed dialog sends nothing to the server, so only /me was requested.
		assertEquals(1, graph.requests.size());
		feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		page.fb_getFriends();
		// With the queue empty, the next request goes out without waiting.
		AppHarness.await("friends asked at once", () -> graph.requests.size() == 2);
	}

	@Test
	public void aRequestToAFriendAndAnAppNotificationAskThroughDialogs() {
		storeToken("old");
		Main main = AppHarness.start();
		AppHarness.page(main).fb_sendRequestToFriend("8", "http://example.com/race");
		AppHarness.idle();
		AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("feed", shadowOf(request).getTitle());
		assertTrue(shadowOf(request).getMessage().toString().contains("to: 8"));
		// Closing the first dialog with the negative button lets the next dialog show.
		request.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		AppHarness.page(main).fb_sendAppNotification("9");
		AppHarness.idle();
		AlertDialog notification = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("apprequests", shadowOf(notification).getTitle());
		assertTrue(shadowOf(notification).getMessage().toString().contains("to: 9"));
	}

	@Test
	public void logoutLeavesNoToken() {
		storeToken("old");
		Main main = AppHarness.start();
		assertEquals("old", AppHarness.page(main).fb_getAccessToken());
		AppHarness.page(main).fb_fblogout();
		AppHarness.idle();
		assertEquals("ERR", AppHarness.page(main).fb_getAccessToken());
	}

	@Test
	public void withoutNetworkTheAlertShowsAndTheQueueIsDropped() throws Exception {
		final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
		// Uncaught exceptions on any thread are collected, so a crash on the request thread fails
		// the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		storeToken("old");
		Main main = AppHarness.start();
		JavascriptInterface page = AppHarness.page(main);
		graph.delayMillis = 300;
		page.fb_getMe("");
		page.fb_getLikes();
		page.fb_getFriends();
		// Cuts the network while the delayed /me is in flight, with likes and friends queued
		// behind it.
		AppHarness.connect(false);
		AppHarness.await("the alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No Internet connection", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, graph.requests.size());
		assertEquals("the request thread ends cleanly", 0, crashes.size());
		// Puts back the default handler so later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler(null);

		AppHarness.connect(true);
		graph.delayMillis = 0;
		page.fb_getLikes();
		AppHarness.await("likes asked at once", () -> graph.requests.size() == 2);
		// Waits and idles so a dropped request, if it were still queued, would have time to reach
		// the server.
		Thread.sleep(200);
		AppHarness.idle();
		assertEquals("the dropped friends request is not sent", 2, graph.requests.size());
	}
}
