/*
 * Drives Main's touch and key handlers and checks that each reaches the page as a JavaScript URL,
 * then that destroying the activity sends the page a kill and stops any further sends.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
	@Test
	public void touchesAndKeysGoToThePageAndClosingSendsKill() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		// Down, move and up become glTouchStart, glTouchMove and glTouchEnd, carrying the event's
		// float coordinates.
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
		assertEquals("javascript:glTouchStart(10.0, 20.0);", AppHarness.lastUrl(main));
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 11f, 22f, 0));
		assertEquals("javascript:glTouchMove(11.0, 22.0);", AppHarness.lastUrl(main));
		main.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12f, 24f, 0));
		assertEquals("javascript:glTouchEnd(12.0, 24.0);", AppHarness.lastUrl(main));

		// Menu, back and search each call their own page function.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals("javascript:androidBtnMenu();", AppHarness.lastUrl(main));
		main.onBackPressed();
		assertEquals("javascript:androidBtnBack();", AppHarness.lastUrl(main));
		main.onSearchRequested();
		assertEquals("javascript:androidBtnSearch();", AppHarness.lastUrl(main));

		// After destroy the page gets sendKill and flagAppActive is false, so the later back press
		// sends nothing and the kill stays last.
		controller.pause().stop().destroy();
		assertTrue(AppHarness.lastUrl(main).contains("sendKill();"));
		assertFalse(main.flagAppActive);
		main.onBackPressed();
		assertTrue("nothing goes to a closed page", AppHarness.lastUrl(main).contains("sendKill();"));
	}
}
