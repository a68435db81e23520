package com.renvivex.colbr.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.dorvofen.alerts.PwAlertsModule;
import com.dorvofen.core.PwCoreSession;
import com.renvivex.colbr.service.FeedSyncService;
import com.renvivex.colbr.util.PersistentCache;

public class App extends Application {

    /**
     * How often the feed is fetched in the background.
     */
    private static final long CONTENT_UPDATE_INTERVAL = AlarmManager.INTERVAL_HOUR;

    private PersistentCache mPersistentImageCache;

    /**
     * Rows the feed sync added since the feed was last shown.
     */
    private int mUnreadCount;

    @Override
    public void onCreate() {
        super.onCreate();
        mPersistentImageCache = new PersistentCache(this);
        // Starts the alerts SDK, which registers the device for push alerts.
        PwCoreSession.start(this, PwAlertsModule.getInstance());
    }

    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    /**
     * Section name to background image URL, as MaaSCMESyncService stores them.
     */
    public PersistentCache getPersistentImageCache() {
        return mPersistentImageCache;
    }

    /**
     * Fetches the feed every hour from now on; scheduling again replaces the earlier alarm.
     */
    public void scheduleContentUpdates() {
        PendingIntent fetch = PendingIntent.getService(this, 0, FeedSyncService.createFetchIntent(this, 20, 0),
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CONTENT_UPDATE_INTERVAL,
                CONTENT_UPDATE_INTERVAL, fetch);
    }

    public void addUnreadCount(int count) {
        mUnreadCount += count;
    }

    public void resetUnreadCount() {
        mUnreadCount = 0;
    }
}
