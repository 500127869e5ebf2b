/*
 * Wraps the old Facebook Android SDK for an activity and for native code: login, Graph API reads,
 * and feed and app-request dialogs, with the session kept in the activity's private preferences.
 * Calls run one at a time: TYPE_OF_REQUEST marks the running call, and later calls wait in
 * listOfRequest. SDK callbacks reach the shared instance through the two listener classes. It
 * hands a string result and its type to the activity on the UI thread, then calls checkRequestList
 * to start the next queued call or go idle. The static ndk_ entry points post work to the UI
 * thread of mActivity, which must be set before the first shared() call so the stored session
 * loads.
 */
package com.galvitec.api.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.galvitec.tools.network.TOTNetwork;
import com.galvitec.totraceronline.Main;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

public class TOTFacebook {

	private static final	String DEBUG_TAG = "TOTFacebook";
	/**
	 * While false, debug() logs nothing, but the string arguments are still built at each call.
	 */
	private static final	boolean DEBUG_MODE = false;
					/**
					 * Created by shared() on first use; the listener classes route every callback
					 * to this instance.
					 */
					static	TOTFacebook sharedInstance = null;
							// javaCallReceiver
			public static	Activity mActivity = null;

	/**
	 * Request types, passed as the second argument of each result. TYPE_NONE also means idle, and
	 * checkRequestList drops queued entries whose type it does not handle.
	 */
	public static final		int TYPE_NONE 		= 0;
	public static final		int TYPE_CUSTOM 	= 1;
	public static final		int TYPE_LOGIN 		= 2;
	public static final		int TYPE_ME 		= 3;
	public static final		int TYPE_FRIENDS 	= 4;
	public static final		int TYPE_LIKES 		= 5;
	public static final 	int TYPE_PUBLISH_FEED = 6;

	public static final String ERR_NOTSEND = "NOTSEND";
	
	// The APP Id
	private final static String APP_ID  = "YOUR_FACEBOOK_APP_ID";

	// The Facebook permissions that you want from your user
	private final static String[] APP_PERMISSION = new String[] {};
	
	private String lastPermissions[];
	
	// Facebook Object
	private String appId = null;
	private Facebook mFacebook = null;
	private AsyncFacebookRunner mAsyncFacebookRunner;
	private TOTFacebookListener mListener = null;
	private TOTFacebookRequestListener mRequestListener = null;
	
	/**
	 * Doubles as the busy flag and as the type reported with each result. TYPE_NONE means idle;
	 * any other value makes new requests wait in listOfRequest until checkRequestList picks them
	 * up. Request callbacks come on worker threads and requests from the UI or the page's thread,
	 * so the methods that test and change it and the queue are synchronized.
	 */
	private int TYPE_OF_REQUEST = TYPE_NONE;
	private int REQUEST_COUNT = 0;
	private int MAX_COUNT_TRY_AGAIN = 1;
	
	/**
	 * Queue of waiting calls. Each entry is a two-element vector: the request data (a path String,
	 * a path-and-parameters Vector<String>, or a feed Bundle) and the type as a decimal string,
	 * e.g. ["me/likes", "5"].
	 */
	private Vector<Vector<Object>> listOfRequest = new Vector<Vector<Object> >();

	/**
	 * With a non-null id, creates the SDK client and its async runner and restores the saved token
	 * and expiry. loadSession needs mActivity already set, or the saved session is not loaded.
	 */
	public TOTFacebook(String appId) {
		debug("Constructor called;");

		this.appId = appId;
		mListener = new TOTFacebookListener();
		mRequestListener = new TOTFacebookRequestListener();
		
		if (this.appId != null) {
			mFacebook = new Facebook(this.appId);
			mAsyncFacebookRunner = new AsyncFacebookRunner(mFacebook);
			loadSession();
			debug("Constructor; // ?access_token="+mFacebook.getAccessToken());
		}
	}
	
	/**
	 * Creates the instance with APP_ID on first use; every later call returns that same instance.
	 */
	public static TOTFacebook shared() {
		if (sharedInstance==null) {
			sharedInstance = new TOTFacebook(APP_ID);
		}
		return sharedInstance;
	}

	public void requestAutorization () {
		requestAutorization(APP_PERMISSION);
	}
	
	/**
	 * Overwrites the saved token and expiry with the same defaults loadSession falls back to, so a
	 * later load finds no saved login. Exceptions from the SDK logout are ignored.
	 */
	public void FBLogout () {
        SharedPreferences mSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("access_token", "abc");
        editor.putLong("access_expires", -1);
        editor.commit();
        try {
			mFacebook.logout(mActivity);
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
	}
	
	/**
	 * Shows a dialog that back and outside touches cannot dismiss; its only button finishes the
	 * activity. It is posted to the UI thread because request callbacks arrive on worker threads.
	 */
	private void alertExitMessage(final String	msg) {
		debug("alertExitMessage:: "+msg);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog mAlert = new AlertDialog.Builder(mActivity).create();
				mAlert.setTitle("Internet");
				mAlert.setMessage(msg);
				mAlert.setCancelable(false);
				mAlert.setCanceledOnTouchOutside(false);
				mAlert.setButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				});
				mAlert.show();
			}
		});
	}	
	
	/**
	 * Same exit dialog, shown when a Graph request ends in an IOException.
	 */
	private void alertConnectionTimeout () {
		debug("Connection Timeout");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog mAlert = new AlertDialog.Builder(mActivity).create();
				mAlert.setTitle("Internet");
				mAlert.setMessage("Falha na conex\u00e3o");
				mAlert.setCancelable(false);
				mAlert.setCanceledOnTouchOutside(false);
				mAlert.setButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				});
				mAlert.show();
			}
		});
	}
	
	/**
	 * Same exit dialog, shown when TOTNetwork reports no connection before a login or Graph
	 * request.
	 */
	private void alertWithoutConnetion () {
		debug("Sem Conex\u00e3o");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog mAlert = new AlertDialog.Builder(mActivity).create();
				mAlert.setTitle("Internet");
				mAlert.setMessage("No Internet connection");
				mAlert.setCancelable(false);
				mAlert.setCanceledOnTouchOutside(false);
				mAlert.setButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mActivity.finish();
					}
				});
				mAlert.show();
			}
		});
	}
	
	/**
	 * Returns the literal "ERR" instead of a token when the SDK reports no valid session, as with
	 * the stored defaults.
	 */
	public String getAccessToken () {
		return mFacebook.isSessionValid()?mFacebook.getAccessToken():"ERR";
	}
	
	/**
	 * Sets TYPE_LOGIN without checking for a running call, then opens the SDK login. The result
	 * reaches OnCompleteListener or the error and cancel handlers through mListener. With no
	 * network it shows the exit dialog and leaves the type unchanged.
	 */
	public void requestAutorization (String permissions[]) {
		debug("requestAutorization();");
		
		if (TOTNetwork.shared().isNetworkAvailable()==false) {
			alertWithoutConnetion();
			return;
		}
		
		if (appId!=null && mActivity!=null) {
			TYPE_OF_REQUEST = TYPE_LOGIN;
			// Call dialog
			lastPermissions = permissions;
			mFacebook.authorize(mActivity, permissions, mListener);
			REQUEST_COUNT++;
		} else {
			Log.e("TOTFacebook","ERROR: appId == null or mActivity == null");
		}
	}

	/**
	 * Opens the app-request dialog without touching TYPE_OF_REQUEST or the queue, so its result is
	 * reported with whatever type is current, TYPE_NONE when idle.
	 */
	public void sendAppRequestOldStyle (Bundle params) {
		if (mActivity == null) {
			Log.e("TOTFacebook","sendAppRequestOldStyle ERROR: mActivity == null");
			return;
		}
		mFacebook.dialog(mActivity, "apprequests", params, mListener);
	}
	
	public void sendAppNotification (String fb_id) {
		
		// An empty id sends nothing and reports no result.
		if (!fb_id.equalsIgnoreCase("")) {
			Bundle params = new Bundle();
			params.putString("to",fb_id);
			params.putString("message","Tenho um novo desafio para voc\u00ea no futebol quiz!");
			mFacebook.dialog(mActivity, "apprequests", params, mListener);
		}
	}
	
	public void sendFeedToWall (Bundle params) {
		sendFeedToWall(params,false);
	}
	
	/**
	 * With force false, a busy instance queues the Bundle as TYPE_PUBLISH_FEED. Force true skips
	 * that check and is used by checkRequestList, which has already set the type. The dialog
	 * reports "OK" through OnCompleteListener, or "ERR" through the error and cancel handlers.
	 */
	public synchronized void sendFeedToWall (Bundle params,boolean force) {
		if (mActivity == null) {
			Log.e("TOTFacebook","sendFeedToWall ERROR: mActivity == null");
			return;
		}
		
		if (!force) {
			if (TYPE_OF_REQUEST != TYPE_NONE) {
				addRequestList(params, TYPE_PUBLISH_FEED);
				return;
			}
		}
		
		TYPE_OF_REQUEST = TYPE_PUBLISH_FEED;
		
		mFacebook.dialog(mActivity, "feed", params, mListener);
	}
	
	/**
	 * The activity must pass its activity result here after a login, so the SDK can finish
	 * authorize and call mListener.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void graph(String graphPath) {
		graph(graphPath,new Bundle());
	}
	
	/**
	 * mVec holds the path first, then "key=value" strings. Items without '=' are skipped, and only
	 * the text between the first and second '=' is kept. For example, ["me", "fields=id,name"]
	 * gives path me with fields=id,name.
	 */
	public void graph(Vector<String> mVec) {
		String graphPath = mVec.get(0);
		Bundle param = new Bundle();
		
		for (int i=1;i<mVec.size();i++) {
			String tmp[] = mVec.get(i).split("=");
			if (tmp.length > 1) {
				param.putString(tmp[0], tmp[1]); 
			}
		}

		graph(graphPath,param);
	}
	
	/**
	 * Claims TYPE_CUSTOM only when idle, so a type set by getMe, getFriends, getLikes or
	 * checkRequestList is kept for the result. Without network it resets to idle, drops every
	 * queued call and shows the exit dialog. Otherwise it adds the current token to param,
	 * changing the caller's Bundle, and starts the async request, whose result arrives at
	 * OnCompleteRequest.
	 */
	public synchronized void graph(String graphPath,Bundle param) {
		if (TYPE_OF_REQUEST == TYPE_NONE)
			TYPE_OF_REQUEST = TYPE_CUSTOM;
		
		if (TOTNetwork.shared().isNetworkAvailable()==false) {
			TYPE_OF_REQUEST = TYPE_NONE;
			listOfRequest.clear();
			alertWithoutConnetion();
		} else {
			debug ("?access_token="+mFacebook.getAccessToken());
			param.putString("access_token",mFacebook.getAccessToken());
			mAsyncFacebookRunner.request(graphPath, param, mRequestListener);
		}
	}
	
	/**
	 * An empty fields string requests plain "me"; otherwise the vector carries "fields=..." for
	 * graph(Vector) to turn into a parameter. The type is set before graph so the reply is
	 * reported as TYPE_ME.
	 */
	public synchronized void getMe(String fields) {
		debug("getMe : lastType->"+TYPE_OF_REQUEST);

		Vector<String> mF = new Vector<String>();
		mF.add("me");
		if (fields.equals("")==false) mF.add("fields="+fields);
		
		if (TYPE_OF_REQUEST != TYPE_NONE) {
			addRequestList(mF, TYPE_ME);
		} else {
			TYPE_OF_REQUEST = TYPE_ME;
			graph(mF);
		}
	}
	
	public synchronized void getFriends() {
		debug("getFriends");
		// Queues when busy. Otherwise it sets TYPE_FRIENDS before calling graph, so graph does not
		// replace it with TYPE_CUSTOM.
		if (TYPE_OF_REQUEST != TYPE_NONE) {
			addRequestList("me/friends", TYPE_FRIENDS);
		} else {
			TYPE_OF_REQUEST = TYPE_FRIENDS;
			graph("me/friends");			
		}
	}
	
	public synchronized void getLikes() {
		debug("getLikes");
		
		// Same pattern as getFriends, with TYPE_LIKES.
		if (TYPE_OF_REQUEST != TYPE_NONE) {
			addRequestList("me/likes", TYPE_LIKES);
		} else {
			TYPE_OF_REQUEST = TYPE_LIKES;
			graph("me/likes");
		}
	}
	
	private void saveSession() {
		// Called only after a login dialog completes; commit writes synchronously.
		debug("saveSession();");
        SharedPreferences mSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("access_token", mFacebook.getAccessToken());
        editor.putLong("access_expires", mFacebook.getAccessExpires());
        editor.commit();
	}
	
	private void loadSession() {
		if (mActivity == null) {
			Log.e("TOTFacebook","loadSession ERROR: mActivity == null");
			return;
		}
		
		debug("loadSession();");
        // Missing keys fall back to the same defaults FBLogout writes, so with no stored login the
        // SDK has no valid session.
        SharedPreferences mSharedPreferences = mActivity.getPreferences(Context.MODE_PRIVATE);
        mFacebook.setAccessToken(mSharedPreferences.getString("access_token", "abc"));
        mFacebook.setAccessExpires(mSharedPreferences.getLong("access_expires", -1));
	}
	
	/**
	 * Handles completion of any dialog. A login saves the session and reports the token; other
	 * dialogs report "OK" with the current type. checkRequestList then starts the next queued call
	 * or returns to idle.
	 */
	public void OnCompleteListener(Bundle values) {
		debug ("OnCompleteListener(); // TYPE->"+TYPE_OF_REQUEST);
		if (TYPE_OF_REQUEST == TYPE_LOGIN) saveSession();
		if (TYPE_OF_REQUEST == TYPE_LOGIN) {
			receiveResult(mFacebook.getAccessToken(), TYPE_LOGIN);
		} else {
			receiveResult("OK", TYPE_OF_REQUEST);
		}
		checkRequestList();
	}
	
	public void OnFacebookErrorListener(FacebookError e) {
		debug ("OnFacebookErrorListener(); //"+e.getErrorCode()+":"+e.getLocalizedMessage());
		
		// Dialog failures, like a cancel, report "ERR" with the current type and still advance the
		// queue.
		receiveResult("ERR",TYPE_OF_REQUEST);
		checkRequestList();
	}
	
	public void OnErrorListener(DialogError e) {
		debug ("OnErrorListener(); //"+e.getLocalizedMessage());
		
		receiveResult("ERR", TYPE_OF_REQUEST);
		checkRequestList();
	}
	
	public void OnCancelListener() {
		debug("OnCancelListener();");

		receiveResult("ERR", TYPE_OF_REQUEST);
		checkRequestList();
	}
	
	/**
	 * Passes the raw response on with the type that started it, then advances the queue. It is
	 * synchronized so no new request can change the type between reading and replacing it.
	 */
	public synchronized void OnCompleteRequest(String response, Object state) {
		debug("onCompleteRequest(); // TYPE:"+TYPE_OF_REQUEST);
		receiveResult(response, TYPE_OF_REQUEST);
		checkRequestList();
	}

	public synchronized void OnFacebookErrorRequest(FacebookError e, Object state) {
		// A Graph error reports nothing to the activity; it only moves on to the next queued call.
		checkRequestList();
	}
	
	public void OnMalformedURLExceptionRequest(MalformedURLException e, Object state) {
		// These request failures report no result; each shows an exit dialog whose button finishes
		// the activity.
		alertExitMessage("Erro na conex\u00e3o");		
	}
	
	public void OnFileNotFoundExceptionRequest(FileNotFoundException e, Object state) {
		alertExitMessage("Falha na comunica\u00e7\u00e3o com o Facebook");
	}
	
	public void OnIOExceptionRequest(IOException e, Object state) {
		alertConnectionTimeout();
	}
	
	public static void debug(String msg) {
		if (DEBUG_MODE)
			Log.d(DEBUG_TAG,msg);
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public synchronized void addRequestList(Object data, int type) {
		Vector<Object> mTmp = new Vector<Object>();
		mTmp.add(data);
		// The type is stored as a decimal string, which checkRequestList reads back with
		// Integer.parseInt.
		mTmp.add(""+type);
		listOfRequest.add(mTmp);
	}
	
	/**
	 * Starts the oldest queued call, makes its type current and removes it; with nothing queued,
	 * it marks the instance idle. Example: with ["me/friends","4"] waiting after a login, the type
	 * becomes TYPE_FRIENDS and graph starts the request. A feed post goes to the UI thread with
	 * force, because the dialog must open there and the type is already set.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void checkRequestList() {
		
		if (listOfRequest.size() > 0) {
			// Process the first queued request (or login)
			boolean notSend = false;
			final Vector<Object> mTmp = listOfRequest.firstElement();
						
			TYPE_OF_REQUEST = Integer.parseInt((String)mTmp.get(1));
			
			if (TYPE_OF_REQUEST == TYPE_CUSTOM ||
				TYPE_OF_REQUEST == TYPE_LOGIN  ||
				TYPE_OF_REQUEST == TYPE_ME     ||
				TYPE_OF_REQUEST == TYPE_FRIENDS||
				TYPE_OF_REQUEST == TYPE_LIKES) 
			{
				// getMe queues a path vector, the other requests a plain path
				Object data = mTmp.get(0);
				if (data instanceof Vector) {
					graph( (Vector<String>) data );
				} else {
					graph( (String) data );
				}
			} else if (TYPE_OF_REQUEST == TYPE_PUBLISH_FEED) {
				
				
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sendFeedToWall((Bundle)mTmp.get(0),true);	
					}
				});
			} else {
				notSend = true;
			}
			
			// Remove from array!... (graph may have dropped the whole queue already)
			listOfRequest.remove(mTmp);
			// An entry with an unhandled type is dropped and the next one is tried at once, so the
			// queue does not stall on it.
			if (notSend) {
				Log.e(DEBUG_TAG,"checkRequestList(); // ERROR: notSend- Type of request \""+TYPE_OF_REQUEST+"\" not processed.");
				checkRequestList();
			}
		} else {
			// no more request...
			TYPE_OF_REQUEST = TYPE_NONE;
		}
		
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
	public void receiveResult (final String result, final int type) {
		// Casts mActivity to Main, so the activity in mActivity must be that class; the result is
		// delivered on the UI thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((Main)mActivity).fb_receiveResult(result, type);
			}
		});
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	
    public static void ndk_getMe (final String fields) {
    	debug("ndk_getMe");
    	
    	// Posted to the UI thread, so the request is queued or started later, not by the time this
    	// returns.
    	mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TOTFacebook.shared().getMe(fields);
			}
		});
    }

    public static void ndk_getFriends () {
    	mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				TOTFacebook.shared().getFriends();	
			}
		});
    }
    
    public static void ndk_getLikes () {
    	// Unlike most ndk_ methods, this runs on the caller's thread; getLikes is synchronized
    	// with the callbacks.
    	TOTFacebook.shared().getLikes();
    }
    
    public static void ndk_sendFeedToWall (final String desc, String link, String pic) {
		// Builds a feed post with a fixed name, an empty caption and the given description, link
		// and picture, then queues or opens it on the UI thread.
		final Bundle params = new Bundle();
		params.putString("name", "Totracer Grand Prix 2012");
		params.putString("caption", "");
		params.putString("description", desc);
		params.putString("link", link);
		params.putString("picture", pic);
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TOTFacebook.shared().sendFeedToWall(params);	
			}
		});    	
    }
    
    public static void ndk_sendRequestToFriend (String friendId, String link) {
		Log.d("TOTFacebook","test"+friendId+","+link);

		
		// Opens a feed dialog with a "to" target through sendFeedToWall, so it waits in the queue
		// like any feed post.
		final Bundle params = new Bundle();
		params.putString("to", friendId);
		params.putString("link", link);
		params.putString("description", "From Android");
		
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TOTFacebook.shared().sendFeedToWall(params);
			}
		});    	
    }

    public static void ndk_requestAutorization () {
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TOTFacebook.shared().requestAutorization();	
			}
		});    	
    }
    
    public static void ndk_fblogout () {
    	mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TOTFacebook.shared().FBLogout();	
			}
		});    	
    }
    
    public static String ndk_getAccessToken () {
    	// Runs on the caller's thread and returns the token or "ERR".
    	return TOTFacebook.shared().getAccessToken();
    }
    
    public static void ndk_sendAppNotification (final String fbId) {
    	mActivity.runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			TOTFacebook.shared().sendAppNotification(fbId);
    		}
    	});
    }
	
}
