/*
 * Hosts a game that runs as a web page inside wvBrowser, and connects that page to the device.
 * Native input (touches, keys, accelerometer and orientation readings, lifecycle events) is passed
 * to the page by loading javascript: URLs that call page functions. The page calls back into Java
 * through the object registered under the name androidapp, and in this class through the ajax,
 * sound, file, billing and Facebook methods. Each send method checks flagAppActive first;
 * onDestroy clears it after a final kill message, so later callbacks no longer reach the page.
 * onCreate builds the sensors, sound pool, metrics table and web view that every other method
 * relies on.
 */
package com.galvitec.totraceronline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.google.ads.AdView;
import com.galvitec.api.facebook.TOTFacebook;
import com.galvitec.billing.Billing;
import com.galvitec.tools.ajaxrequest.TOTAjaxRequest;
import com.galvitec.tools.network.TOTNetwork;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import me.lorlato.api.Kiip;

@SuppressLint("NewApi")
public class Main extends Activity {
	public AdView ad;
	//--- MAIN APP
	public Handler mHandler = new Handler();
	public MyWebView wvBrowser;
  
	//--- SOUNDS
	public SoundManager sndManager = new SoundManager(); 		//frequently played sounds
	/**
	 * Keyed by the resid argument of startSound and stopSound, with one MediaPlayer per key, so
	 * replaying a key seeks that same player instead of starting an overlapping stream as
	 * sndManager does.
	 */
	public HashMap <Integer, MediaPlayer> sounds; 			//non overlaping sounds
	
	//--- IMAGE LOADING
	public ImageView imageObj;
	
	//---IMAGE based on load
	public ImageView imageLoading;
  public AnimationDrawable imageAni;
	
  //--- TELEPHONE MANAGER
	public TelephonyManager telephonyManager;	
	public String phid;
	
	//--- GLREnderer
	public GLSurfaceView glSurface;
	
	//--- keep application running or not
	public Boolean flagAppActive = true;
	
	//---- Accelerometer
	public Accelerometer acl;
	/**
	 * Gates sendAcceleration together with flagAppActive; clearing it mutes accelerometer readings
	 * to the page while the sensor keeps running.
	 */
	public Boolean flagSendAcceleration = true;
	//---- Orientation
	public Orientation ort;
	public Boolean flagSendOrientation = true;
	
  //--- Vibration
  public Vibrator vibrator;
	
  //--- GL
  public GlRenderer glRenderer;
  
  //--- Shake
  public Boolean flagSendShake = true;
  
  //--- BILLING
  public Billing billing = null;
  
  //--- blank page
  public String urlblank = "file:///android_asset/blank.html";
  /**
   * Loaded last in onCreate; urlblank replaces it in onDestroy so the game page is unloaded.
   */
  public String url = "file:///android_asset/main.html";
  
  /**
   * Keys 0 to 3 hold the OS release, width in pixels, height in pixels and density in dpi, all as
   * strings, filled once in onCreate and read by sendMetrics.
   */
  public HashMap <Integer, String> metrics;
  
  // --------------------------------------------------- FACEBOOK -----------------------------------------
  public final String FBERROR = "ERR";
  /**
   * Set by requestFBLogin and cleared only when a friends list arrives without error; while it is
   * false fb_receiveResult ignores every result, so callbacks outside a login chain do nothing.
   */
  public boolean FBrequested = false;
  /**
   * When true, each Facebook request and response is written to the log at error level.
   */
  public boolean FBLogging = false;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	//billing
    	billing = new Billing(this);
    	
    	//NETWORK / FACEBOOK
    	TOTNetwork.mActivity = this;
    	// TOTNetwork and TOTFacebook receive this activity before their shared instances are
    	// created.
    	TOTNetwork.shared();
    	new TOTAjaxRequest(this);
    	
    	TOTFacebook.mActivity = this;
    	TOTFacebook.shared();
    	    
    	// Must come before every findViewById call below, which would otherwise find no views.
    	setContentView(R.layout.main);
    	
    	// base image
    	imageObj = (ImageView) findViewById(R.id.ImageObj);
    	imageObj.setImageResource(R.drawable.logo);
    	 
    	//--- check if device has phonemodule
    	telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	phid =  telephonyManager.getDeviceId();
    	//--- Image loading
    	imageLoading = (ImageView) findViewById(R.id.ImageLoading);
    	imageLoading.setVisibility(View.GONE);
    	imageLoading.setBackgroundResource(R.drawable.watch);
    	// The cast requires the watch drawable to be an animation; onWindowFocusChanged starts it.
    	imageAni = (AnimationDrawable) imageLoading.getBackground();
    	
    	// SOUNDS
  		sndManager.init(this);
    	// Indices 0 to 4 are the ids later passed to sndManager; onDestroy stops indices 3 and 4
    	// before releasing the pool.
    	sndManager.add(0, R.raw.click);
  		sndManager.add(1, R.raw.bell);
  		sndManager.add(2, R.raw.go);
  		sndManager.add(3, R.raw.eng_low);
  		sndManager.add(4, R.raw.eng_hi);
  		
  		 // Set cookies
      CookieSyncManager.createInstance(this);
      CookieSyncManager.getInstance().startSync();
      // ceate webview and intercept events
      wvBrowser = (MyWebView) findViewById(R.id.vwBrowser);
      wvBrowser.getSettings().setJavaScriptEnabled(true);
      wvBrowser.setVerticalScrollBarEnabled(false); 
      wvBrowser.setBackgroundColor(Color.TRANSPARENT);
      wvBrowser.setWebViewClient(new MyWebViewClient(this));
      wvBrowser.setWebChromeClient(new MyWebChromeClient(this));
      // Lets page scripts reach Java as window.androidapp.
      wvBrowser.addJavascriptInterface(new JavascriptInterface(this), "androidapp");

  	  //---- GL INIT
  	  glInit();
      //-------- Accelerometer
      acl = new Accelerometer(this);
      
      //-------- Orientation
      ort = new Orientation(this);
      // The orientation sensor is stopped right after creation; onResume starts both sensors.
      ort.stop();
      
      // -------- Vibrator
      vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      
      ad = (AdView) findViewById(R.id.ad);
      ad.setVisibility(View.INVISIBLE);
      
      // prepare Metrics
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      DisplayMetrics met = new DisplayMetrics();
      display.getMetrics(met);
      
      // For a 720 by 1280 screen at 320 dpi, keys 1 to 3 hold "720", "1280" and "320".
      metrics = new HashMap < Integer , String > ();
      metrics.put(0, Build.VERSION.RELEASE);
      metrics.put(1, Integer.toString(met.widthPixels));
      metrics.put(2, Integer.toString(met.heightPixels));
      metrics.put(3, Integer.toString(met.densityDpi));
      
      //--- MAIN GAME
      wvBrowser.loadUrl(url);
  }

  /** Ajax request function */
  public void ajax(String str, String callback){
	TOTAjaxRequest.ajax(str, callback);
  }
  /** Search button click event */
  public boolean onSearchRequested(){
		// Returning false suppresses the platform search UI; the page alone handles the key.
		sendSearch();
    return false;
  }

	
  public void onWindowFocusChanged(boolean hasFocus) {
    // Runs on every focus change, gained or lost, and does not call the superclass.
    imageAni.start();
  }
  
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards every activity result so the Facebook login flow can complete.
    TOTFacebook.shared().authorizeCallback(requestCode, resultCode, data);
  }
  
  @Override
  public void onPause() {
  	// the sensors rest while paused; onResume starts them again
  	acl.stop();
  	ort.stop();
  	super.onPause();
  }
  
  public void onStart() {
  	super.onStart(); 
  	// Billing is null-checked before each lifecycle call in onStart, onStop and onDestroy.
  	if (billing != null)
  		billing.onStart();
  }
  
  public void onStop() {
  	if (billing != null)
  		billing.onStop();
  	super.onStop();
  }
  
  @Override
  public void onDestroy() {
		if (billing != null)
			billing.onDestroy();
  	wvBrowser.loadUrl(urlblank);
  	// sendKill runs while flagAppActive is still true, since it checks the flag; the flag is
  	// cleared right after, silencing all later sends.
  	sendKill();
  	flagAppActive = false;
  	// Looping streams are stopped before release, because stop does nothing once the pool is null.
  	sndManager.stop(3);
		sndManager.stop(4);
		vibrator.cancel();
		sndManager.release();
		acl.stop();
		ort.stop();
		super.onDestroy();
		super.finish();
  }
  
  @Override
  public void onResume() {
	  acl.start();
	  ort.start();
      super.onResume();
  }
	
  @Override
  	public boolean onKeyDown(int keyCode, KeyEvent event) {
  		
  		// The menu key reaches the page, and default key handling still runs afterwards.
  		if (keyCode == KeyEvent.KEYCODE_MENU) {
  			sendMenu();
  		}
  		return super.onKeyDown(keyCode, event);
  	}

	
	// called on touch event
  	
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Blocks the calling thread for 50 ms before each touch event is forwarded.
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		float x,y;
		x = event.getX();
		y = event.getY();
			
		// A press at (100.0, 200.0) loads javascript:glTouchStart(100.0, 200.0);. Other actions,
		// such as cancel, are dropped, yet the event is always reported as handled.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			wvBrowser.loadUrl("javascript:glTouchMove(" + x + ", " + y +");");
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			wvBrowser.loadUrl("javascript:glTouchEnd(" + x + ", " + y +");");
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			wvBrowser.loadUrl("javascript:glTouchStart(" + x + ", " + y +");");
		}
		return true;
	}

  
  /**
   * GL INIT
   */
  public void glInit() {
	// Instantiate the view  
    glSurface = (GLSurfaceView) findViewById(R.id.surface_view);
    // create renderer
    glRenderer = new GlRenderer(this);
    // assign renderer
    glSurface.setRenderer(glRenderer);
    // prevent device sleeping
    glSurface.setKeepScreenOn(true);
    // The surface starts hidden and keeps the screen on while it is shown.
    glSurface.setVisibility(View.INVISIBLE);
  }
  
  
  public void glRestart() {
	  Log.d("resetFunc", "hello restart 1");
	  GlRenderer tmpRenderer = new GlRenderer(this);
	  Log.d("resetFunc", "hello restart 2");
	  // a surface view takes one renderer only, so the new renderer gets a new surface in the old one's place
	  GLSurfaceView oldSurface = glSurface;
	  ViewGroup parent = (ViewGroup) oldSurface.getParent();
	  glSurface = new GLSurfaceView(this);
	  // Reusing the old id lets later findViewById calls find the replacement; it is inserted at
	  // the old index with the old layout params before the old view is removed, so its position
	  // and size stay the same.
	  glSurface.setId(R.id.surface_view);
	  if (parent != null) {
		  parent.addView(glSurface, parent.indexOfChild(oldSurface), oldSurface.getLayoutParams());
		  parent.removeView(oldSurface);
	  }
	  glSurface.setRenderer(tmpRenderer);
	  Log.d("resetFunc", "hello restart 2.5");
	  glRenderer = null;
	  Log.d("resetFunc", "hello restart 3");
	  glSurface.setKeepScreenOn(true);
	  Log.d("resetFunc", "hello restart 4");
	  glSurface.setVisibility(View.INVISIBLE);
	  Log.d("resetFunc", "hello restart 5");
	  glRenderer = tmpRenderer;
  }
  
 
  /** Back button click event */
  public void onBackPressed() {
	// The superclass is not called, so Back never closes the activity on its own; the page
	// decides.
	sendBack();
  }

  /**
   * Send data to devive
   */
  public void sendShake(float force) {
	  if(flagSendShake && flagAppActive) {
		  // The force is sent as a quoted string: 2.5 becomes sendShake('2.5').
		  wvBrowser.loadUrl("javascript:sendShake('" + force + "');");
	  }
  }
  
  public void sendAcceleration(float x, float y, float z) {
	  if(flagSendAcceleration && flagAppActive) {
		  // All three axes are sent as quoted strings, in the order the accelerometer reports
		  // them.
		  wvBrowser.loadUrl("javascript:sendAcceleration('" + x + "', '" +   y + "', '" + z + "');");
	  }
  }
  
  public void sendOrientation(float x, float y, float z) {
	  if(flagSendOrientation && flagAppActive) {
		  wvBrowser.loadUrl("javascript:sendOrientation('" + x + "', '" +   y + "', '" + z + "');");
	  }
  }
  
  public void sendMenu() {
	  if(flagAppActive) {
		  wvBrowser.loadUrl("javascript:androidBtnMenu();");
	  }
  }
  
  public void sendBack() {
	  if(flagAppActive) {
		  wvBrowser.loadUrl("javascript:androidBtnBack();");
	  }
  }
  
  public void sendSearch() {
	  if(flagAppActive) {
		  wvBrowser.loadUrl("javascript:androidBtnSearch();");
	  }
  }
  
  public void sendKill() {
	  if(flagAppActive) {
		  // Calls the page's sendKill, then sets window.kill to 1.
		  wvBrowser.loadUrl("javascript:(function() {" +
				  				"  sendKill();" +
				  				"  window.kill = 1;" +
		  					" })()");
	  }
  }
  
  public void sendMetrics() {
	  if(flagAppActive) {
		  // Needs window.metrics to exist in the page. With the sample above, the width is set to
		  // '720' and sendMetrics receives the same four strings.
		  wvBrowser.loadUrl("javascript:(function() {" +
	  							"   window.metrics.version = '"+metrics.get(0)+"';" +
					  		 	"  window.metrics.width = '"+metrics.get(1)+"';" +
					  		 	"  window.metrics.height = '"+metrics.get(2)+"';" +
					  		 	"  window.metrics.density = '"+metrics.get(3)+"';" +
				  				"  sendMetrics( '"+metrics.get(0)+"', '"+metrics.get(1)+"', '"+metrics.get(2)+"', '"+metrics.get(3)+"' );" +		
		  					" })()");
	 }
  }
  
  public void sendVibrate(int time) {
	  if(flagAppActive) {
		  // The time is in milliseconds.
		  vibrator.vibrate(time);
	  }
  }
  public void startSound(int resid, int start, boolean loop) {
	  if(flagAppActive) {
		  //--- play
		  MediaPlayer mp = sounds.get(resid);
		  // A player that is already playing is only seeked to start, and its loop setting stays
		  // as it was; otherwise loop is set, then it seeks and starts. The start offset is in
		  // milliseconds.
		  if (mp.isPlaying()) {
			 mp.seekTo(start);
		  } else {
			  mp.setLooping(loop);
			  mp.seekTo(start);
			  mp.start();
		  }
	  }
  }
  
  public void stopSound(int resid) {
	  //--- stop
	  MediaPlayer mp = sounds.get(resid);
	  if (mp.isPlaying()) {
		  // Pausing keeps the position, but startSound always seeks before resuming.
		  mp.pause();
	  }
  }
  
  public void stopAllSounds() {
	 for (Map.Entry<Integer, MediaPlayer> e : sounds.entrySet()) {
	    	// An error from any one player is swallowed, so the remaining players still get
	    	// paused.
	    	try {
	    		MediaPlayer mp = e.getValue();
	    		  if (mp.isPlaying()) {
	    			  mp.pause();
	    		  }
	    	} catch(Exception err) {}
	    }
  }
  
  public void alert(String message) {
    // Not cancelable, so only the OK button closes it.
    new AlertDialog.Builder(this)
      .setTitle("Alert")
      .setMessage(message)
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
    		  dialog.cancel();
          }
    })
    .setCancelable(false)
    .create()
    .show();
  }
  
  public void alertError404() {
	  new AlertDialog.Builder(this)
      .setTitle("Error")
      .setMessage("Please verify your internet connection")
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
    		  dialog.cancel();
    		  // Calls onDestroy directly, which unloads the page, releases sounds and finishes the
    		  // activity.
    		  onDestroy();
          }
    })
    .setCancelable(false)
    .create()
    .show();
  }
  
  public void ajaxResponse(final String[] responseArr) { 
	  // responseArr[0] is the payload and responseArr[1] the page function name: {"{a:1}", "done"}
	  // loads javascript:done({a:1});, while a payload of "status=0" in any letter case calls
	  // jserror instead.
	  if(responseArr[0].equalsIgnoreCase("status=0")){ 
		  sendAjaxError(); 
	  } else { 
		  if((flagAppActive)){
			  wvBrowser.loadUrl("javascript:"+responseArr[1]+"(" + responseArr[0] + ");"); 
		  } 
	 } 
  }
  public void sendAjaxError(){
	  if(flagAppActive){ 
		  wvBrowser.loadUrl("javascript:jserror();"); 
	  } 
  }
  
  public void saveFile(String filename, String data) {
  	try {
			// MODE_PRIVATE replaces any existing file of that name with data.
			FileOutputStream fOut = openFileOutput(filename, MODE_PRIVATE);
			fOut.write(data.getBytes());
			
			fOut.flush();
			fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
  }
  
  public String getFile(String filename) {
  	// Stays empty if the file is missing or unreadable; otherwise the file is read in 1024-char
  	// chunks and decoded with the platform default charset.
  	String aBuffer = "";
  	try {
  	    InputStream in = this.openFileInput(filename);

  	    if (in != null) {
  	        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
  	        char[] str = new char[1024];
  	        int n;
  	        
  	        while ((n = reader.read(str)) != -1) {
  	            aBuffer += new String(str, 0, n);
  	        }

  	        in.close();
  	    }
  	} catch (FileNotFoundException e) {
  	    e.printStackTrace();
  	} catch (IOException e) {
  	    e.printStackTrace();
  	}
  	return aBuffer;
  }
  
  public void payPurchase(String productId) {
	  Billing.staticPayPurchase(productId);
  }
  
  public boolean paidChallenge() {
	  boolean val = false;
	  // Every purchase is scanned, and a single case-insensitive match of prod4 makes the result
	  // true.
	  final String prodname = "prod4";
	  final String[] list = Billing.staticGetPurchases();
	  for(int i=0; i<list.length; i++){
		  if(list[i].equalsIgnoreCase(prodname)){ 
			  val = true;
		  } 
	  }
	  return val;
  }
  
  public void paymentDone(String productId) {
	String free = "0";
	// free is 1 only for prod5 in any letter case; it is passed as a number and the product id as
	// a quoted string.
	final Boolean isnotgift = (productId.equalsIgnoreCase("prod5"));
	if (isnotgift) {
	  free = "1";
	}  
	wvBrowser.loadUrl("javascript:_TRfffe1(" + free + ", '" + productId + "');");
  }
//--------------------------------------------------------Facebook functions----------------------------------
  
  
  public void requestFBLogin() {
	  // Starts the chain fb_receiveResult continues: token, then authorization if needed, then the
	  // user profile, then friends, then fbauth in the page.
	  FBrequested = true;
	  
	  String atoken = fb_getAccessToken();
	  // The token is pushed into the page even when it is the ERR marker.
	  wvBrowser.loadUrl("javascript:fb_atoken = '"+ atoken +"';");
	  if(FBLogging) {
		  Log.e("FACEBOOK token iserror", atoken.equals(FBERROR) ? "error" : "ok");
	  }
	  if(atoken.equals(FBERROR)){
		  fb_requestAutorization();
	  } else {
		  fb_getMe("");
	  }
  }
  
  public boolean fb_message_error(String message) {
	  boolean erro = false;
	  // A message counts as an error if it contains both "error" and "OAuthException", or if it
	  // equals ERR, ignoring case.
	  if((message.indexOf("error") > -1) && (message.indexOf("OAuthException") > -1)) {
		  erro = true;
	  }
	  if(message.equalsIgnoreCase(FBERROR)) {
		  erro = true;
	  }
	  return erro;
  }
  
  // receiver: getMe, authorization, friends
  public void fb_receiveResult(String message, int type) {
	  // On a profile error it asks for authorization again; on a profile it stores fb_me and
	  // fetches friends; on a login token it stores fb_atoken and fetches the profile; on a login
	  // error it calls fberr; on friends it stores fb_friends, calls fbauth and ends the chain. A
	  // friends error leaves FBrequested set.
	  if(FBrequested == true) {
		  if(type == TOTFacebook.TYPE_ME) {
			  if(FBLogging) {
				  Log.e("FACEBOOK response", "fb_getMe " + message);
			  }
			  if(fb_message_error(message)) {
				  final Thread th = new Thread(new Runnable() {
				        public void run() {
				        	fb_requestAutorization();
				        }
				    });
				    try {
						// The 500 ms sleep blocks the calling thread before the next step starts
						// on a new thread.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					th.start();
			  } else {
				  wvBrowser.loadUrl("javascript:fb_me=" + message + ";");
				  final Thread th = new Thread(new Runnable() {
				        public void run() {
				        	fb_getFriends();
				        }
				    });
				    try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					th.start();	
			  }
		  } else if(type == TOTFacebook.TYPE_LOGIN) {
			  if(FBLogging) {
				  Log.e("FACEBOOK response", "fb_requestAutorization " + (fb_message_error(message) ? "error" : "ok"));
			  }
			  if(!fb_message_error(message)) {
				  wvBrowser.loadUrl("javascript:fb_atoken = '"+message+"';");
				  final Thread th = new Thread(new Runnable() {
				        public void run() {
				        	fb_getMe("");
				        }
				    });
				    try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					th.start();
			  } else {
				 wvBrowser.loadUrl("javascript:fberr();");
			  }
		  } else if(type == TOTFacebook.TYPE_FRIENDS) {
			  if(FBLogging) {
				  Log.e("FACEBOOK response", "fb_getFriends " + message);
			  }
			  if(!fb_message_error(message)) {
				  wvBrowser.loadUrl("javascript:fb_friends="+message+"; fbauth();");
				  FBrequested = false;
			  }
		  }
	  }
  }
  
  /**
   * Every caller in this class passes an empty token.
   */
  public void fb_getMe(String atoken) {
	  if(FBLogging) {
		  Log.e("FACEBOOK request", "fb_getMe");
	  }
	  TOTFacebook.ndk_getMe(atoken);
  }
  
  public void fb_getFriends() {
	  if(FBLogging) {
		  Log.e("FACEBOOK request", "fb_getFriends");
	  }
	  TOTFacebook.ndk_getFriends();
  }
  
  public void fb_getLikes() {
	  TOTFacebook.ndk_getLikes();
  }
  
  public void fb_sendFeedToWall(String name, String caption, String description) {
	  TOTFacebook.ndk_sendFeedToWall(name, caption, description);
  }
  
  public void fb_sendRequestToFriend(String fb_id, String message) {
	  TOTFacebook.ndk_sendRequestToFriend(fb_id, message);
  }
  
  public void fb_requestAutorization() {
	  if(FBLogging) {
		  Log.e("FACEBOOK request", "fb_requestAutorization");
	  }
	  TOTFacebook.ndk_requestAutorization();
  }
  
  public void fb_fblogout() {
	  TOTFacebook.ndk_fblogout();
  }
  
  public String fb_getAccessToken() {
	  if(FBLogging) {
		  Log.e("FACEBOOK request", "fb_getAccessToken");
	  }
	  return TOTFacebook.ndk_getAccessToken();
  }
  
  public void fb_sendAppNotification(String mFb_id) {
	  TOTFacebook.ndk_sendAppNotification(mFb_id);
  }
  
  // The rewards SDK's keys
  private final static String KIIP_APP_KEY = "YOUR_KIIP_APP_KEY";
  private final static String KIIP_APP_SECRET = "YOUR_KIIP_APP_SECRET";

  /**
   * The rewards SDK is initialised only once; each call starts a new session.
   */
  public void testKiip() {
	  if (Kiip.getInstance() == null) {
		  Kiip.init(this, KIIP_APP_KEY, KIIP_APP_SECRET);
	  }
	  Kiip.getInstance().startSession(this, null);
  }

}
