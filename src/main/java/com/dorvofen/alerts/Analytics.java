/*
 * Sends a positiveClick analytics event for an alert as JSON to the alerts API's /analytics path.
 * The body is built from the alerts module's core session and posted on a new thread, so the
 * caller never waits.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.location.Location;

import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.ServerUtilities;

import org.json.JSONObject;

/**
 * Reports the user's responses to alerts.
 */
final class Analytics {

	private static final String TAG = "Analytics";

	private Analytics() {
	}

	/**
	 * Posts a positive click on the alert pid, with the location when one is known, from a
	 * background thread.
	 */
	static void sendAnalyics(final Context context, final Location location, final String pid) {
		new Thread() {
			public void run() {
				try {
					PwCoreSession session = PwAlertsModule.getInstance().getCoreSession();
					JSONObject json = new JSONObject();
					json.put("applicationId", session.getApplicationId());
					json.put("sessionId", session.getSessionId(context));
					json.put("deviceId", session.getSessionData().getDeviceId());
					json.put("deviceType", "android");
					json.put("event", "positiveClick");
					json.put("pid", pid);
					// With no known location, the latitude and longitude keys are left out
					// entirely.
					if (location != null) {
						json.put("latitude", location.getLatitude());
						json.put("longitude", location.getLongitude());
					}
					// Passing false means the answer's body is not read, but a non-success status
					// still throws.
					ServerUtilities.post(context, Config.BASE_URL + "/analytics", json.toString(), false);
				} catch (Exception e) {
					PwLog.e(TAG, "Error sending analytics", e);
				}
			}
		}.start();
	}
}
