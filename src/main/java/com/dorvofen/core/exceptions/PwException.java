package com.dorvofen.core.exceptions;

/**
 * A failure of an SDK call, usually wrapping its cause.
 */
public class PwException extends Exception {

	public PwException(String message) {
		super(message);
	}

	public PwException(Throwable cause) {
		super(cause);
	}
}
