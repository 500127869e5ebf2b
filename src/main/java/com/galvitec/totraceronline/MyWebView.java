package com.galvitec.totraceronline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/** Custom webview instance for intercepting touch events */
public class MyWebView extends WebView{
     Context context;
     public MyWebView(Context context, AttributeSet attrs){
          super(context, attrs);
     }

     // avoid scroll of page event
     public void onScrollChanged(int l, int t, int oldl, int oldt){           
     }

     // keep JavaScript timers running: pausing is ignored
     @Override
     public void pauseTimers(){
     }
     
     // timers are never paused, nothing to resume
     @Override
     public void resumeTimers(){
     }
     
    

    //disable page scroll event
    public boolean onTouchEvent(MotionEvent event) {
    	// Move events never reach the WebView, so the page cannot scroll. Other actions are
    	// handled normally, and every event is reported as consumed, so the activity never sees
    	// it.
    	if(event.getAction() != MotionEvent.ACTION_MOVE) {
              super.onTouchEvent(event);
         }
         return true;
    }

    //disable page scroll event
     public boolean onTrackballEvent(MotionEvent event) {
    	 // Trackball moves are dropped in the same way.
    	 if(event.getAction() != MotionEvent.ACTION_MOVE) {
              super.onTrackballEvent(event);
         }
         return true;
    }
   
     
}
