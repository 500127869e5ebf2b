package com.galvitec.totraceronline;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in Robolectric: mvn -B -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Main main = Robolectric.buildActivity(Main.class).create().start().resume().visible().get();
		// Main loads the page at start; the JavaScript it sends follows only after onPageFinished.
		System.out.println("page loaded: " + shadowOf(main.wvBrowser).getLastLoadedUrl());
		// the WebView tells Main when the page has loaded, as a device's would
		shadowOf(main.wvBrowser).getWebViewClient().onPageFinished(main.wvBrowser, main.url);
		System.out.println("JavaScript sent: " + shadowOf(main.wvBrowser).getLastLoadedUrl());
	}
}
