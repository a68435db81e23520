package com.dorvofen.core.exceptions;

/**
 * Data could not be encrypted or decrypted.
 */
public class EncryptionException extends PwException {

	public EncryptionException(String message) {
		super(message);
	}
}
