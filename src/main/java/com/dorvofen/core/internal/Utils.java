package com.dorvofen.core.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Small helpers shared by the SDK.
 */
public final class Utils {

	private static final String CORE_RECEIVER = "com.dorvofen.core.internal.CoreReceiver";

	private Utils() {
	}

	/**
	 * The private preferences file of the given name.
	 */
	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * One "key = value" line for each entry of the bundle.
	 */
	public static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			sb.append(key).append(" = ").append(bundle.get(key)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * Whether the app's manifest declares the core receiver.
	 */
	public static boolean isCoreRecieverRegisteredInManifest(Context context) {
		Intent intent = new Intent().setClassName(context, CORE_RECEIVER);
		return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
	}
}
