/*
 * Feeds readings through Robolectric's sensor manager to Main and checks what reaches the page:
 * accelerations turned to match the display's rotation, shakes found from a jump between readings,
 * orientations, and the start and stop flags the page sets. Sensors are added between create and
 * resume, so the managers find them when they start listening on resume. The pause test checks
 * that no listener stays registered while paused or after destroy.
 */
package com.galvitec.totraceronline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
	private ActivityController<Main> controller;
	private Main main;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Sensor orientation;

	@SuppressWarnings("deprecation")
	@Before
	public void startWithSensors() {
		// the managers' static state outlives each test's application here
		AccelerometerManager.stopListening();
		OrientationManager.stopListening();
		controller = Robolectric.buildActivity(Main.class).create();
		main = controller.get();
		sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		sensors.addSensor(accelerometer);
		sensors.addSensor(orientation);
		controller.start().resume().visible();
	}

	private void send(Sensor sensor, float x, float y, float z) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).build(), sensor);
	}

	/**
	 * Sets the display rotation, then sends the same reading (1, 2, 3), so the four results differ
	 * only by rotation.
	 */
	private String accelerationAt(int rotation) {
		shadowOf(main.getWindowManager().getDefaultDisplay()).setRotation(rotation);
		send(accelerometer, 1f, 2f, 3f);
		return AppHarness.lastUrl(main);
	}

	@Test
	public void accelerationIsTurnedWithTheDisplay() {
		// At rotation 0 the page gets (y, -x, z), here (2, -1, 3); at 90 the reading passes
		// unchanged, at 180 it becomes (-y, x, z) and at 270 (-x, -y, z); z is never turned.
		assertEquals("javascript:sendAcceleration('2.0', '-1.0', '3.0');", accelerationAt(Surface.ROTATION_0));
		assertEquals("javascript:sendAcceleration('1.0', '2.0', '3.0');", accelerationAt(Surface.ROTATION_90));
		assertEquals("javascript:sendAcceleration('-2.0', '1.0', '3.0');", accelerationAt(Surface.ROTATION_180));
		assertEquals("javascript:sendAcceleration('-1.0', '-2.0', '3.0');", accelerationAt(Surface.ROTATION_270));
	}

	@Test
	public void aSuddenChangeOfForceIsAShakeAndTheFlagsHoldEventsBack() {
		JavascriptInterface page = AppHarness.page(main);
		// Acceleration is stopped so only shakes reach the page; the loaded page's URL staying
		// last shows that nothing was sent.
		page.stopAcceleration();
		AppHarness.idle();
		// The first reading only sets the baseline.
		send(accelerometer, 0f, 0f, 10f);
		assertEquals("file:///android_asset/main.html", AppHarness.lastUrl(main));
		send(accelerometer, 0f, 0f, 12f);
		assertEquals("a small change is no shake", "file:///android_asset/main.html", AppHarness.lastUrl(main));
		// A rise from 12 to 30 is a shake of size 18, the difference between the two readings.
		send(accelerometer, 0f, 0f, 30f);
		assertEquals("javascript:sendShake('18.0');", AppHarness.lastUrl(main));

		page.stopShake();
		AppHarness.idle();
		// With shakes stopped, a fall from 30 to 5 sends nothing.
		send(accelerometer, 0f, 0f, 5f);
		assertEquals("javascript:sendShake('18.0');", AppHarness.lastUrl(main));
		page.startShake();
		page.startAcceleration();
		AppHarness.idle();
		// Acceleration goes out again and is the last thing sent for this reading.
		send(accelerometer, 0f, 0f, 30f);
		assertTrue(AppHarness.lastUrl(main).startsWith("javascript:sendAcceleration("));
	}

	@Test
	public void orientationGoesToThePageWhileStarted() {
		send(orientation, 10f, 20f, 30f);
		assertEquals("javascript:sendOrientation('10.0', '20.0', '30.0');", AppHarness.lastUrl(main));
		// While stopped, a new reading leaves the last orientation sent in place; after
		// startOrientation the same reading goes out.
		AppHarness.page(main).stopOrientation();
		AppHarness.idle();
		send(orientation, 40f, 50f, 60f);
		assertEquals("javascript:sendOrientation('10.0', '20.0', '30.0');", AppHarness.lastUrl(main));
		AppHarness.page(main).startOrientation();
		AppHarness.idle();
		send(orientation, 40f, 50f, 60f);
		assertEquals("javascript:sendOrientation('40.0', '50.0', '60.0');", AppHarness.lastUrl(main));
	}

	@Test
	public void pauseStopsTheSensorsResumeStartsThemAnewAndDestroyLeavesNoListener() {
		// A strong reading before the pause, so that keeping it as the baseline after resume would
		// make the next 0 a jump of 30.
		send(accelerometer, 0f, 0f, 30f);
		controller.pause();
		assertTrue("nothing listens while paused", sensors.getListeners().isEmpty());
		controller.resume();
		assertTrue(AccelerometerManager.isListening());
		assertTrue(OrientationManager.isListening());
		AppHarness.page(main).stopAcceleration();
		AppHarness.idle();
		String before = AppHarness.lastUrl(main);
		send(accelerometer, 0f, 0f, 0f);
		assertEquals("a resumed session's first reading is no shake", before, AppHarness.lastUrl(main));
		controller.pause().stop().destroy();
		assertTrue(sensors.getListeners().isEmpty());
	}
}
