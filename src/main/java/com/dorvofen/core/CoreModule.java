package com.dorvofen.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvofen.core.exceptions.DependencyCheckException;
import com.dorvofen.core.internal.Utils;

/**
 * API for creating modules in Maas Core.
 *
 */
public abstract class CoreModule {

	/**
	 * The file name and key are the decimal hashCode of fixed strings. String.hashCode is defined
	 * by the language, so the names stay stable across runs. Editing a literal orphans the stored
	 * version.
	 */
	private static final String PREFS_MODULE_DATA = String.valueOf("com.dorvofen.core.CoreModule!".hashCode());
	private static final String SP_MODULE_VERSION = String.valueOf("com.dorvofen.core.CoreModule!_moduleVersion".hashCode());

	private PwCoreSession mCoreSession;
	private CoreModuleManager mCoreModuleManager;
	private boolean mIsFreshModuleInstall;
	private boolean mModuleUpdated;
	private int mModuleHttpCacheTtl = 0;
	private String mPackageName,mModuleVersionCode,mCoreRequiredVersion,mBuiltFor;
	private boolean mIsInstalled;

	public CoreModule(String packageName, String moduleVersionCode,
	        String mCoreRequiredVersion, String mBuiltFor) {
		this.mPackageName = packageName;
		this.mModuleVersionCode = moduleVersionCode;
		this.mCoreRequiredVersion = mCoreRequiredVersion;
		this.mBuiltFor = mBuiltFor;
		
		// Fails construction when the required core version is newer than the running SDK. For
		// example, "2.1" against "2.0" gives 1.
		if (compareVersions(mCoreRequiredVersion, Config.SDK_VERSION) == 1) {
			throw new DependencyCheckException("The MaaS module " + packageName + " requires MaaS Core version "
			        + mCoreRequiredVersion + " but found version " + Config.SDK_VERSION);
		}
	}

	/**
	 * Sets the HTTP cache time-to-live (TTL) for this module.
	 * 
	 * @param cacheTtl the cache time-to-live
	 */
	public void setModuleHttpCacheTtl(int cacheTtl) {
		this.mModuleHttpCacheTtl = cacheTtl;
	}
	
	/**
	 * Gets the HTTP cache time-to-live (TTL) for this module.
	 * @see #setModuleHttpCacheTtl(int)
	 * @return The cache time-to-live
	 */
	public int getModuleHttpCacheTtl() {
		return mModuleHttpCacheTtl;
	}

	/**
	 * Returns 1, -1 or 0. A null or blank version ranks below any non-blank one, and two blanks
	 * are equal. Parts compare as integers, so "1.10" beats "1.9". A part missing from the shorter
	 * version counts as 0, so "1" equals "1.0" and "1.0.1" beats "1.0".
	 */
	public static int compareVersions(String version, String otherVersion) {

		if (((version == null || version.trim().length() == 0))
		        && ((otherVersion == null || otherVersion.trim().length() == 0))) {
			return 0;
		}
		if ((version == null || version.trim().length() == 0)
		        && (otherVersion != null && otherVersion.trim().length() != 0)) {
			return -1;
		}
		if ((version != null && version.trim().length() != 0)
		        && (otherVersion == null || otherVersion.trim().length() == 0)) {
			return 1;
		}

		String[] split1 = version.split("\\.");
		String[] split2 = otherVersion.split("\\.");

		int partCount = Math.max(split1.length, split2.length);
		for (int i = 0; i < partCount; i++) {
			// A part that does not parse counts as -1, so "1.x" ranks below "1.0".
			int ii = -1, jj = -1;
			try {

				ii = versionPart(split1, i);
			} catch (NumberFormatException e) {

			}

			try {

				jj = versionPart(split2, i);
			} catch (NumberFormatException e) {

			}

			if (ii > jj) {
				return 1;
			} else if (ii < jj) {
				return -1;
			}

		}

		return 0;

	}

	/**
	 * The part at index i as a number. A part missing from the shorter version counts as 0.
	 */
	private static int versionPart(String[] parts, int i) {
		return i < parts.length ? Integer.parseInt(parts[i]) : 0;
	}

	public String getPackageName() {
		return mPackageName;
	}

	protected void onActivityStart(Activity activity) {

	}

	protected void onActivityStop(Activity activity) {

	}

	protected void onSessionReady() {

	}

	protected void onCoreInitialized(Context context, boolean coreImplicitInstalled, boolean appUpdated) {
		boolean[] checkForUpdateFlags = checkForUpdateFlags(context, mModuleVersionCode);
		mIsFreshModuleInstall = checkForUpdateFlags[0];
		mModuleUpdated = checkForUpdateFlags[1];
	}

	protected void onReceive(Context context, Intent intent) {

	}

	public String getInstalledVersionCode() {
		return mModuleVersionCode;
	}

	public String getCoreVersionRequirement() {
		return mCoreRequiredVersion;
	}

	public boolean isModuleUpdated() {
		return mModuleUpdated;
	}

	public boolean isFreshModuleInstall() {
		return mIsFreshModuleInstall;
	}

	/**
	 * Returns {freshInstall, updated}. When nothing is stored, both are true.
	 */
	static boolean[] checkForUpdateFlags(Context context, String moduleVersionCode) {
		assert context != null;
		String appStoredVersionCode = getStoredApplicationVersionCode(context);
		// The current version is stored before comparing, so a later call compares against it and
		// reports no update.
		storeApplicationVersionCode(context, moduleVersionCode);
		boolean[] flags = { false, false };

		if (appStoredVersionCode == null) {
			flags[0] = true;
			flags[1] = true;
			return flags;
		}

		boolean storedVersionExists = (appStoredVersionCode != null);
		boolean currentVersionExists = (moduleVersionCode != null);
		
		if (!storedVersionExists || !currentVersionExists) {
			return flags;
		}

		String[] storedSplit = appStoredVersionCode.split("\\.");
		String[] currentSplit = moduleVersionCode.split("\\.");
		// Flags an update as soon as any position of the current version holds a larger number
		// than the same position of the stored one, a missing part counting as 0. For example,
		// stored "1.2" and current "1.3" sets updated.
		for (int i = 0, len = Math.max(storedSplit.length, currentSplit.length); i < len; i++) {
			if (versionPart(currentSplit, i) > versionPart(storedSplit, i)) {
				storeApplicationVersionCode(context, moduleVersionCode);
				flags[1] = true;
				return flags;
			}
		}

		return flags;
	}

	static String getStoredApplicationVersionCode(Context context) {
		SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
		// Null means no version has been stored yet, which the caller treats as a fresh install.
		return sp.getString(SP_MODULE_VERSION, null); // Return null if unknown
	}

	static void storeApplicationVersionCode(Context context, String moduleVersionCode) {
		SharedPreferences sp = Utils.getSharedPreferences(context, PREFS_MODULE_DATA);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(SP_MODULE_VERSION, moduleVersionCode);
		editor.commit();
	}

	public CoreModuleManager getCoreModuleManager() {
		return mCoreModuleManager;
	}

	protected void setCoreModuleManager(CoreModuleManager mCoreModuleManager) {
		this.mCoreModuleManager = mCoreModuleManager;
	}
	
	public PwCoreSession getCoreSession() {
		return mCoreSession;
	}

	protected void setCoreSession(PwCoreSession session) {
		mCoreSession = session;
	}

	protected void setInstalled(boolean isInstalled) {
		mIsInstalled = isInstalled;
	}
	
	public boolean isInstalled(){
		return mIsInstalled;
	}
	
	public String getBuildEnvironment() {
		return mBuiltFor;
	}

	public String toString() {
		
		return getPackageName() + ": "+ getInstalledVersionCode() + " - " +getBuildEnvironment(); 
	}

	
}
