package com.dorvofen.alerts;

/**
 * Addresses of the alerts servers. Both point at the stand-in server on this machine
 * (stubs/, see README).
 */
public final class Config {

	/** Static files: GCM settings, subscription groups and the extra payloads of alerts. */
	public static final String S3_URL = "http://localhost:18080/s3";

	/** The alerts API: registrations, subscriptions and analytics. */
	public static final String BASE_URL = "http://localhost:18080/api";

	private Config() {
	}
}
