package com.dorvofen.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvofen.core.internal.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * One run of the SDK in the app: its application id (the app's package name), the session id of
 * this launch, the device data, and the modules installed into it.
 */
public final class PwCoreSession {

	private static final String PREFS_SESSION = "com.dorvofen.core.session";
	private static final String SP_DEVICE_ID = PREFS_SESSION + ".device_id";

	private final String mApplicationId;
	private final String mSessionId = UUID.randomUUID().toString();
	private final SessionData mSessionData;
	private final CoreModuleManager mCoreModuleManager = new CoreModuleManager();

	private PwCoreSession(Context context) {
		mApplicationId = context.getPackageName();
		mSessionData = new SessionData(context);
	}

	/**
	 * The start-up call, made once when the application starts: installs PwCoreModule, then each
	 * given module, into a new session. PwCoreModule is installed implicitly when it is not given.
	 */
	public static PwCoreSession start(Context context, CoreModule... modules) {
		context = context.getApplicationContext();
		PwCoreSession session = new PwCoreSession(context);
		boolean coreImplicitInstalled = !Arrays.asList(modules).contains(PwCoreModule.getInstance());
		boolean appUpdated = isAppUpdated(context);
		session.mCoreModuleManager.install(context, session, PwCoreModule.getInstance(), coreImplicitInstalled, appUpdated);
		for (CoreModule module : modules) {
			if (module != PwCoreModule.getInstance()) {
				session.mCoreModuleManager.install(context, session, module, coreImplicitInstalled, appUpdated);
			}
		}
		return session;
	}

	private static boolean isAppUpdated(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.lastUpdateTime != info.firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public String getApplicationId() {
		return mApplicationId;
	}

	public String getSessionId(Context context) {
		return mSessionId;
	}

	public SessionData getSessionData() {
		return mSessionData;
	}

	/**
	 * What the session knows of the device. The device id is made once per install and kept.
	 */
	public static final class SessionData {

		private final String mDeviceId;

		SessionData(Context context) {
			SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_SESSION);
			String deviceId = sp.getString(SP_DEVICE_ID, null);
			if (deviceId == null) {
				deviceId = UUID.randomUUID().toString();
				sp.edit().putString(SP_DEVICE_ID, deviceId).commit();
			}
			mDeviceId = deviceId;
		}

		public String getDeviceId() {
			return mDeviceId;
		}
	}
}
