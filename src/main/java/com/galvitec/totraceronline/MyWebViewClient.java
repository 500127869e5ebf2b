package com.galvitec.totraceronline;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebViewClient class for intercepting webview page events*/
public class MyWebViewClient extends WebViewClient{
	Context myApp;
	private Main mainClass;
	
	/** Class constructor using the main application class as a parameter */
	public MyWebViewClient(Context app){
          myApp = app;
          // The context must be a Main, or the cast throws.
          mainClass = (Main) myApp;
     }

	/** web page started loading event */
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
          mainClass.imageLoading.setVisibility(View.VISIBLE);  
	}

	/** web page finished loading event */
	public void onPageFinished(WebView view, String url){
		 mainClass.imageLoading.setVisibility(View.INVISIBLE);
	     // After onDestroy clears flagAppActive, sendMetrics does nothing, so the blank page
	     // loaded there gets no metrics.
	     mainClass.sendMetrics();
     }

	/** an error has occured while loading the current page */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
		// The page is hidden before the connection alert is shown.
		mainClass.wvBrowser.setVisibility(View.INVISIBLE);
		mainClass.alertError404();
     }
}
