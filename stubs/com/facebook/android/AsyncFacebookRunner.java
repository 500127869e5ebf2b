/*
 * The Facebook object passed to the constructor is ignored, so requests carry no session token,
 * unlike the SDK's runner, which sends them through that object.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the Facebook Android SDK's graph request runner (a sign-in service, not rebuilt):
 * each request is a real HTTP GET on its own thread against GRAPH_BASE_URL.
 */
public class AsyncFacebookRunner {
	/** Where graph requests go; a run or test points it at a server on this machine. */
	public static String GRAPH_BASE_URL = "https://graph.facebook.com";

	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(final String graphPath, final Bundle params, final RequestListener listener) {
		new Thread() {
			public void run() {
				try {
					StringBuilder query = new StringBuilder();
					for (String key : params.keySet()) {
						Object value = params.get(key);
						query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
							.append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(GRAPH_BASE_URL + "/" + graphPath + "?" + query).openConnection();
					InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
					if (in == null) {
						throw new FileNotFoundException(graphPath);
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0; ) {
						body.write(buf, 0, n);
					}
					in.close();
					conn.disconnect();
					listener.onComplete(body.toString("UTF-8"), null);
				} catch (FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch (MalformedURLException e) {
					listener.onMalformedURLException(e, null);
				} catch (IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
