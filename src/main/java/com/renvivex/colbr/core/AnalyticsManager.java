package com.renvivex.colbr.core;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags what the user sees and does. The app names no analytics service, so the tags are written
 * to the log.
 */
public final class AnalyticsManager {

    private static final String TAG = "Analytics";

    public enum Sections {
        FeedAll, FeedDownloaded, AudioAll, AudioDownloaded, VideoAll, VideoDownloaded,
        AudioDetail, VideoDetail, Follow, Settings, SendFeedback
    }

    public enum Events {
        Stream, Download, Delete
    }

    public enum Types {
        Audio, Video
    }

    public enum Locations {
        Feed, Audio, Video, AudioDetail, VideoDetail
    }

    private static final Map<String, String> sKnownApps = new HashMap<>();

    static {
        sKnownApps.put("com.facebook.katana", "Facebook");
        sKnownApps.put("com.twitter.android", "Twitter");
        sKnownApps.put("com.google.android.gm", "Gmail");
        sKnownApps.put("com.android.email", "Email");
        sKnownApps.put("com.android.mms", "Messaging");
    }

    private AnalyticsManager() {
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void tagPageView(Sections section) {
        Log.i(TAG, "page " + section);
    }

    /**
     * @param location where it happened, or null
     */
    public static void tagEvent(Events event, String title, Types type, Locations location) {
        Log.i(TAG, "event " + event + " " + type + " \"" + title + "\"" + (location != null ? " at " + location : ""));
    }

    public static void tagShareEvent(String target, Locations location) {
        Log.i(TAG, "share to " + target + " at " + location);
    }

    /**
     * The name of a well-known app for its package, or the package itself.
     */
    public static String getKnownAppName(String packageName) {
        String name = sKnownApps.get(packageName);
        return name != null ? name : packageName;
    }
}
