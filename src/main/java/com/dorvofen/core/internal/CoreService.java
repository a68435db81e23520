package com.dorvofen.core.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The core service that the manifest declares for MaaS Core (PwCoreModule checks for it). It
 * offers no binding.
 */
public class CoreService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
