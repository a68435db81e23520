/*
 * Keeps a shared, process-wide record of which feed items are downloading and how far along they
 * are, along with where their media files live and a few auto-download preferences. update and
 * clear change the in-memory progress map and notify observers on the main thread, passing the
 * guid as the argument; AssetManagerService calls both as downloads start, progress and end.
 * isDownloaded checks only whether the target file exists in the private directory returned by
 * getDir. The set of pending row ids and the auto-download flags are kept in the default
 * SharedPreferences.
 */
package com.renvivex.colbr.service.downloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.renvivex.colbr.R;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download tracker tracks files that are having their assets down asynchronously. The contents of this
 * tracker can be observed to receive updates when downloads complete or when progress updates are received.
 */
public class DownloadTracker extends Observable {

    private static final String ASSET_FOLDER = "media_cache";

    /**
     * String set of provider row ids that are waiting for automatic download.
     */
    private static final String PREFS_ROW_IDS_TO_DOWNLOAD
            = "auto_download.row_ids";

    /**
     * Read with a default of true, and stays true until setHasPromptedForAutoDownload stores
     * false.
     */
    private static final String PREFS_PROMPTED_FOR_AUTO_DOWNLOAD
            = "auto_download.prompted";

    /**
     * Preference key of the auto-download-on-WiFi setting, read from resources.
     */
    private String mAutoDownloadKey;

    private static DownloadTracker sInstance = null;

    /**
     * Keyed by guid; values are percentages from 0 to 100.
     */
    private Map<String, Integer> mRunningDownloads;

    private File mCachePath;

    private Handler mHandler;

    private SharedPreferences mPreferences;

    /**
     * The instance is built from the application context of the first caller; contexts passed
     * later are ignored.
     */
    public static DownloadTracker getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadTracker.class) {
                if (sInstance == null) {
                    sInstance = new DownloadTracker(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    private DownloadTracker(Context context) {
        // Download work and the screens reach the map from different threads.
        mRunningDownloads = new ConcurrentHashMap<>();
        // Main-looper handler, so observers are always notified on the main thread.
        mHandler = new Handler(Looper.getMainLooper());

        mCachePath = context.getDir(ASSET_FOLDER, Context.MODE_PRIVATE);
        if (mCachePath != null && mCachePath.exists()) {
            mCachePath.mkdirs();
        }

        mAutoDownloadKey = context.getString(R.string.settings_key_auto_download_wifi);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Adds or overwrites the guid's percentage, so a guid counts as downloading from its first
     * update until clear.
     */
    public void update(String guid, int percentCompletion) {
        mRunningDownloads.put(guid, percentCompletion);
        doNotify(guid);
    }

    public boolean isDownloading(String guid) {
        return mRunningDownloads.containsKey(guid);
    }

    public int getPercentCompletion(String guid) {
        // Call this only when isDownloading is true; with no entry, the null value cannot unbox to
        // int.
        return mRunningDownloads.get(guid);
    }

    public void clear(String guid) {
        mRunningDownloads.remove(guid);
        doNotify(guid);
    }

    private void doNotify(final String guid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // setChanged is needed each time, since notifyObservers does nothing unless the
                // object is marked as changed.
                setChanged();
                notifyObservers(guid);
            }
        });
    }

    public File targetFile(String guid) {
        // Example: the guid abc is stored as abc, while a/b becomes _a%2Fb, so each name stays a
        // single entry inside mCachePath.
        if (isPlainName(guid)) {
            return new File(mCachePath, guid);
        }
        return new File(mCachePath, "_" + Uri.encode(guid));
    }

    private static boolean isPlainName(String name) {
        return !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * True once any file exists at the target path, including one left by an earlier download.
     */
    public boolean isDownloaded(String guid) {
        File file = targetFile(guid);
        return file.exists();
    }

    public Set<String> getPendingDownloads() {
        // A new empty set is returned when nothing is stored.
        return mPreferences.getStringSet(PREFS_ROW_IDS_TO_DOWNLOAD, new HashSet<String>());
    }

    public void addToPendingDownloads(String rowId) {
        // copy, since the set returned by SharedPreferences must not be modified
        Set<String> pending = new HashSet<>(getPendingDownloads());
        pending.add(rowId);
        mPreferences.edit().putStringSet(PREFS_ROW_IDS_TO_DOWNLOAD, pending).apply();
    }

    public void removeFromPendingDownloads(String rowId) {
        // The set is written back even when the id was absent.
        Set<String> pending = new HashSet<>(getPendingDownloads());
        if (pending.contains(rowId)) {
            pending.remove(rowId);
        }

        mPreferences.edit().putStringSet(PREFS_ROW_IDS_TO_DOWNLOAD, pending).apply();
    }

    /**
     * Checks whether the user should be prompted to enable auto-download on WiFi.
     */
    public boolean shouldPromptForAutoDownload() {
        // Prompt while the stored flag is still true and auto-download on WiFi is off.
        return mPreferences.getBoolean(PREFS_PROMPTED_FOR_AUTO_DOWNLOAD, true)
                && !mPreferences.getBoolean(mAutoDownloadKey, false);
    }

    public void setHasPromptedForAutoDownload() {
        mPreferences.edit().putBoolean(PREFS_PROMPTED_FOR_AUTO_DOWNLOAD, false).apply();
    }

    public void setAutoDownloadOnWifi(boolean autoDownload) {
        mPreferences.edit().putBoolean(mAutoDownloadKey, autoDownload).apply();
    }
}
