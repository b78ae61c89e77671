/*
 * A checked exception for database errors, holding a message or cause.
 */
package com.midafen.shotvibelib;

public class SQLException extends Exception {
	public SQLException() {
		super();
	}

	public SQLException(String message) {
		super(message);
	}

	public SQLException(Throwable cause) {
		super(cause);
	}
}
