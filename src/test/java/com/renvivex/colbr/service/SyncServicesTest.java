/*
 * Robolectric tests for the background sync services. FeedSyncService stores an RSS feed served by
 * StubServer into the provider and queues downloads; its download check hands pending rows to
 * AssetManagerService; MaaSCMESyncService fills the persistent image cache. The services are
 * created with setupService and their onHandleIntent is called on the test thread, so the work
 * finishes before the assertions. A local receiver records the done and notify broadcasts in
 * arrival order, and the main looper is idled so they are delivered. Results are read back through
 * the provider, DownloadTracker and the App's image cache.
 */
package com.renvivex.colbr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.renvivex.colbr.R;
import com.renvivex.colbr.TestRows;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;
import com.renvivex.colbr.service.downloader.AssetManagerService;
import com.renvivex.colbr.service.downloader.DownloadTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SyncServicesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The application is cast to App to reach its persistent image cache.
     */
    private App app;
    private StubServer server;
    /**
     * Actions of the received ACTION_DONE and ACTION_NOTIFY broadcasts, in delivery order, in a
     * fresh list for each test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Called before any test reaches DownloadTracker.getInstance; the exact pending counts
        // asserted below depend on what the tracker holds at the start.
        TestRows.forgetDownloadTracker();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(FeedSyncService.ACTION_DONE);
        filter.addAction(MaaSCMESyncService.ACTION_NOTIFY);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void fetch() {
        // Calling onHandleIntent directly runs the fetch synchronously, and idling then delivers
        // the local broadcast it sent.
        Robolectric.setupService(FeedSyncService.class).onHandleIntent(FeedSyncService.createFetchIntent(app, 20, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Cursor rows() {
        // No sort order is given, so rows come in the provider's default order, newest first.
        return app.getContentResolver().query(RssFeed.CONTENT_URI, RssFeed.ALL_COLUMNS, null, null, null);
    }

    @Test
    public void theFeedIsStoredAndASecondSyncKeepsTheReadState() throws Exception {
        server = new StubServer(new File("stubs/data"));
        fetch();

        // The feed's fourth item has no audio or video and is not stored.

        Cursor cursor = rows();
        // Three of the feed's items are stored, with ep-4-audio first.
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("ep-4-audio", cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_GUID)));
        assertEquals("http://localhost:18080/media/ep4.mp3", cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_AUDIOURL)));
        assertEquals(2520, cursor.getInt(cursor.getColumnIndex(RssFeed.COLUMN_NAME_AUDIODURATION)));
        String pubDate = cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_PUBDATE));
        // The stored pubDate is ISO-8601 text with an offset; both sides are parsed to instants,
        // so the check does not depend on the time zone of either text.
        assertEquals(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US).parse("Wed, 16 Dec 2026 23:35:00 -0500"),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").parse(pubDate));
        cursor.moveToNext();
        assertEquals("Episode 4: opening", cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_TITLE)));
        assertNull(cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_AUDIOURL)));
        assertEquals("http://localhost:18080/media/ep4.mp4", cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_VIDEOURL)));
        assertEquals("http://localhost:18080/images/video.png", cursor.getString(cursor.getColumnIndex(RssFeed.COLUMN_NAME_THUMBNAIL)));
        cursor.close();
        // One pending download per stored row, three in all.
        assertEquals(3, DownloadTracker.getInstance(app).getPendingDownloads().size());
        assertEquals(FeedSyncService.ACTION_DONE, broadcasts.get(0));

        ContentValues read = new ContentValues();
        read.put(RssFeed.COLUMN_NAME_READ_STATE, 2);
        app.getContentResolver().update(RssFeed.CONTENT_URI, read, "guid = ?", new String[] { "ep-4-audio" });
        // A second fetch of the same feed must update rows in place: still three rows, and the
        // read state set just above survives.
        fetch();

        cursor = rows();
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2, cursor.getInt(cursor.getColumnIndex(RssFeed.COLUMN_NAME_READ_STATE)));
        cursor.close();
        // One ACTION_DONE for each fetch.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void aBrokenFeedAddsNothingAndStillEnds() throws Exception {
        File feed = new File(folder.getRoot(), "feed/rss.xml");
        feed.getParentFile().mkdirs();
        // Truncated XML makes parsing fail partway, yet the service still ends with ACTION_DONE
        // and stores nothing.
        Files.write(feed.toPath(), "<rss><channel><item><title>cut".getBytes());
        server = new StubServer(folder.getRoot());

        fetch();

        Cursor cursor = rows();
        assertEquals(0, cursor.getCount());
        cursor.close();
        assertEquals(FeedSyncService.ACTION_DONE, broadcasts.get(0));
    }

    private void connect(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected network of the given type to the service's connectivity
        // check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    @Test
    public void pendingDownloadsStartOnlyOnWifiWithAutoDownloadOn() {
        DownloadTracker tracker = DownloadTracker.getInstance(app);
        // The row id is the last segment of the inserted item URI, the same form the tracker holds
        // and AssetManagerService receives as its extra.
        String rowId = TestRows.insert(app, "new", 1, "http://localhost:18080/media/ep4.mp3", null).getLastPathSegment();
        tracker.addToPendingDownloads(rowId);
        // Downloaded by hand before the check: it leaves the set without being queued again.
        String byHand = TestRows.insert(app, "byHand", 2, "http://localhost:18080/media/ep3.mp3", null).getLastPathSegment();
        tracker.addToPendingDownloads(byHand);
        ContentValues downloaded = new ContentValues();
        downloaded.put(RssFeed.COLUMN_NAME_DOWNLOAD_STATE, 1);
        app.getContentResolver().update(RssFeed.CONTENT_URI, downloaded, "guid = ?", new String[] { "byHand" });
        // Turns on the auto-download-on-Wi-Fi setting that the Wi-Fi step relies on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_auto_download_wifi), true).commit();
        FeedSyncService service = Robolectric.setupService(FeedSyncService.class);
        // startDownloadCheck only records a start; that same intent is handled twice below, once
        // for each network type.
        FeedSyncService.startDownloadCheck(app);
        Intent check = shadowOf(app).getNextStartedService();

        connect(ConnectivityManager.TYPE_MOBILE);
        service.onHandleIntent(check);
        // On mobile nothing is started, and both entries stay pending.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, tracker.getPendingDownloads().size());

        connect(ConnectivityManager.TYPE_WIFI);
        service.onHandleIntent(check);
        Intent queued = shadowOf(app).getNextStartedService();
        assertEquals(AssetManagerService.class.getName(), queued.getComponent().getClassName());
        assertEquals(rowId, queued.getStringExtra(AssetManagerService.EXTRA_ROW_ID));
        // Only the row still undownloaded is queued; byHand leaves the set without a second start,
        // which empties it.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(tracker.getPendingDownloads().isEmpty());
    }

    @Test
    public void sectionImagesAreCachedThenAnnounced() throws Exception {
        server = new StubServer(new File("stubs/data"));

        // Runs the section sync once against the stub data.
        Robolectric.setupService(MaaSCMESyncService.class).onHandleIntent(new Intent(app, MaaSCMESyncService.class));
        shadowOf(Looper.getMainLooper()).idle();

        // Each section key maps to an image URL from the stub data, and ACTION_NOTIFY is the first
        // broadcast received.
        assertEquals("http://localhost:18080/images/feed.png", app.getPersistentImageCache().getImageURL("TheFeed"));
        assertEquals("http://localhost:18080/images/audio_detail.png", app.getPersistentImageCache().getImageURL("AudioDetailView"));
        assertEquals(MaaSCMESyncService.ACTION_NOTIFY, broadcasts.get(0));
    }
}
