/*
 * Holds one shared instance with the GCM client, a test-mode switch, a registered flag and a mock
 * HTTP response. Registration code gets the GCM client from it, and in test mode reads the flag
 * and the mock response instead of preferences and the network.
 */
package com.dorvofen.alerts;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * A factory class to help switch between live context and testing
 * 
 */
final class AlertsFactory {
  private static AlertsFactory mInstance;

  private GoogleCloudMessaging mGoogleCloudMessaging;
  private String mJSONResponse;
  
  private boolean mEnableTest = false;
  private boolean mHasRegisteredAlerts = false;

  public static AlertsFactory getInstance(){
    if(mInstance == null){
      mInstance = new AlertsFactory();
    }
    return mInstance;
  }

  public GoogleCloudMessaging createGoogleCloudMessaging(Context context){
    // The client is created once and then reused. A client set through setGoogleCloudMessaging is
    // returned as it is.
    if(mGoogleCloudMessaging == null){
      mGoogleCloudMessaging = GoogleCloudMessaging.getInstance(context);
    }
    return mGoogleCloudMessaging;
  }

  public boolean isTestEnabled(){
    return mEnableTest;
  }

  public boolean hasRegisteredAlerts(){
    return mHasRegisteredAlerts;
  }
  
  public void setHasRegisteredAlerts(boolean registeredAlerts){
    mHasRegisteredAlerts = registeredAlerts;
  }
  
  public void setEnableTest(boolean enableTest){
    mEnableTest = enableTest;
  }

  public void setGoogleCloudMessaging(GoogleCloudMessaging googleCloudMessaging){
    mGoogleCloudMessaging = googleCloudMessaging;
  }

  public void setMockHttpResponse(String jsonResponse){
    mJSONResponse = jsonResponse;
  }

  public String getMockHttpResponse(){
    return mJSONResponse;
  }

  /**
   * The next getInstance call builds a fresh instance with test mode off and nothing set.
   */
  public static void killInstance(){
    mInstance = null;
  }
}
