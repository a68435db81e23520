/*
 * Reads the installed app's version name from the package manager; asking about its own package
 * should not fail, so NameNotFoundException is rethrown unchecked.
 */
package com.dorvofen.appkit.util;

import android.content.Context;
import android.content.pm.PackageManager;

public final class VersionUtil {

    private VersionUtil() {
    }

    /**
     * The app's version name, as its manifest gives it.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
