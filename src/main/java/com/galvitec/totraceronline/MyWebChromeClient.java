package com.galvitec.totraceronline;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/** WebChromeClient class showing the page's alert() through the main application class */
public class MyWebChromeClient extends WebChromeClient{
	private Main mainClass;

	public MyWebChromeClient(Context app){
		// The context must be a Main, or the cast throws ClassCastException.
		mainClass = (Main) app;
	}

	public boolean onJsAlert(WebView view, String url, String message, JsResult result){
		mainClass.alert(message);
		// Confirming lets the page's alert() return; returning true keeps WebView from showing its
		// own dialog.
		result.confirm();
		return true;
	}
}
