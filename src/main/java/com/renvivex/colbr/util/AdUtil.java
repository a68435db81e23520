/*
 * Builds ad unit path strings and per-section integer pairs for three app sections, returns a
 * fixed ad size, and keeps one process-wide session label. That label is static state shared by
 * every caller: it is "a" until randomizeSession is called, then one of the four letters chosen at
 * random on each call.
 */
package com.renvivex.colbr.util;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

import java.util.Random;

public class AdUtil {

    public static enum Sections {
        HOME,
        PODCASTS,
        VIDEOS
    }

    private static final String AD_UNIT_ID_PRODUCTION = "8264";
    private static final String AD_UNIT_ID_STAGING = "7336";

    private static final String AD_UNIT_ID_LEVEL1 = "appaw-colbert";
    private static final String AD_UNIT_ID_FEED = "feed";
    private static final String AD_UNIT_ID_PODCASTS = "podcasts";
    private static final String AD_UNIT_ID_VIDEOS = "videos";

    private static final String SESSION_IDS[] = { "a", "b", "c", "d" };

    private static String sSession = SESSION_IDS[0];
    /**
     * Seeded with the current time, so the picks differ from one process start to the next.
     */
    private static final Random sRand = new Random(System.currentTimeMillis());

    public static void randomizeSession() {
        // nextInt(4) yields 0 to 3, so any entry can be chosen, including the current one.
        int pos = sRand.nextInt(SESSION_IDS.length);
        sSession = SESSION_IDS[pos];
    }

    public static String getSession() {
        return sSession;
    }

    /**
     * Joins the production id, the level-one name and a section segment with slashes; for HOME
     * this gives "/8264/appaw-colbert/feed".
     */
    public static String getAdUnit(Sections section) {
        StringBuilder sb = new StringBuilder();
        sb.append("/");
        sb.append(AD_UNIT_ID_PRODUCTION);
        sb.append("/").append(AD_UNIT_ID_LEVEL1).append("/");
        switch (section) {
            case HOME:
                sb.append(AD_UNIT_ID_FEED);
                break;
            case PODCASTS:
                sb.append(AD_UNIT_ID_PODCASTS);
                break;
            case VIDEOS:
                sb.append(AD_UNIT_ID_VIDEOS);
                break;
        }
        return sb.toString();
    }

    /**
     * Returns a new two-element array on each call: 5 and 10 for HOME and PODCASTS, 3 and 5 for
     * VIDEOS.
     */
    public static int[] getAdInterval(Sections section) {
        int[] value = new int[2];

        switch (section) {
            case HOME:
            case PODCASTS:
                value[0] = 5;
                value[1] = 10;
                break;
            case VIDEOS:
                value[0] = 3;
                value[1] = 5;
                break;
        }

        return value;
    }

    public static AdSize getAdSize(Context context) {
        return new AdSize(300, 250);
    }

}
