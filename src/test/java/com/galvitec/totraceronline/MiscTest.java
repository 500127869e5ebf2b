/*
 * Checks the bridge's one-line calls: image and ad visibility, the _TRfafc reply carrying
 * main.phid, opening a link as a view intent for another activity, and closing the app, which
 * sends the page a kill and finishes Main.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {
	@Test
	public void theBridgesSmallCalls() {
		Main main = AppHarness.start();
		JavascriptInterface page = AppHarness.page(main);
		page.closeImg();
		page.showAd();
		page.cookieSync();
		// One idle runs all three queued calls before any check.
		AppHarness.idle();
		assertEquals(View.INVISIBLE, main.imageObj.getVisibility());
		assertEquals(View.VISIBLE, main.ad.getVisibility());
		page.hideAd();
		AppHarness.idle();
		assertEquals(View.INVISIBLE, main.ad.getVisibility());

		// The reply passes main.phid quoted as a string.
		page._TRfafc();
		AppHarness.idle();
		assertEquals("javascript:_TRfafb('" + main.phid + "');", AppHarness.lastUrl(main));

		page.openBrowser("http://example.com/news");
		AppHarness.idle();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/news", browser.getDataString());

		page.closeApp();
		AppHarness.idle();
		assertTrue(AppHarness.lastUrl(main).contains("sendKill();"));
		assertTrue(main.isFinishing());
	}
}
