/*
 * Checked parse or access error; the wrapping constructor reuses its cause's message.
 */
package com.midafen.shotvibelib;

public class JSONException extends Exception {
	public JSONException(String message) {
		super(message);
	}

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
