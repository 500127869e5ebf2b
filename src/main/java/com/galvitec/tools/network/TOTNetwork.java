/*
 * Reports whether an active network is connected, through one lazily created shared instance.
 * mActivity must be set first, since it supplies the connectivity service.
 */
package com.galvitec.tools.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TOTNetwork {
	public static Activity mActivity = null;
	private static TOTNetwork sharedInstance = null;

	public static TOTNetwork shared() {
		if (sharedInstance == null) {
			sharedInstance = new TOTNetwork();
		}
		return sharedInstance;
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network yields null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
