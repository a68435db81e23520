/*
 * Stand-in for Play services' GoogleApiClient (not served here). The SDK only keeps clients it is
 * handed, so the type is all that is needed.
 */
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
