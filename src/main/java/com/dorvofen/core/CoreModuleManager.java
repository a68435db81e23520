package com.dorvofen.core;

import android.content.Context;

/**
 * Installs modules into a core session.
 */
public final class CoreModuleManager {

	CoreModuleManager() {
	}

	/**
	 * Hands the module its session and this manager, marks it installed, then lets it initialize.
	 */
	void install(Context context, PwCoreSession session, CoreModule module, boolean coreImplicitInstalled, boolean appUpdated) {
		module.setCoreSession(session);
		module.setCoreModuleManager(this);
		module.setInstalled(true);
		module.onCoreInitialized(context, coreImplicitInstalled, appUpdated);
	}
}
