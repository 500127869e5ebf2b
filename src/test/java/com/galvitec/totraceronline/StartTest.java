/*
 * Checks Main's start and its web clients: the asset page and the bridge are loaded with the logo
 * shown, the loading image follows the page's start and finish, a finished page gets the screen
 * metrics, a failed load hides the web view behind an error dialog, and a page alert opens Main's
 * own dialog.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsWithLogoPageAndBridgeThenSendsMetricsWhenThePageLoaded() {
		Main main = AppHarness.start();
		assertEquals("file:///android_asset/main.html", AppHarness.lastUrl(main));
		assertNotNull(AppHarness.page(main));
		assertEquals(R.drawable.logo, shadowOf(main.imageObj.getDrawable()).getCreatedFromResId());
		assertNotNull(main.imageAni);

		// The clients are called directly, as the web view would call them on a device.
		shadowOf(main.wvBrowser).getWebViewClient().onPageStarted(main.wvBrowser, main.url, null);
		assertEquals(View.VISIBLE, main.imageLoading.getVisibility());
		shadowOf(main.wvBrowser).getWebViewClient().onPageFinished(main.wvBrowser, main.url);
		assertEquals(View.INVISIBLE, main.imageLoading.getVisibility());
		// The script is read once, right after the page finished.
		String js = AppHarness.lastUrl(main);
		assertTrue(js, js.contains("window.metrics.width = '" + main.metrics.get(1) + "'"));
		assertTrue(js, js.contains("sendMetrics( '" + main.metrics.get(0) + "'"));
		AppHarness.idle();
		// The content height is read after the looper has run and must equal the height the
		// captured script already carries.
		assertTrue(js, js.contains("window.metrics.height = '" + main.findViewById(android.R.id.content).getHeight() + "'"));
	}

	@Test
	public void aFailedPageLoadShowsTheErrorDialog() {
		Main main = AppHarness.start();
		shadowOf(main.wvBrowser).getWebViewClient().onReceivedError(main.wvBrowser, -2, "host lookup", main.url);
		assertEquals(View.INVISIBLE, main.wvBrowser.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertEquals("Please verify your internet connection", shadowOf(dialog).getMessage());
	}

	@Test
	public void aPageAlertShowsMainsAlertDialog() {
		Main main = AppHarness.start();
		final boolean[] confirmed = { false };
		// The result's receiver sets confirmed, so the test sees whether the alert was answered.
		JsResult result = new JsResult(r -> confirmed[0] = true);
		assertTrue(shadowOf(main.wvBrowser).getWebChromeClient().onJsAlert(main.wvBrowser, main.url, "lap record", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Alert", shadowOf(dialog).getTitle());
		assertEquals("lap record", shadowOf(dialog).getMessage());
		// The alert counts as answered without any button press.
		assertTrue(confirmed[0]);
	}
}
