/*
 * Forwards each Graph request callback from the async runner, which arrives on a worker thread, to
 * the shared TOTFacebook instance rather than to any other instance.
 */
package com.galvitec.api.facebook;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

class TOTFacebookRequestListener implements
		AsyncFacebookRunner.RequestListener {
	
	public TOTFacebookRequestListener() {
		super();
	}

	@Override
	public void onComplete(String response, Object state) {
		// A completed request passes its raw response on and starts the next queued call.
		TOTFacebook.shared().OnCompleteRequest(response, state);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		// Network failures like this one show an exit dialog instead of reporting a result.
		TOTFacebook.shared().OnIOExceptionRequest(e, state);		
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		TOTFacebook.shared().OnFileNotFoundExceptionRequest(e, state);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		TOTFacebook.shared().OnMalformedURLExceptionRequest(e, state);
	}

	@Override
	public void onFacebookError(FacebookError e, Object state) {
		// A Graph error only advances the queue.
		TOTFacebook.shared().OnFacebookErrorRequest(e, state);
	}
}
