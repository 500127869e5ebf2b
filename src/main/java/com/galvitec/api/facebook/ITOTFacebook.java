/*
 * Declares one callback that receives a sender and a request type.
 */
package com.galvitec.api.facebook;

public interface ITOTFacebook {
	public void requestResult(Object sender,int requestType);
}
