package com.galvitec.totraceronline;

import android.content.Context;

public class Orientation {
    /**
     * Static: each new Orientation replaces the context that getContext returns.
     */
    public static Context myApp;
  	private Main mainClass;

    /** Returns the application Context */
    public static Context getContext() {
        return myApp;
    }

    /** Class Constructor */
    public Orientation(Context app) {
        myApp = app;
        mainClass = (Main) myApp;
    }

    //for orientation
    public void onOrientationChanged(float azimuth, float pitch, float roll) {
      mainClass.sendOrientation(azimuth, pitch, roll);
    }

    /** Start listening for orientation events */
    public void start() {
      // Without sensor support this does nothing, and no orientation reaches the page.
      if (OrientationManager.isSupported()) {
        OrientationManager.startListening(this);
      }
    }

    /** Stop listening for orientation events */
    public void stop() {
      if (OrientationManager.isListening()) {
        OrientationManager.stopListening();
      }
    }


}
