package com.dorvofen.alerts;

import android.content.Context;

import com.dorvofen.core.CoreModule;

/**
 * The alerts module of MaaS. Once installed into a core session it registers the device for
 * alerts at every launch.
 */
public final class PwAlertsModule extends CoreModule {

	private static PwAlertsModule mInstance;

	private static String mPackageName = "MaaSAlerts";

	public static PwAlertsModule getInstance() {
		if (mInstance == null)
			mInstance = new PwAlertsModule();
		return mInstance;
	}

	private PwAlertsModule() {
		super(mPackageName,
				com.dorvofen.core.Config.SDK_VERSION,
				com.dorvofen.core.Config.SDK_VERSION,
				com.dorvofen.core.Config.ENVIRONMENT);
	}

	@Override
	protected void onCoreInitialized(Context context, boolean coreImplicitInstalled, boolean appUpdated) {
		super.onCoreInitialized(context, coreImplicitInstalled, appUpdated);
		PwAlertsRegister.applicationLaunch(context);
	}
}
