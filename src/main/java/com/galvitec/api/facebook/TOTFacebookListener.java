/*
 * Forwards every login and dialog callback from the SDK to the shared TOTFacebook instance, which
 * reports the result and advances its request queue.
 */
package com.galvitec.api.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

class TOTFacebookListener implements Facebook.DialogListener {
	public TOTFacebookListener() {
		super();
	}
	
	@Override
	public void onComplete(Bundle values) {
		TOTFacebook.shared().OnCompleteListener(values);	
	}

	@Override
	public void onFacebookError(FacebookError e) {
		TOTFacebook.shared().OnFacebookErrorListener(e);	
	}

	@Override
	public void onError(DialogError e) {
		TOTFacebook.shared().OnErrorListener(e);
	}

	@Override
	public void onCancel() {
		TOTFacebook.shared().OnCancelListener();
	}	
}
