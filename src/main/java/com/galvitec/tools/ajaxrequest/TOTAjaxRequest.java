/*
 * Static bridge between the Main activity and the background helpers. The constructor stores the
 * context and itself in static fields, and every static method routes through them, so one must be
 * constructed first. Each result returns through callAjaxResponse, which posts it to the UI thread
 * and on to Main.ajaxResponse.
 */
package com.galvitec.tools.ajaxrequest;

import android.app.Activity;
import android.content.Context;

import com.galvitec.totraceronline.Main;

import java.io.File;
import java.util.ArrayList;

public class TOTAjaxRequest {
	private static Context mContext;
	private static TOTAjaxRequest mTOTAjaxRequest; //this will be set to our object for static use ...
	public static String BASE_PATH=FileManagement.getSdcardPath()+"/Android/data/com.galvitec/";
	public ArrayList<AjaxTest> ajaxtest;
	
	
	public TOTAjaxRequest(Context context){
		mContext=context;
		mTOTAjaxRequest=this;
		ajaxtest= new ArrayList<AjaxTest>();
		ajaxtest.add(new AjaxTest());
		
		
		/**getting base path for files*/
		String packname=context.getClass().getPackage().getName();
		// Rebuilds the path from the context class's package name. For example, a class in
		// com.galvitec.totraceronline gives <sdcard>/Android/data/com.galvitec.totraceronline/.
		BASE_PATH=FileManagement.getSdcardPath()+"/Android/data/"+packname+"/";
	}
	
	
	public void ajaxResponse(String [] data){//passing the response data back to Main ...
    	((Main) mContext).ajaxResponse(data);
	}
	
	/**
	 * Can be called from any thread. The stored context must be an Activity for the cast to
	 * succeed.
	 */
	public static void callAjaxResponse(final String [] data){
    	((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				mTOTAjaxRequest.ajaxResponse(data);
			}
		});    	
	}
	
	private void alertWithoutConnetion(){
    	((Main) mContext).sendAjaxError();
	}
	
	public void ajax2(String url, String func){
		// Takes the last queued task, queues a fresh one for the next call, and runs the taken
		// one, because an AsyncTask can be executed only once.
		AjaxTest tmppointer= ajaxtest.get(ajaxtest.size()-1);
		ajaxtest.add(new AjaxTest());
		// only the spare task stays listed once this one runs
		ajaxtest.remove(tmppointer);
		tmppointer.execute(url,func);
	}
	
	public static void ajax(String url, String callfunction){
		mTOTAjaxRequest.ajax2(url,callfunction);
	}

	public void FBImageDownload2(String fbid){
		Thread fb = new FBImageDownloader();
		fb.setName(fbid);
		fb.start();
		}

	public static void FBImageDownload(String fbid){
		if (FileManagement.hasSdCard())
			mTOTAjaxRequest.FBImageDownload2(fbid);
	}
	
	
	public void imageDownload2(String filename){
		Thread fb = new ImageDownloader();
		fb.setName(filename);
		fb.start();
	}
	
	public static void imageDownload(String filename){
		mTOTAjaxRequest.imageDownload2(filename);
	}

	public boolean fileExists(String path){
		File tmpfile= new File(path);
		return tmpfile.exists();
	}

	public static int FBImageExists(String fbid){
		String filename=BASE_PATH+"fbphotos/fbphoto_"+fbid+".jpg";
		return (mTOTAjaxRequest.fileExists(filename))? 1:0;
	}
	
	public static String getFBImgPath(String fbid){
		return BASE_PATH+"fbphotos/fbphoto_"+fbid+".jpg";
	}
	 
	
}
