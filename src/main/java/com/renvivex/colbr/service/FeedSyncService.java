/*
 * Runs two kinds of work on IntentService's single worker thread: fetching a page of the RSS feed
 * into the content provider, and queuing pending media downloads when the setting allows it and
 * the device is on Wi-Fi. A fetch downloads the XML with OkHttp and parses it with Simple XML. It
 * then maps each item to a row with toRow, updates the row with a matching guid or inserts a new
 * one, records new row ids with DownloadTracker and adds the number of new rows to App's unread
 * count. Every fetch ends with an ACTION_DONE local broadcast followed by a download check.
 */
package com.renvivex.colbr.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvivex.colbr.R;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.models.rss.RssFeed;
import com.renvivex.colbr.models.rss.RssItem;
import com.renvivex.colbr.models.rss.RssItemMediaContent;
import com.renvivex.colbr.provider.RssFeedProviderContract;
import com.renvivex.colbr.service.downloader.AssetManagerService;
import com.renvivex.colbr.service.downloader.DownloadTracker;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.simpleframework.xml.core.Persister;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the RSS content provider in step with the feed, and starts the downloads that wait for
 * Wi-Fi.
 */
public class FeedSyncService extends IntentService {

    private static final String TAG = FeedSyncService.class.getSimpleName();

    /**
     * Sent locally when a fetch ends, whether it succeeded or not.
     */
    public static final String ACTION_DONE = "com.renvivex.colbr.service.action.DONE";

    private static final String ACTION_FETCH = "com.renvivex.colbr.service.action.FETCH";
    private static final String ACTION_DOWNLOAD_CHECK = "com.renvivex.colbr.service.action.DOWNLOAD_CHECK";
    private static final String EXTRA_COUNT = "com.renvivex.colbr.service.extra.COUNT";
    private static final String EXTRA_OFFSET = "com.renvivex.colbr.service.extra.OFFSET";

    /**
     * The pattern FeedAdapter parses pubDate with.
     */
    private static final String PUB_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /**
     * Parsed with Locale.US so the English day and month names in RSS dates parse whatever
     * language the device uses.
     */
    private static final String RSS_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss Z";

    public FeedSyncService() {
        super(TAG);
    }

    /**
     * Fetches count items of the feed from offset on.
     */
    public static void startFetch(Context context, int count, int offset) {
        context.startService(createFetchIntent(context, count, offset));
    }

    /**
     * Count and offset travel as extras; onHandleIntent falls back to 20 and 0 when they are
     * absent.
     */
    public static Intent createFetchIntent(Context context, int count, int offset) {
        return new Intent(context, FeedSyncService.class).setAction(ACTION_FETCH)
                .putExtra(EXTRA_COUNT, count).putExtra(EXTRA_OFFSET, offset);
    }

    /**
     * Queues the pending downloads when auto-download on Wi-Fi is on and the device is on Wi-Fi.
     */
    public static void startDownloadCheck(Context context) {
        context.startService(new Intent(context, FeedSyncService.class).setAction(ACTION_DOWNLOAD_CHECK));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_FETCH.equals(intent.getAction())) {
            try {
                fetch(intent.getIntExtra(EXTRA_COUNT, 20), intent.getIntExtra(EXTRA_OFFSET, 0));
            } catch (Exception e) {
                // Every exception, network and parse errors included, stops here and is logged, so
                // the finally block still broadcasts ACTION_DONE and listeners hear the end of
                // every fetch.
                Log.e(TAG, "Feed fetch failed", e);
            } finally {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_DONE));
            }
            // New rows may wait for Wi-Fi.
            checkDownloads();
        } else if (ACTION_DOWNLOAD_CHECK.equals(intent.getAction())) {
            checkDownloads();
        }
    }

    private void fetch(int count, int offset) throws Exception {
        // The string resource takes the count first and the offset second; Locale.US keeps the
        // numbers in ASCII digits.
        String url = String.format(Locale.US, getString(R.string.feed_url_format), count, offset);
        // execute blocks, which is acceptable because onHandleIntent runs off the main thread. A
        // non-2xx status is turned into an IOException, which ends the fetch.
        Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful()) {
            throw new IOException(url + " answered " + response.code());
        }
        // Passing false for strict lets the parser skip XML elements that the RssFeed classes do
        // not map.
        RssFeed feed = new Persister().read(RssFeed.class, response.body().charStream(), false);
        List<RssItem> items = feed.channel.items;

        ContentResolver resolver = getContentResolver();
        DownloadTracker tracker = DownloadTracker.getInstance(this);
        int added = 0;
        for (int i = 0; i < items.size(); i++) {
            // The sort order is the item's absolute position in the feed. With offset 20, the
            // fourth item (i = 3) gets 23, so pages fetched separately still sort into one
            // sequence.
            ContentValues values = toRow(items.get(i), offset + i);
            // Every row needs a URL for its type to play and share, so items without audio or
            // video are not stored.
            if (!values.getAsBoolean(RssFeedProviderContract.RssFeed.COLUMN_NAME_DOWNLOADABLE)) {
                continue;
            }
            String[] guidArgs = { values.getAsString(RssFeedProviderContract.RssFeed.COLUMN_NAME_GUID) };
            // Known rows keep their read state, local copy and download state: those columns are
            // not in the values.
            if (resolver.update(RssFeedProviderContract.RssFeed.CONTENT_URI, values, "guid = ?", guidArgs) == 0) {
                Uri row = resolver.insert(RssFeedProviderContract.RssFeed.CONTENT_URI, values);
                added++;
                // The tracker keys pending downloads by row id, which is the last segment of the
                // returned row URI.
                tracker.addToPendingDownloads(row.getLastPathSegment());
            }
        }
        ((App) getApplication()).addUnreadCount(added);
    }

    /**
     * Builds the provider columns for one item. A pubDate that does not match RSS_DATE_PATTERN
     * throws ParseException, which aborts the whole fetch, and rows already written for earlier
     * items stay.
     */
    private static ContentValues toRow(RssItem item, int sortOrder) throws ParseException {
        ContentValues values = new ContentValues();
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_GUID, item.guid.text);
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_TITLE, item.title);
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_SUMMARY, item.description);
        // The RSS date is parsed and then re-formatted into PUB_DATE_PATTERN, so the TEXT column
        // holds the format the adapter reads.
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_PUBDATE, new SimpleDateFormat(PUB_DATE_PATTERN)
                .format(new SimpleDateFormat(RSS_DATE_PATTERN, Locale.US).parse(item.pubDate)));
        // Only the first thumbnail is kept. When there is none the column is left out, so an
        // update keeps whatever thumbnail the row already has.
        if (item.thumbnails != null && !item.thumbnails.isEmpty()) {
            values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_THUMBNAIL, item.thumbnails.get(0).url);
        }
        boolean hasMedia = false;
        if (item.mediaGroup != null) {
            // When the group holds several audio or several video entries, each put overwrites the
            // previous one, so the last entry of each medium wins; other media are ignored.
            for (RssItemMediaContent content : item.mediaGroup) {
                if ("audio".equals(content.medium)) {
                    values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_AUDIOURL, content.url);
                    values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_AUDIODURATION, content.duration);
                    hasMedia = true;
                } else if ("video".equals(content.medium)) {
                    values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_VIDEOURL, content.url);
                    values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_VIDEODURATION, content.duration);
                    hasMedia = true;
                }
            }
        }
        // Both flags mirror hasMedia, and fetch reads DOWNLOADABLE to drop items that have neither
        // audio nor video.
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_DOWNLOADABLE, hasMedia);
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_STREAMABLE, hasMedia);
        values.put(RssFeedProviderContract.RssFeed.COLUMN_NAME_SORT_ORDER, sortOrder);
        return values;
    }

    /**
     * Does nothing unless the auto-download setting (off by default) is on and a connected Wi-Fi
     * network is active; pending ids then stay recorded for a later check.
     */
    private void checkDownloads() {
        boolean autoDownload = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_key_auto_download_wifi), false);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean onWifi = network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
        if (autoDownload && onWifi) {
            DownloadTracker tracker = DownloadTracker.getInstance(this);
            // Iterates over a copy because the loop removes each id from the tracker as it goes.
            for (String rowId : new HashSet<>(tracker.getPendingDownloads())) {
                // AssetManagerService sets downloadState once a row is queued, downloaded or
                // deleted by hand; such a row is not fetched again.
                Cursor untouched = getContentResolver().query(RssFeedProviderContract.RssFeed.CONTENT_URI,
                        new String[] { RssFeedProviderContract.RssFeed._ID }, "_id = ? AND downloadState = 0",
                        new String[] { rowId }, null);
                // An empty cursor means the row was deleted or its downloadState has moved off 0,
                // and either way the row is not queued.
                if (untouched.getCount() > 0) {
                    AssetManagerService.queueItem(this, rowId);
                }
                untouched.close();
                // The id leaves the pending set whether or not it was queued, so each new row gets
                // at most one automatic queue attempt.
                tracker.removeFromPendingDownloads(rowId);
            }
        }
    }
}
