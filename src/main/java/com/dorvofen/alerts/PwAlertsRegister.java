/*
 * Keeps this device's alert registration in step with GCM and the alert server, and stores its
 * progress in one shared-preferences file. register and unregister record a *_GCM start state,
 * then work on a background thread. Registration reads the sender ID from the app's config (or
 * from the mock response in test mode), gets a GCM token and posts it. Unregistration calls GCM
 * unregister and posts an opt-out. Both end in setRegisterAlerts, which turns the *_GCM state into
 * its plain form, stores the token, posts to the registrations endpoint and, on success, records
 * the registered flag that hasRegistered reads together with the stored token.
 */
package com.dorvofen.alerts;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.exceptions.EncryptionException;
import com.dorvofen.core.exceptions.NoInternetException;
import com.dorvofen.core.internal.LocationConnector;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PwAlertsRegister handles registering the GCM and Dorvofen's servers on all Alert applications' behalf. <br>
 * Please call at the start of each session to insure alerts functionality, that is pretty much all you have to do! <br>
 * If you want to unregister simply call {@link com.dorvofen.alerts.PwAlertsRegister#unregister(android.content.Context)}. <br>
 * This class will help you if you notice that the alerts were not successfully registered (a rare event that should
 * never happen live.
 *
 */
public final class PwAlertsRegister {

  private static final String TAG = "PwAlertsRegister";

  /**
   * Name of the preferences file. Every key below is this name plus a suffix; for example, the
   * token key ends in ".gcm_token".
   */
  protected static final String PREFS_ALERTS_REGISTER = "com.dorvofen.alerts.register";
  /**
   * Holds one STATE_ value naming the call in progress. While it is unset, setRegisterAlerts posts
   * nothing.
   */
  protected static final String PREFS_ALERTS_REGISTER_START_CALL = PREFS_ALERTS_REGISTER + ".start_call";
  private static final String PREFS_ALERTS_REGISTER_GCM_TOKEN = PREFS_ALERTS_REGISTER + ".gcm_token";
  private static final String PREFS_ALERTS_REGISTER_GCM_SENDER_ID = PREFS_ALERTS_REGISTER + ".gcm_sender_id";
  private static final String PREFS_ALERTS_IS_REGISTERED = PREFS_ALERTS_REGISTER + ".is_registered";
  private static final String PREFS_ALERTS_REGISTER_FIRST_INSTALL = PREFS_ALERTS_REGISTER + ".registered_first_install";

  /**
   * Plain states, written by setRegisterAlerts when it finds the matching *_GCM state.
   * STATE_REREGISTER makes a successful opt-out start a new registration.
   */
  protected static final String STATE_REGISTER = PREFS_ALERTS_REGISTER + ".STATE_REGISTER";
  protected static final String STATE_UNREGISTER = PREFS_ALERTS_REGISTER + ".STATE_UNREGISTER";
  protected static final String STATE_REREGISTER = PREFS_ALERTS_REGISTER + ".STATE_REREGISTER";
  /**
   * States written before GCM work starts: register writes STATE_REGISTER_GCM, unregister writes
   * STATE_UNREGISTER_GCM and reRegisterAlerts writes STATE_REREGISTER_GCM.
   */
  protected static final String STATE_REGISTER_GCM = PREFS_ALERTS_REGISTER + ".STATE_REGISTER_GCM";
  protected static final String STATE_UNREGISTER_GCM = PREFS_ALERTS_REGISTER + ".STATE_UNREGISTER_GCM";
  protected static final String STATE_REREGISTER_GCM = PREFS_ALERTS_REGISTER + ".STATE_REREGISTER_GCM";

  /* *********************************
   * PUBLIC APIS
   ***********************************
   */

  public static void register(Context context){
    // Each public entry point rejects a null context, then works with the application context.
    if(context == null){
      throw new IllegalArgumentException("Context cannot be a null");
    }
    context = context.getApplicationContext();
    // The start state must be stored before the thread starts, because setRegisterAlerts on that
    // thread reads it to decide whether to post.
    saveToSharedPrefsStartCalls(context, PwAlertsRegister.STATE_REGISTER_GCM);
    registerGCM(context);
  }

  public static boolean hasRegistered(Context context){
    if(context == null){
      throw new IllegalArgumentException("Context cannot be a null");
    }
    boolean hasRegistered = false;

    // In test mode the answer comes only from the factory flag, so tests can set it without
    // preferences or GCM.
    if (AlertsFactory.getInstance().isTestEnabled()) {
      PwLog.d(TAG, "hasRegistered in test mode " + AlertsFactory.getInstance().hasRegisteredAlerts());

      hasRegistered = AlertsFactory.getInstance().hasRegisteredAlerts();
    } else {
      context = context.getApplicationContext();
      SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
      // Both the server-confirmed flag and a stored GCM token are needed. The flag is written only
      // after a successful post.
      hasRegistered = sp.getBoolean(PREFS_ALERTS_IS_REGISTERED, false) && PwAlertsRegister.hasRegisteredGCM(context);

      PwLog.d(TAG, "hasRegistered is " + sp.getBoolean(PREFS_ALERTS_IS_REGISTERED, false) + " hasRegisteredGCm is " + PwAlertsRegister.hasRegisteredGCM(context));
    }
    return hasRegistered;
  }

  public static void sendPositiveClick(Context context, final String pid) {
    if(context == null){
      throw new IllegalArgumentException("Context cannot be a null");
    }
    PwLog.i(TAG, "PwAlertsRegister: sendPositiveClick");
    final Context applicationContext = context.getApplicationContext();
    // The location arrives through a callback, so the analytics call happens later. The listener
    // uses the application context captured above rather than the passed one.
    LocationConnector.getBestLocation(context, new  LocationConnector.OnLocationReceivedListener()  {
      @Override
      public void onLocationReceived(final Location location) {
        Analytics.sendAnalyics(applicationContext, location, pid);
      }
    });
  }

  public static void unregister(Context context){
    if(context == null){
      throw new IllegalArgumentException("Context cannot be a null");
    }
    context = context.getApplicationContext();
    // Without a stored token there is nothing to unregister, and no state is written. After an
    // unregister the token is still stored, so this check stays true and hasRegistered turns false
    // through the flag instead.
    boolean hasRegisteredGCM = PwAlertsRegister.hasRegisteredGCM(context);
    if(hasRegisteredGCM){
      saveToSharedPrefsStartCalls(context, PwAlertsRegister.STATE_UNREGISTER_GCM);
      PwAlertsRegister.gcmUnregister(context);
    }
  }


  /* *********************************
   * PROTECTED APIS
   ***********************************
   */

  /**
   * Registers for alerts when the application launches.
   * @param context
   */

  protected static void applicationLaunch(Context context) {
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    sp.getString(PREFS_ALERTS_REGISTER_START_CALL, null);
    sp.getString(PREFS_ALERTS_REGISTER_GCM_TOKEN, null);
    sp.getBoolean(PREFS_ALERTS_REGISTER_FIRST_INSTALL, false);

    hasRegistered(context);
    // register starts the background flow. When a token is already stored, it posts that token
    // again instead of asking GCM for a new one.
    register(context);
  }

  protected static String getStartCalls(Context context){
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    // Returns null when no call has been recorded, or after clearSharedPrefsStartCalls.
    return sp.getString(PREFS_ALERTS_REGISTER_START_CALL, null);
  }

  protected static boolean hasRegisteredGCM(Context context) {
    context = context.getApplicationContext();
    return gcmIsRegistered(context);
  }

  /**
   *
   * @param context
   * @param gcmToken
   * @param isRegister
   * @throws IOException
   * @throws com.dorvofen.core.exceptions.EncryptionException
   * @throws com.dorvofen.core.exceptions.NoInternetException
   */
  protected static void setRegisterAlerts(Context context, String gcmToken, boolean isRegister) throws IOException, EncryptionException, NoInternetException {
    // Same as the four-argument form with bypassForServerSettings false, so the post goes ahead
    // whenever a start state is stored.
    setRegisterAlerts(context, gcmToken, isRegister, false);
  }

  /**
   *
   * @param context
   * @param gcmToken
   * @param isRegister
   * @param bypassForServerSettings when true, nothing is sent to the server
   * @throws IOException
   * @throws com.dorvofen.core.exceptions.EncryptionException
   * @throws com.dorvofen.core.exceptions.NoInternetException
   */
  protected static void setRegisterAlerts(Context context, String gcmToken, boolean isRegister, boolean bypassForServerSettings) throws IOException, EncryptionException, NoInternetException {
    context = context.getApplicationContext();
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    String startCall = sp.getString(PREFS_ALERTS_REGISTER_START_CALL, null);

    // With no stored start state, or with the bypass set, the method returns without storing the
    // token or posting.
    if(!bypassForServerSettings && startCall != null){

      String currentStartCall = null;
      // Maps the *_GCM state to its plain form and stores it before posting; for example,
      // STATE_UNREGISTER_GCM becomes STATE_UNREGISTER. A state that is already plain leaves
      // currentStartCall null, and the post still happens.
      if(startCall.equals(PwAlertsRegister.STATE_REGISTER_GCM)){
        currentStartCall = PwAlertsRegister.STATE_REGISTER;
        saveToSharedPrefsStartCalls(context, currentStartCall);

      } else if(startCall.equals(PwAlertsRegister.STATE_UNREGISTER_GCM)){
        currentStartCall = PwAlertsRegister.STATE_UNREGISTER;
        saveToSharedPrefsStartCalls(context, currentStartCall);
      } else if(startCall.equals(PwAlertsRegister.STATE_REREGISTER_GCM)){
        currentStartCall = PwAlertsRegister.STATE_REREGISTER;
        saveToSharedPrefsStartCalls(context, currentStartCall);
      } else{
        new Exception("Registration state cannot be null.");
      }

      // For an opt-out the token passed in was read back from preferences, so the stored value
      // stays the same.
      saveToSharedPrefsGCMToken(context, gcmToken);

      // And finally register the device to Dorvofen's alert servers
      StringBuilder sb = new StringBuilder(Config.BASE_URL);
      sb.append("/registrations");
      String url = sb.toString();
      // isRegister becomes the body's isOptIn value: true for register, false for unregister.
      String body = getRegistrationBody(context, gcmToken, isRegister);
      try{
        ServerUtilities.post(context, url, body, false);
        if (!bypassForServerSettings) {
          // Only a re-registration's opt-out starts a new registration. register records
          // STATE_REGISTER_GCM and starts its thread, which finds the token still stored and posts
          // it with isOptIn true.
          if (currentStartCall != null && currentStartCall.equals(PwAlertsRegister.STATE_REREGISTER) && !isRegister) {
            register(context);
          }
          // Set after every successful post, opt-outs included.
          saveToSharedPrefsRegisterOnFirstInstall(context);
          saveToSharedPrefsIsRegistered(context, isRegister);
        }
      }catch (Exception e){
        PwLog.e(TAG, "Error trying to register");
        // Failures are rethrown as they are, for the caller's handlers. The stored token and the
        // new start call remain, and both flags keep their old values.
        throw e;
      }
    }
  }

  /**
   *
   * @param gcmToken
   * @param isRegister
   */
  private static String getRegistrationBody(Context context, String gcmToken, boolean isRegister){

    // Build the JSONObject
    JSONObject json = new JSONObject();
    try {
      // The session, application and device IDs come from the module's core session. The body
      // reads like {"schemaVersion":"1.0",...,"deviceType":"android","isOptIn":true}.
      String sessionId = PwAlertsModule.getInstance().getCoreSession().getSessionId(context);

      json.put("schemaVersion", "1.0");
      json.put("applicationId", PwAlertsModule.getInstance().getCoreSession().getApplicationId());
      json.put("sessionId", sessionId);
      json.put("deviceToken", gcmToken);
      json.put("deviceId", PwAlertsModule.getInstance().getCoreSession().getSessionData().getDeviceId());
      json.put("deviceType", "android");
      json.put("isOptIn", isRegister);
    } catch (JSONException e) {
      // ignored, the body is sent with whatever was added
    }

    return json.toString();
  }


  /**
   * Remove the staring calls from shared prefs.
   * @param context
   */
  protected static void clearSharedPrefsStartCalls(Context context){
    SharedPreferences sp = Utils.getSharedPreferences(context.getApplicationContext(), PREFS_ALERTS_REGISTER);
    SharedPreferences.Editor edit = sp.edit();
    // In SharedPreferences a null value removes the key, so getStartCalls then returns null and
    // setRegisterAlerts posts nothing until a new start state is saved.
    edit.putString(PREFS_ALERTS_REGISTER_START_CALL, null);
    edit.commit();
  }


  /**
   * Runs the GCM and server registration flow on a background thread.
   * @param context
   */
  private static void registerGCM(final Context context) {
    // All network and GCM calls run on this new thread, so register returns at once and its
    // failures show only in the log.
    Thread registrationThread = new Thread() {
      public void run() {
        // The stored token decides the branch. Without one, a fresh GCM registration runs; with
        // one, only the server post is repeated.
        if (!gcmIsRegistered(context)) {
          StringBuilder sb = new StringBuilder(Config.S3_URL);
          sb.append("/").append(PwAlertsModule.getInstance().getCoreSession().getApplicationId())
                  .append("/config/gcmsettings.json");
          String url = sb.toString();

          // In test mode this URL is never fetched; the mock response from AlertsFactory is parsed
          // as the config instead.
          if (AlertsFactory.getInstance().isTestEnabled()) {
            url = "pass";
          }

          try {
            String jsonStr = null;
            if (AlertsFactory.getInstance().isTestEnabled()) {
              jsonStr = AlertsFactory.getInstance().getMockHttpResponse();
            } else {
              jsonStr = ServerUtilities.get(context, url);
            }

            PwLog.d(TAG, "registerGCM jsonStr is " + jsonStr);

            if (jsonStr != null) {
              // The config must hold {"alerts":{"senderId":...}}. A missing key throws
              // JSONException, which is caught below and printed only in debug builds.
              JSONObject obj = new JSONObject(jsonStr).getJSONObject("alerts");
              String gcmSenderID = obj.getString("senderId");
              // The sender ID is saved before GCM registration. GCMBroadcastReceiver compares it
              // with each message's "from" extra.
              PwAlertsRegister.saveToSharedPrefsGCMSenderID(context, gcmSenderID);
              String gcmToken = gcmRegister(context, gcmSenderID);
              // A failed GCM registration gives no token, and nothing is posted.
              if (gcmToken != null) {
                setRegisterAlerts(context, gcmToken, true);
              }
            }
          } catch (JSONException e) {
            if (com.dorvofen.core.Config.DEBUG) {
              e.printStackTrace();
            }
          } catch (IOException e) {
            PwLog.e(TAG, "There was an issue registering for alerts. Make sure there is a network connection and that the proper API keys are being set.");
            e.printStackTrace();
          } catch (NoInternetException e) {
            PwLog.e(TAG, "There is no network connection, cannot register for alerts.");
            e.printStackTrace();
          } catch (EncryptionException e) {
            PwLog.e(TAG, "There was an issue registering for GoogleCloudMessage, cannot register for alerts.");
            e.printStackTrace();
          }
        } else {
          SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
          // Writes STATE_REGISTER_GCM so that setRegisterAlerts has a start state and posts the
          // stored token again with isOptIn true. Any failure is only printed.
          sp.edit().putString(PREFS_ALERTS_REGISTER_START_CALL, STATE_REGISTER_GCM).commit();
          try{
            setRegisterAlerts(context, deviceGCMToken(context), true);
          }catch (Exception e){
            e.printStackTrace();
          }
        }
      }
    };
    registrationThread.start();
  }

  /**
   * Re-registers alerts: stores the re-register state and unregisters from GCM.
   * @param context
   */
  private static void reRegisterAlerts(Context context){
    // Stores STATE_REREGISTER_GCM before unregistering, so the opt-out post in setRegisterAlerts
    // is followed by a call to register.
    saveToSharedPrefsStartCalls(context, PwAlertsRegister.STATE_REREGISTER_GCM);
    gcmUnregister(context);
  }

  private static void saveToSharedPrefsRegisterOnFirstInstall(Context context) {
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    SharedPreferences.Editor edit = sp.edit();
    // Written only as true, so once set it stays set.
    edit.putBoolean(PREFS_ALERTS_REGISTER_FIRST_INSTALL, true);
    edit.commit();
  }

  private static void saveToSharedPrefsIsRegistered(Context context, boolean isRegistered){
    SharedPreferences sp = Utils.getSharedPreferences(context.getApplicationContext(), PREFS_ALERTS_REGISTER);
    SharedPreferences.Editor edit = sp.edit();
    edit.putBoolean(PREFS_ALERTS_IS_REGISTERED, isRegistered);
    edit.commit();
  }

  /**
   * Saves the current registration state, one of the STATE_* values of
   * {@link PwAlertsRegister}.
   * @param context
   * @param state
   */
  private static void saveToSharedPrefsStartCalls(Context context, String state) {
    // commit writes synchronously, so a registration thread started right after reads the new
    // state.
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    SharedPreferences.Editor edit = sp.edit();
    edit.putString(PREFS_ALERTS_REGISTER_START_CALL, state);
    edit.commit();
  }

  static void saveToSharedPrefsGCMToken(Context context, String token) {
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    SharedPreferences.Editor edit = sp.edit();
    edit.putString(PREFS_ALERTS_REGISTER_GCM_TOKEN, token);
    edit.commit();
  }

  public static String deviceGCMToken(Context context){
    // Returns null until a token has been stored; gcmIsRegistered treats null as not registered.
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    return sp.getString(PREFS_ALERTS_REGISTER_GCM_TOKEN, null);
  }

  static void saveToSharedPrefsGCMSenderID(Context context, String senderID) {
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    SharedPreferences.Editor edit = sp.edit();
    edit.putString(PREFS_ALERTS_REGISTER_GCM_SENDER_ID, senderID);
    edit.commit();
  }

  public static String getGCMSenderID(Context context){
    SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_ALERTS_REGISTER);
    // Returns null until registerGCM has read the sender ID from the config.
    return sp.getString(PREFS_ALERTS_REGISTER_GCM_SENDER_ID, null);
  }

  /**
   * Checks to see if this device is currently registered with GCM
   * @param context
   * @return
   */
  private static boolean gcmIsRegistered(Context context) {
    // A null context counts as not registered instead of throwing.
    return context != null && PwAlertsRegister.deviceGCMToken(context.getApplicationContext()) != null;
  }

  private static String gcmRegister(Context context, String senderId) {
    String registrationId = null;
    try {
      // The client comes from AlertsFactory, so a test can supply its own through
      // setGoogleCloudMessaging. An IOException is logged and gives null.
      GoogleCloudMessaging gcm = AlertsFactory.getInstance().createGoogleCloudMessaging(context);
      registrationId = gcm.register(senderId);
    } catch (IOException e) {
      PwLog.e(TAG, "Error in gcmRegister: " + senderId, e);
    }

    return registrationId;
  }

  private static void gcmUnregister(final Context context) {
    // GCM's unregister blocks, so it runs on a background thread, as registration does.
    new Thread() {
      public void run() {
        try {
          GoogleCloudMessaging gcm = AlertsFactory.getInstance().createGoogleCloudMessaging(context);
          // If unregister throws, control goes to the catch below, and no opt-out is posted or
          // recorded.
          gcm.unregister();
          // GCM answers synchronously, so the opt-out is posted right after.
          setRegisterAlerts(context, deviceGCMToken(context), false);
        } catch (Exception e) {
          PwLog.e(TAG, "Error in gcmUnregister.", e);
        }
      }
    }.start();
  }
}
