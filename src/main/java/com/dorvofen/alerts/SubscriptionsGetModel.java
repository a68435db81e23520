package com.dorvofen.alerts;

import com.dorvofen.alerts.models.PwSubscription;

import java.util.List;

/**
 * Model of the subscription groups the server offers.
 */
class SubscriptionsGetModel {

	List<PwSubscription> subscriptionGroups;
}
