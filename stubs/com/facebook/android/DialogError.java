package com.facebook.android;

/** Stand-in for the Facebook Android SDK's dialog error (a sign-in service, not rebuilt). */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * Error code and failing URL are dropped, unlike the SDK.
	 */
	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
	}
}
