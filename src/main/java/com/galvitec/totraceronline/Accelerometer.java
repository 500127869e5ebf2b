/*
 * Turns raw accelerometer readings into screen-oriented axes and forwards them, with shake events,
 * to the Main activity. start registers this object with AccelerometerManager, which calls
 * onAccelerationChanged and onShake back; each reading passes through fixPoint before reaching
 * Main.sendAcceleration.
 */
package com.galvitec.totraceronline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class Accelerometer {
  public static Context myApp;
  private Main mainClass;

  public static Context getContext() {
    return myApp;
  }

  public Accelerometer(Context app) {
    myApp = app;
    // The context passed in must be the Main activity, or this cast throws ClassCastException.
    mainClass = (Main)myApp;
  }

  // Maps sensor axes to screen axes according to the current display rotation
  @SuppressLint("NewApi")
  public PointF fixPoint(PointF xySends) {
    float forceX, forceY, swapX;

    forceX=xySends.x;
    forceY=xySends.y;

    // Axes are first turned a quarter turn, then corrected for display rotation. Example:
    // ROTATION_90 with input (1,0) gives (0,-1), then (1,0). Below FROYO readings pass through
    // unchanged.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO) {
      swapX=forceX;
      forceX=forceY;
      forceY=-swapX;
      swapX=forceX;

      Display display = mainClass.getWindowManager().getDefaultDisplay(); 
      int deviceRot = display.getRotation();

      if(deviceRot==Surface.ROTATION_90) {
        forceX=-forceY;
        forceY=swapX;
      } else if(deviceRot==Surface.ROTATION_180) {
        forceX=-swapX;
        forceY=-forceY;
      } else if(deviceRot==Surface.ROTATION_270) {
        forceX=forceY;
        forceY=-swapX;
      }
    }
    return (new PointF(forceX, forceY));
  }

  public void onAccelerationChanged(float x, float y, float z) {
    PointF xySends, fixAxis;
    xySends = new PointF(x, y);
    fixAxis = fixPoint(xySends);
    mainClass.sendAcceleration(fixAxis.x, fixAxis.y, z);
  }

  public void onShake(float force) {
    mainClass.sendShake(force);
  }

  public void start() {
    if(AccelerometerManager.isSupported())
      AccelerometerManager.startListening(this);
  }

  public void stop() {
    if(AccelerometerManager.isListening())
      AccelerometerManager.stopListening();
  }
}
