/*
 * Keeps the user's alert subscription tree in step between the server and a private
 * SharedPreferences file. getSubscriptionGroups fetches the group tree from the server. It then
 * overlays each node's locally stored subscribed flag, so the server supplies the structure and
 * the device supplies the choices. saveSubscriptions posts the subscribed ids and writes every
 * node's flag locally only after the post succeeds. The read, write and clear paths share one
 * preferences file, keyed by a prefix plus the subscription id.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvofen.alerts.models.PwSubscription;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.ServerUtilities;

import java.util.List;

public final class PwAlertsSubscriptions {
	private static final String CLASSTAG = PwAlertsSubscriptions.class.getSimpleName();

	private static final String SHARED_PREFS_SUBSCRIPTION_NAME = "PwAlertsSubscriptionsSharedPrefs";
	private static final String SHARED_PREFS_SUBSCRIPTION_PREFIX = SHARED_PREFS_SUBSCRIPTION_NAME + ".";

	public static List<PwSubscription> getSubscriptionGroups(Context context) throws PwException {
		PwLog.d(CLASSTAG, "@getSubscriptionGroups");
		AlertsService alertsService;
		try {
			// This is a GET with an empty body against the S3 address, and the core session's
			// application id selects which groups come back.
			alertsService = ServerUtilities.getRestService(context, "", Config.S3_URL, "GET", AlertsService.class);
			SubscriptionsGetModel sub = alertsService.getSubscriptionGroups(PwAlertsModule.getInstance().getCoreSession()
			        .getApplicationId());
			PwLog.d(CLASSTAG, " @got subscription groups: " + sub.subscriptionGroups.size());
			// Nodes with no stored key come back unsubscribed.
			setSubscriptionsLocalState(context, sub.subscriptionGroups);

			return sub.subscriptionGroups;

		} catch (Exception e) {
			throw new PwException(e);
		}
	}

	public static void saveSubscriptions(Context context, List<PwSubscription> subscriptions) throws PwException {

		PwLog.d(CLASSTAG, "@saveSubscriptions");
		// A null list or a missing GCM token only logs a warning and returns, with no request and
		// no local write.
		if (subscriptions == null) {
			PwLog.w(CLASSTAG, "Cannot save. Subscription list is null");
		} else {
			String gcmToken = PwAlertsRegister.deviceGCMToken(context);
			if (TextUtils.isEmpty(gcmToken)) {
				PwLog.w(CLASSTAG, "Cannot save subscriptions, the app isn't registered with GCM yet");
			} else {
				String phwareSessionId = PwAlertsModule.getInstance().getCoreSession().getSessionId(context);
				// The schema version "1.2" and the action "save" are fixed, and the model keeps
				// only the ids of subscribed nodes at any depth.
				SubscriptionsPostModel postmodel = new SubscriptionsPostModel(PwAlertsModule.getInstance().getCoreSession().getApplicationId(), subscriptions, phwareSessionId, "1.2", PwAlertsModule.getInstance().getCoreSession().getSessionData().getDeviceId(), gcmToken, "save");
				try {
					AlertsService alertsService = ServerUtilities.getRestService(context, postmodel, Config.BASE_URL, "POST", AlertsService.class);
					alertsService.postSubscriptions(postmodel);

					// This runs only after postSubscriptions returns without throwing, so a failed
					// post leaves the stored flags unchanged.
					saveActiveSubscriptions(context, subscriptions);
				} catch (Exception e) {
					throw new PwException(e);
				}
			}
		}
	}

	public static void setSubscriptionsLocalState(Context context, List<PwSubscription> subscriptions) {
		PwLog.d(CLASSTAG, "@setSubscriptionLocalState");
		for (PwSubscription s : subscriptions) {
			setSubscriptionLocalState(context, s);
		}
	}

	/**
	 * Works depth-first: it sets this node from its key, defaulting to false, then recurses into
	 * the children, and null or empty children end the branch.
	 */
	public static void setSubscriptionLocalState(Context context, PwSubscription seg) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_SUBSCRIPTION_NAME, Context.MODE_PRIVATE);
		seg.setIsSubscribed(sharedPrefs.getBoolean(getSharedPrefsSubscriptionId(seg), false));
		PwLog.d(CLASSTAG, "@Setting segment state from local store: " + getSharedPrefsSubscriptionId(seg) + " - " + seg.isSubscribed());
		List<PwSubscription> children = seg.getChildren();
		if (children != null && !children.isEmpty()) {
			for (PwSubscription ch : children) {
				setSubscriptionLocalState(context, ch);
			}
		}
	}

	public static void saveActiveSubscriptions(Context context, List<PwSubscription> subscriptions) {
		PwLog.d(CLASSTAG, "@saveActiveSubscriptions");
		for (PwSubscription s : subscriptions) {
			saveSubscription(context, s);
		}
	}

	private static void saveSubscription(Context context, PwSubscription seg) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_SUBSCRIPTION_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putBoolean(getSharedPrefsSubscriptionId(seg), seg.isSubscribed());
		// Commits synchronously once per node, so a tree of n nodes makes n writes; the log reads
		// the value back to compare it.
		editor.commit();
		PwLog.d(CLASSTAG, "@SaveSubscription.Saving segment: " + getSharedPrefsSubscriptionId(seg) + " = "
		        + sharedPrefs.getBoolean(getSharedPrefsSubscriptionId(seg), false) + " and should be " + seg.isSubscribed());
		List<PwSubscription> children = seg.getChildren();
		if (children != null && !children.isEmpty()) {
			for (PwSubscription ch : children) {
				saveSubscription(context, ch);
			}
		}
	}

	public static void clearSubscriptionLocalStore(Context context) {
		PwLog.d(CLASSTAG, "@clearSubscriptionLocalStore");
		SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_SUBSCRIPTION_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Removes every key in this file, so later reads give false for every subscription.
		editor.clear();
		editor.commit();
	}

	private static String getSharedPrefsSubscriptionId(PwSubscription seg) {
		// For the id "news" the key is "PwAlertsSubscriptionsSharedPrefs.news", and a null id
		// gives the suffix "null".
		return SHARED_PREFS_SUBSCRIPTION_PREFIX + seg.getId();
	}
}
