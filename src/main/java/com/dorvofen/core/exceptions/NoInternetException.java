package com.dorvofen.core.exceptions;

/**
 * A server call was made while the device has no network connection.
 */
public class NoInternetException extends PwException {

	public NoInternetException(String message) {
		super(message);
	}
}
