/*
 * Signals a failed connection; MidaFenAPI wraps it as an APIException with status 0.
 */
package com.midafen.shotvibelib;

/*
 * A network-level failure (no HTTP response was received)
 */
public class HTTPException extends Exception {
	public HTTPException(String message, Throwable cause) {
		super(message, cause);
	}
}
