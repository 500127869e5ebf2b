/*
 * Runs one HTTP GET off the UI thread and hands the result to TOTAjaxRequest. doInBackground takes
 * the URL at index 0 and a caller-chosen name at index 1, and onPostExecute passes [body, name] to
 * callAjaxResponse.
 */
package com.galvitec.tools.ajaxrequest;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class AjaxTest extends AsyncTask<String, Void, ArrayList<String>> { 
	private static final int DEFAULT_CONNECTION_TIMEOUT = 30000;
	/**
	 * Joins all response lines with their line breaks dropped, using 30-second connect and read
	 * timeouts. A malformed URL, an I/O error or an empty body each yields status=0, so callers
	 * always receive text.
	 */
	static String request(String txturl){
		String urlcontent="";
    	URL url;
		try {
			url = new URL(txturl);
			HttpURLConnection urlConn = null;
			try {
				urlConn= (HttpURLConnection) url.openConnection();
	    		urlConn.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT);
	    		urlConn.setReadTimeout(DEFAULT_CONNECTION_TIMEOUT);
	    		BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
	    		String inputLine;
	    		while ((inputLine = mBufferedReader.readLine()) != null){
		          	urlcontent+=inputLine;
	    		}
	    		mBufferedReader.close();
	    		urlConn.disconnect();
			} catch (IOException e) {
				urlcontent="status=0";
			} finally {
				// also closes the reader's stream when reading failed
				if (urlConn != null) urlConn.disconnect();
			}			
		} catch (MalformedURLException e) {
			urlcontent="status=0";
		}
		if (urlcontent.length()==0){
			urlcontent="status=0";
		}
		return urlcontent;		
	}
	 @Override
     protected void onPreExecute() {
     }
	 
	 @Override
     protected void onPostExecute(ArrayList<String> s) {
		 TOTAjaxRequest.callAjaxResponse(s.toArray(new String[0]));
     }
	 
	@Override
	protected ArrayList<String> doInBackground(String... urls) {
		ArrayList<String>data=new ArrayList<String>();
		data.add(request(urls[0]));
		data.add(urls[1]);
		return data;
	}
}
