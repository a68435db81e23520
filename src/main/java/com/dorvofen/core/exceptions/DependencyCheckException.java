package com.dorvofen.core.exceptions;

/**
 * A module needs a newer MaaS Core than the one running.
 */
public class DependencyCheckException extends RuntimeException {

	public DependencyCheckException(String message) {
		super(message);
	}
}
