/*
 * Retrofit calls of the alerts API: a GET reads an application's subscription groups, and a POST
 * sends subscriptions and returns the raw response.
 */
package com.dorvofen.alerts;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The alerts servers' REST calls (Retrofit).
 */
interface AlertsService {

	@GET("/{applicationId}/config/subscriptions.json")
	SubscriptionsGetModel getSubscriptionGroups(@Path("applicationId") String applicationId);

	@POST("/subscriptions")
	Response postSubscriptions(@Body SubscriptionsPostModel subscriptions);
}
