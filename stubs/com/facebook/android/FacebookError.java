package com.facebook.android;

/** Stand-in for the Facebook Android SDK's error type (a sign-in service, not rebuilt). */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private int errorCode = 0;

	public FacebookError(String message) {
		super(message);
	}

	public int getErrorCode() {
		// Always 0 in this stub.
		return errorCode;
	}
}
