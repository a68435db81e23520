package com.dorvofen.alerts;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvofen.alerts.models.PwAlertExtras;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.PwException;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import org.json.JSONObject;

/**
 * IntentService responsible for handling incoming alerts.
 * <p/>
 * <p/>
 * This class must be subclassed.
 */
public abstract class PwAlertsIntentService extends IntentService {
  private static final String TAG = PwAlertsIntentService.class.getSimpleName();

  /**
   * Creates the service with the default worker thread name.
   */
  protected PwAlertsIntentService() {
    super("PwAlertsIntentService");
  }

  /**
   * Creates the service with the given worker thread name.
   * @param name
   */
  protected PwAlertsIntentService(String name) {
    super(name);
  }

  /**
   * Called when a cloud message has been received.
   * @param context
   * @param extras
   */
  public abstract void onMessage(Context context, PwAlertExtras extras);

  /**
   * Called when the GCM server tells pending messages have been deleted
   * because the device was offline.
   *
   * @param context application's context.
   * @param intent intent containing the messages's metadata.
   */
  public abstract void onDelete(Context context, Intent intent);

  /**
   * Called when a cloud message could not be reported to GCM server.
   *
   * @param context application's context.
   * @param intent intent containing the messages's metadata.
   */
  public abstract void onError(Context context, Intent intent);

  @Override
  protected final void onHandleIntent(Intent intent) {
    // Dispatches on the GCM message type. Messages with empty extras or an unlisted type reach no
    // callback, but the wake lock is still released below.
    try {
      Bundle extras = intent.getExtras();
      GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
      String messageType = gcm.getMessageType(intent);

      if (!extras.isEmpty()) {
        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
          onError(getApplicationContext(), intent);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
          onDelete(getApplicationContext(), intent);
        } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
          // This resolves to the Intent overload, which parses the extras first and then calls the
          // abstract PwAlertExtras overload.
          onMessage(getApplicationContext(), intent);
        }
      }

    } catch (Exception e) {
      PwLog.e(TAG, "Error in onHandleIntent", e);
    } finally {
      // Release the power lock, also when a callback throws
      GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
  }

  /**
   * Parses GCM bundle to populate {@link PwAlertExtras} then calls {@link PwAlertsIntentService#onMessage(android.content.Context, com.dorvofen.alerts.models.PwAlertExtras)}
   * @param context
   * @param intent
   */
  protected void onMessage(Context context, Intent intent){
    Bundle bundle = intent.getExtras();
    PwAlertExtras extras = parseAlert(bundle);
    // parseAlert returns null when the bundle is null or parsing throws; such alerts are logged
    // and dropped without reaching the subclass.
    if(extras == null){
      PwLog.d(TAG, "Incoming alert's data is not recognized.");
    } else {
      // Hand the parsed alert to the subclass
      onMessage(context, extras);
    }
  }

  /**
   * This is intended to be used by {@link PwAlertsIntentService#onMessage(android.content.Context, com.dorvofen.alerts.models.PwAlertExtras)}
   * @param context an application context.
   * @param extras  the extras bundle received from the notification, populated by {@link PwAlertsIntentService#parseAlert(android.os.Bundle)}
   * @return The payload data as a JSONObject, this will be null if the extra data isn't there. Check the DataPushType to understand the Json data format.
   * @throws com.dorvofen.core.exceptions.PwException
   */
  public static JSONObject getExtraData(Context context, PwAlertExtras extras) throws PwException {
    JSONObject object = null;
    if (extras == null) {
      PwLog.w(TAG, "Not fetching extra payload because the extras are null");
    } else {
      // The URL depends on dataPushType: 1 fetches nothing and returns null, 2 appends
      // "/custom/events/<pid>.json", 0 appends "/<applicationId>/events/<pid>.json". For example,
      // type 2 with pid 42 gives S3_URL + "/custom/events/42.json".
      StringBuilder sb = new StringBuilder(Config.S3_URL);
      switch (extras.getDataPushType()) {
        case 1:
          return object; // we don't have any data to fetch
        case 2:
          sb.append("/custom/events/").append(extras.getDataPID()).append(".json");
          break;
        case 0:
          sb.append("/").append(PwAlertsModule.getInstance().getCoreSession().getApplicationId())
                  .append("/events/").append(extras.getDataPID()).append(".json");
          break;
        default:
          PwLog.w(TAG, "Unknown dataPushType in getExtraData");
      }

      String url = sb.toString();
      PwLog.d(TAG, "getExtraData url is " + url);
      try {
        String result = ServerUtilities.get(context, url);
        // A null response leaves the result null; any fetch or JSON parse failure reaches the
        // caller wrapped in PwException.
        if (result != null) {
          object = new JSONObject(result);
        }
      } catch (Exception e) {
        throw new PwException(e);
      }
    }

    return object;
  }

  /**
   * Parses the message Bundle for recognized PwAlerts message information
   * and returns a {@link com.dorvofen.alerts.models.PwAlertExtras} object.
   * The populated {@link com.dorvofen.alerts.models.PwAlertExtras} object will be non-null if the message has
   * recognizable data.
   * @param bundle the {@link android.os.Bundle} associated with the GCM {@link android.content.Intent}.
   * @return the PwAlertExtras representation, if the Bundle contains recognized data.
   */
  protected PwAlertExtras parseAlert(Bundle bundle) {
    PwAlertExtras extra = null;
    if (bundle == null) {
      PwLog.d(TAG, "Alerts header info:\n bundle is null");
    } else {
      try {
        PwLog.d(TAG, "Alerts header info:\n" + Utils.printBundle(bundle));
        // Any exception from parseExtra is logged and turned into null, so callers never get a
        // half-parsed object.
        extra = new PwAlertExtras();
        extra.parseExtra(bundle);
      } catch (Exception e) {
        PwLog.e(TAG, "Error in parseAlert", e);
        extra = null;
      }
    }
    return extra;
  }

}
