/*
 * Unlike the SDK, logout here only clears the token and returns "true" without any network call,
 * and dialog shows a local alert listing the params instead of the SDK's web dialog.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Stand-in for the Facebook Android SDK's session object (a sign-in service, not rebuilt): it keeps
 * the token, starts a sign-in screen for a result and shows plain dialogs.
 */
public class Facebook {
	public static final String AUTHORIZE_ACTION = "com.facebook.android.AUTHORIZE";
	public static final int AUTHORIZE_REQUEST_CODE = 32665;

	public interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		authorizeListener = listener;
		Intent intent = new Intent(AUTHORIZE_ACTION);
		intent.putExtra("client_id", appId);
		intent.putExtra("scope", permissions);
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || authorizeListener == null) {
			return;
		}
		DialogListener listener = authorizeListener;
		authorizeListener = null;
		String error = data == null ? null : data.getStringExtra("error");
		if (error != null) {
			listener.onError(new DialogError(error, resultCode, null));
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			setAccessToken(data.getStringExtra("access_token"));
			String expires = data.getStringExtra("expires_in");
			if (expires != null && !expires.equals("0")) {
				setAccessExpires(System.currentTimeMillis() + Long.parseLong(expires) * 1000L);
			}
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	public void dialog(Context context, String action, final Bundle params, final DialogListener listener) {
		StringBuilder text = new StringBuilder();
		for (String key : params.keySet()) {
			text.append(key).append(": ").append(params.get(key)).append('\n');
		}
		new AlertDialog.Builder(context)
			.setTitle(action)
			.setMessage(text.toString())
			.setPositiveButton("Send", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onComplete(params);
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					listener.onCancel();
				}
			})
			.setCancelable(false)
			.show();
	}
}
