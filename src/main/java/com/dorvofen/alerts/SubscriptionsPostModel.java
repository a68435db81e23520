package com.dorvofen.alerts;

import com.dorvofen.alerts.models.PwSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for posting subscriptions
 * 
 * 
 */
public class SubscriptionsPostModel {

	/**
	 * id of the application
	 */
	private String applicationId;

	/**
	 * sessionId for the user
	 */
	private String sessionId;
	/**
	 * version for the schema
	 */
	private String schemaVersion;

	/**
	 * type of device, e.g Android
	 */
	private String deviceType;

	/**
	 * deviceId to whom messages would be pushed
	 */
	private String deviceId;

	/**
	 * GCM token to identify the device
	 */
	private String deviceToken;

	/**
	 * list of subscriptions
	 */
	private List<String> subscriptions;

	/**
	 * Whether the user has opted in; always true
	 */
	private boolean isOptIn;

	/**
	 * Type of POST e.g. save
	 */
	private String action;

	/**
	 * Flattens the subscription tree into a flat list holding only the ids of subscribed nodes. A
	 * null list gives an empty one. deviceType and isOptIn are fixed, whatever is passed in.
	 */
	SubscriptionsPostModel(String applicationId, List<PwSubscription> subscriptions, String sessionId, String schemaVersion, String deviceId,
	        String deviceToken, String action) {

		this.applicationId = applicationId;
		this.sessionId = sessionId;
		this.schemaVersion = schemaVersion;
		this.deviceId = deviceId;
		this.deviceToken = deviceToken;
		this.subscriptions = new ArrayList<String>();
		if (subscriptions != null) {
			for (PwSubscription subscription : subscriptions) {
				addSubscription(subscription);
			}
		}
		this.deviceType = "android";
		this.isOptIn = true;
		this.action = action;
	}

	/**
	 * Pre-order: a parent's id comes before its children's. A subscribed child is included even
	 * when its parent is not.
	 */
	private void addSubscription(PwSubscription subscription) {
		if (subscription.isSubscribed()) {
			this.subscriptions.add(subscription.getId());
		}

		List<PwSubscription> children = subscription.getChildren();

		if (children != null && !children.isEmpty()) {
			for (PwSubscription child : children) {
				addSubscription(child);
			}
		}

	}

}
