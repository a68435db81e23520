/*
 * Loads the app's configuration from one of two places: the last JSON fetched from the URL named
 * by the pwappkit_configuration_url resource, kept in private preferences, or else the
 * pwappkit_configuration raw resource shipped with the app. fetchConfiguration downloads on a new
 * thread and stores the raw JSON only once it parses. It then answers on the main thread with the
 * parsed configuration and whether the app's version is below its minimum. The two readers work on
 * the calling thread and turn read or parse failures into IllegalStateException.
 */
package com.dorvofen.appkit.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorvofen.appkit.configuration.models.PWAppConfiguration;
import com.dorvofen.appkit.util.VersionUtil;
import com.dorvofen.core.CoreModule;
import com.dorvofen.core.PwLog;
import com.dorvofen.core.internal.ServerUtilities;
import com.dorvofen.core.internal.Utils;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Fetches the app's configuration. The app names its address in the string resource
 * pwappkit_configuration_url and ships its own configuration as the raw resource
 * pwappkit_configuration.
 */
public final class PWAppKit {

    private static final String TAG = "PWAppKit";
    private static final String PREFS_APPKIT = "com.dorvofen.appkit";
    private static final String SP_CACHED_CONFIGURATION = PREFS_APPKIT + ".cached_configuration";

    private static PWAppKit sInstance;

    public static PWAppKit getInstance() {
        if (sInstance == null) {
            sInstance = new PWAppKit();
        }
        return sInstance;
    }

    private PWAppKit() {
    }

    /**
     * Fetches the configuration in the background and keeps it as the cached one. The listener
     * is answered on the main thread.
     */
    public void fetchConfiguration(Context context, final PWAppKitListener listener) {
        // Only the application context is captured by the thread and the posted callback, so a
        // caller's activity is not held until the fetch ends.
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread() {
            public void run() {
                PWAppConfiguration configuration = null;
                try {
                    // A missing resource yields id 0, getString then throws, and the catch below
                    // reports a failed fetch.
                    int urlId = appContext.getResources().getIdentifier("pwappkit_configuration_url", "string", appContext.getPackageName());
                    String json = ServerUtilities.get(appContext, appContext.getString(urlId));
                    if (json != null) {
                        configuration = PWAppConfiguration.fromJson(json);
                        // The JSON is stored only after parsing succeeds, so the cache holds only
                        // JSON that parse() can read back.
                        Utils.getSharedPreferences(appContext, PREFS_APPKIT).edit().putString(SP_CACHED_CONFIGURATION, json).commit();
                    }
                } catch (Exception e) {
                    PwLog.e(TAG, "Error fetching the configuration", e);
                }
                final PWAppConfiguration fetched = configuration;
                mainHandler.post(new Runnable() {
                    public void run() {
                        // Any failure above, or a non-success status that made get return null,
                        // leaves the configuration null.
                        if (fetched == null) {
                            listener.onConfigurationFetchFailed();
                        } else {
                            boolean requiresForceUpgrade = CoreModule.compareVersions(VersionUtil.getAppVersion(appContext),
                                    fetched.getMinimumVersion()) < 0;
                            listener.onConfigurationFetched(fetched, requiresForceUpgrade);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The last fetched configuration, or the local one while none has been fetched.
     */
    public PWAppConfiguration getCachedConfiguration(Context context) {
        String json = Utils.getSharedPreferences(context, PREFS_APPKIT).getString(SP_CACHED_CONFIGURATION, null);
        if (json == null) {
            return getLocalConfiguration(context);
        }
        return parse(json);
    }

    /**
     * The configuration that ships with the app.
     */
    public PWAppConfiguration getLocalConfiguration(Context context) {
        int id = context.getResources().getIdentifier("pwappkit_configuration", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            return parse(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Cached and shipped JSON are expected to parse, so a JSONException here is rethrown
     * unchecked.
     */
    private static PWAppConfiguration parse(String json) {
        try {
            return PWAppConfiguration.fromJson(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
