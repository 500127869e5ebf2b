/*
 * Registers one shared listener for the orientation sensor and forwards each reading to the
 * current Orientation listener. All state is static. startListening registers only once, and later
 * calls only swap the listener. stopListening unregisters and allows a fresh start.
 */
package com.galvitec.totraceronline;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Feeds azimuth, pitch and roll to an Orientation */
public class OrientationManager {
  private static SensorManager sensorManager;
  private static Sensor sensor;
  private static Orientation listener;
  private static boolean running = false;

  public static boolean isListening() {
    return running;
  }

  @SuppressWarnings("deprecation")
  public static boolean isSupported() {
    // Also stores the sensor manager, which stopListening may use later.
    sensorManager = (SensorManager) Orientation.getContext().getSystemService(Context.SENSOR_SERVICE);
    return !sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).isEmpty();
  }

  @SuppressWarnings("deprecation")
  public static void startListening(Orientation orientation) {
    listener = orientation;
    // already registered: the new listener is handed on, with no second registration
    if (running) {
      return;
    }
    sensorManager = (SensorManager) Orientation.getContext().getSystemService(Context.SENSOR_SERVICE);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    // Stays false when the device has no such sensor or registration fails, so a later call tries
    // again.
    running = sensor != null
      && sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
  }

  public static void stopListening() {
    running = false;
    if (sensorManager != null) {
      sensorManager.unregisterListener(sensorEventListener);
    }
  }

  private static SensorEventListener sensorEventListener = new SensorEventListener() {
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
      // Each event goes to whichever listener startListening set last.
      listener.onOrientationChanged(event.values[0], event.values[1], event.values[2]);
    }
  };
}
