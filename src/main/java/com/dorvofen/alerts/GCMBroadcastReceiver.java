package com.dorvofen.alerts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dorvofen.core.PwLog;

/**
 * Receives messages from PwAlerts and determines which Service needs to take action.
 * you can subclass to override methods and/or change the {@link android.app.Service} class that gets launched.
 *
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {
  
  private static final String TAG = GCMBroadcastReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    // The sender ID is stored only during registration; until then it is null and every broadcast
    // is ignored.
    String senderID = PwAlertsRegister.getGCMSenderID(context);

    if (isBroadcastFromMaaSAlert(intent, senderID)) {
      PwLog.d(TAG, "Received broadcast from MaaSAlert, action: " + intent.getAction());

      String serviceClass = getGCMIntentServiceClassName(context);

      // Start the service, keeping the device awake while it is launching.
      ComponentName comp = new ComponentName(context, serviceClass);
      // The same intent is retargeted at the service and started wakefully; the service must call
      // completeWakefulIntent to release the wake lock.
      startWakefulService(context, (intent.setComponent(comp)));
      setResultCode(Activity.RESULT_OK);
    } else {
      PwLog.d(TAG, "Received broadcast NOT from MaaSAlert, action: " + intent.getAction() + ", Ignored");
    }
  }

  /**
   * Only a broadcast whose "from" extra equals the stored sender ID counts. A null intent, missing
   * extras, a null sender ID or any exception all give false.
   */
  protected boolean isBroadcastFromMaaSAlert(Intent intent, String senderID) {
    boolean isFromMaaSAlert = false;
    try {
      if(intent != null){
        Bundle extra = intent.getExtras();
        if(extra != null){
          if(senderID.equals(extra.get("from"))){
            isFromMaaSAlert = true;
          }
        }
      }
    } catch (Exception e) {
      PwLog.e(TAG, "Error in isBroadcastFromMaaSAlert", e);
    }
    return isFromMaaSAlert;
  }

  protected String getGCMIntentServiceClassName(Context context) {
    return getDefaultIntentServiceClassName(context);
  }

  /**
   * Gets the class name of the intent service that will handle GCM messages.
   */
  static final String getDefaultIntentServiceClassName(Context context) {
    // The service is looked up in the app's own package, e.g. package "com.example.app" gives
    // "com.example.app.GCMIntentService". Override getGCMIntentServiceClassName to use another
    // class.
    String className = context.getPackageName() + ".GCMIntentService";
    return className;
  }
}
