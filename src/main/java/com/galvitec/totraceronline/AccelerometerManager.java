package com.galvitec.totraceronline;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Feeds accelerometer readings and shakes to an Accelerometer */
public class AccelerometerManager {
  // change of force, in m/s2 between two readings, taken as a shake
  private static final float THRESHOLD = 15.0f;

  private static SensorManager sensorManager;
  private static Sensor sensor;
  private static Accelerometer listener;
  private static boolean running = false;
  private static float lastForce = -1;

  public static boolean isListening() {
    return running;
  }

  public static boolean isSupported() {
    // Also keeps the sensor manager for a later stopListening.
    sensorManager = (SensorManager) Accelerometer.getContext().getSystemService(Context.SENSOR_SERVICE);
    return !sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
  }

  public static void startListening(Accelerometer accelerometer) {
    listener = accelerometer;
    // already registered: the new listener is handed on, with no second registration
    if (running) {
      return;
    }
    sensorManager = (SensorManager) Accelerometer.getContext().getSystemService(Context.SENSOR_SERVICE);
    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // Reset so that the first reading after a restart is not compared with one from before.
    lastForce = -1;
    // Stays false when there is no accelerometer or registration fails.
    running = sensor != null
      && sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME);
  }

  public static void stopListening() {
    // The listener is kept; readings stop once unregistered.
    running = false;
    if (sensorManager != null) {
      sensorManager.unregisterListener(sensorEventListener);
    }
  }

  private static SensorEventListener sensorEventListener = new SensorEventListener() {
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
      float x = event.values[0], y = event.values[1], z = event.values[2];
      // Magnitude of the acceleration. At rest it is about 9.8; a reading of 26 after that is a
      // change of 16.2, above 15, so a shake of 16.2 is reported.
      float force = (float) Math.sqrt(x * x + y * y + z * z);
      // the first reading only sets the force that the next one is compared with
      if (lastForce >= 0 && Math.abs(force - lastForce) > THRESHOLD) {
        // The shake is reported before the reading itself.
        listener.onShake(Math.abs(force - lastForce));
      }
      lastForce = force;
      listener.onAccelerationChanged(x, y, z);
    }
  };
}
