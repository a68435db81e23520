package com.dorvofen.core;

/**
 * Build settings of the SDK.
 */
public final class Config {

	/** The version of MaaS Core; modules name the core version they need against it. */
	public static final String SDK_VERSION = "1.0";

	/** The environment this build was made for. */
	public static final String ENVIRONMENT = "production";

	/** Prints stack traces that are otherwise swallowed. */
	public static final boolean DEBUG = false;

	private Config() {
	}
}
