package com.renvivex.colbr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;
import com.renvivex.colbr.service.downloader.DownloadTracker;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** Feed rows inserted through the app's content provider, as the feed sync writes them. */
public final class TestRows {

    private TestRows() {
    }

    /** A row titled "Title guid", published at noon (local time) on the given day of December 2026,
     * its date in the pattern FeedAdapter parses. */
    public static Uri insert(Context context, String guid, int day, String audioUrl, String videoUrl) {
        ContentValues values = new ContentValues();
        values.put(RssFeed.COLUMN_NAME_GUID, guid);
        values.put(RssFeed.COLUMN_NAME_TITLE, "Title " + guid);
        values.put(RssFeed.COLUMN_NAME_SUMMARY, "Summary " + guid);
        values.put(RssFeed.COLUMN_NAME_PUBDATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                .format(new GregorianCalendar(2026, Calendar.DECEMBER, day, 12, 0).getTime()));
        values.put(RssFeed.COLUMN_NAME_AUDIOURL, audioUrl);
        values.put(RssFeed.COLUMN_NAME_VIDEOURL, videoUrl);
        values.put(RssFeed.COLUMN_NAME_DOWNLOADABLE, 1);
        return context.getContentResolver().insert(RssFeed.CONTENT_URI, values);
    }

    /** The read state of the row with the guid. */
    public static int readState(Context context, String guid) {
        Cursor cursor = context.getContentResolver().query(RssFeed.CONTENT_URI,
                new String[] { RssFeed.COLUMN_NAME_READ_STATE }, "guid = ?", new String[] { guid }, null);
        cursor.moveToFirst();
        int state = cursor.getInt(0);
        cursor.close();
        return state;
    }

    /** Drops the per-process DownloadTracker, so the next one is built for this test's app. */
    public static void forgetDownloadTracker() throws Exception {
        Field instance = DownloadTracker.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
