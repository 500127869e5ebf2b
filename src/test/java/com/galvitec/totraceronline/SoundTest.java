/*
 * Checks how the page's sound calls, made directly or as records in the batch update list, reach
 * Android's SoundPool: which raw resource plays, at what volume and loop, and in what order the
 * rate, volume and stop calls come. A shadow that records those stream calls is installed for the
 * whole class, and reflection reaches the pool inside Main's SoundManager. The length of a
 * vibration is checked as well.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundTest.RecordingSoundPool.class)
public class SoundTest {
	/** Records the stream calls that the plain shadow lets pass unseen. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * Static, so it collects across tests; each test clears it before starting Main.
		 */
		static final List<String> calls = new ArrayList<String>();

		@Implementation
		protected void stop(int streamId) {
			calls.add("stop " + streamId);
		}

		@Implementation
		protected void setRate(int streamId, float rate) {
			calls.add("rate " + streamId + " " + rate);
		}

		@Implementation
		protected void setVolume(int streamId, float left, float right) {
			calls.add("volume " + streamId + " " + left);
		}
	}

	/**
	 * Reads SoundManager's private mSoundPool field to get the pool Main plays into, then its
	 * shadow for the playback records.
	 */
	private static ShadowSoundPool pool(Main main) throws Exception {
		Field field = SoundManager.class.getDeclaredField("mSoundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(main.sndManager));
	}

	@Test
	public void thePageStartsSetsAndStopsSounds() throws Exception {
		RecordingSoundPool.calls.clear();
		Main main = AppHarness.start();
		JavascriptInterface page = AppHarness.page(main);
		// Sound 3 plays R.raw.eng_low; direct calls use thousandths, so 500 is volume 0.5, and the
		// last argument 1 makes it loop, shown as -1.
		page.startSound(3, 500, 1);
		AppHarness.idle();
		ShadowSoundPool.Playback playback = pool(main).getResourcePlaybacks(R.raw.eng_low).get(0);
		assertEquals(0.5f, playback.leftVolume, 0f);
		assertEquals("loops", -1, playback.loop);
		page.soundRate(3, 1500);
		// soundSet makes two calls, rate 2.0 from 2000 before volume 0.25 from 250.
		page.soundSet(3, 250, 2000);
		page.stopSound(3);
		// This rate comes after stopSound, and the total of four calls shows it made no call.
		page.soundRate(3, 1000);
		AppHarness.idle();
		assertEquals(4, RecordingSoundPool.calls.size());
		assertTrue(RecordingSoundPool.calls.get(0).matches("rate \\d+ 1.5"));
		assertTrue(RecordingSoundPool.calls.get(1).matches("rate \\d+ 2.0"));
		assertTrue(RecordingSoundPool.calls.get(2).matches("volume \\d+ 0.25"));
		assertTrue(RecordingSoundPool.calls.get(3).matches("stop \\d+"));
	}

	@Test
	public void theBatchListPlaysSetsAndStopsSounds() throws Exception {
		RecordingSoundPool.calls.clear();
		Main main = AppHarness.start();
		// Batch values are in millionths: the first record plays sound 1, R.raw.bell, once at 0.8;
		// the second sets rate 1.2 and then volume 0.3; the second list's record brings the stop.
		AppHarness.page(main).glObjUpdateList(new int[] { -5000000, 1000000, 800000, 0, -4000000, 1000000, 300000, 1200000 },
				new int[] { -6000000, 1000000 });
		AppHarness.idle();
		// The lists are applied by drawing a frame, here with a recorder whose calls nobody reads.
		main.glRenderer.onDrawFrame(AppHarness.recordingGl(new ArrayList<String>()));
		ShadowSoundPool.Playback playback = pool(main).getResourcePlaybacks(R.raw.bell).get(0);
		assertEquals(0.8f, playback.leftVolume, 0.0001f);
		assertEquals("plays once", 0, playback.loop);
		assertEquals(3, RecordingSoundPool.calls.size());
		assertTrue(RecordingSoundPool.calls.get(0).matches("rate \\d+ 1.2"));
		assertTrue(RecordingSoundPool.calls.get(1).matches("volume \\d+ 0.3"));
		assertTrue(RecordingSoundPool.calls.get(2).matches("stop \\d+"));
	}

	@Test
	public void vibrateZeroVibratesATenthOfASecond() {
		Main main = AppHarness.start();
		// A length of 0 vibrates for 100 ms, while 40 is used as given.
		AppHarness.page(main).vibrate(0);
		AppHarness.idle();
		assertEquals(100, shadowOf(main.vibrator).getMilliseconds());
		AppHarness.page(main).vibrate(40);
		AppHarness.idle();
		assertEquals(40, shadowOf(main.vibrator).getMilliseconds());
	}
}
