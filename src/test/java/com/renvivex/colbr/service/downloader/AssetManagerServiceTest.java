/*
 * Robolectric tests that drive the download service's commands and watch its effects on the
 * download manager, the download tracker, the feed provider's local URL column and the media cache
 * file. Each command is sent as an intent and then handed by hand to onStartCommand. The
 * DownloadManager shadow below turns each queried id into a cursor row that points at a temp file,
 * which lets a test fake a finished download by writing that file and marking the request
 * successful. The feed row's local URL is written off the test thread, so checks on it poll while
 * running the main looper.
 */
package com.renvivex.colbr.service.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.renvivex.colbr.TestRows;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowQuery;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AssetManagerServiceTest.DownloadManagerWithFiles.class)
public class AssetManagerServiceTest {

    private static final String AUDIO = "http://localhost:18080/media/ep1.mp3";

    /**
     * Robolectric's DownloadManager, queried through a full cursor: its own cannot be walked with
     * isAfterLast and names no local file. Download id N lies in the temp folder as download-N.
     */
    @Implements(DownloadManager.class)
    public static class DownloadManagerWithFiles extends ShadowDownloadManager {

        static File localFile(long id) {
            return new File(System.getProperty("java.io.tmpdir"), "download-" + id);
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Reason is always 0, and the status and byte counts are read from the shadow request.
            // Setting a request's status is enough to change what the service sees.
            MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR });
            // Rows come only for the ids the query names, so a query without ids yields an empty
            // cursor.
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest request = Shadow.extract(getRequest(id));
                cursor.addRow(new Object[] { id, request.getTitle(), localFile(id).getPath(), request.getStatus(), 0,
                        request.getTotalSize(), request.getBytesSoFar() });
            }
            return cursor;
        }
    }

    /**
     * This is the file the shadow reports for download id 1, the id the service's first request
     * gets once setUp has enqueued a dummy request.
     */
    private final File downloaded = DownloadManagerWithFiles.localFile(1);

    private Application app;
    private DownloadManager downloadManager;
    private AssetManagerService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestRows.forgetDownloadTracker();
        // Runs AsyncTask work inline on the calling thread, so its effects are in place when
        // sendCommand returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The device's download ids start at 1; Robolectric's start at 0.
        downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://localhost:18080/other")));
        service = Robolectric.setupService(AssetManagerService.class);
    }

    @After
    public void tearDown() {
        // The temp folder outlives the test, so a leftover download-1 would already be present at
        // the next test's start.
        downloaded.delete();
    }

    private void sendCommand() {
        // Each call takes one recorded start intent, so it must follow exactly one queueItem,
        // deleteItem or cancelItem call.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private String localUri(String guid) {
        Cursor cursor = app.getContentResolver().query(RssFeed.CONTENT_URI, new String[] { RssFeed.COLUMN_NAME_LOCAL_URL },
                "guid = ?", new String[] { guid }, null);
        // Assumes a row with this guid exists; the read fails if the row is missing.
        cursor.moveToFirst();
        String localUri = cursor.getString(0);
        cursor.close();
        return localUri;
    }

    /** Runs the main looper until the provider's row (written by a background query handler) holds the value. */
    private void awaitLocalUri(String guid, String expected) throws InterruptedException {
        // Polls for at most five seconds, 10 ms at a time. The final assert reports the value
        // actually found when time runs out, and Objects.equals lets null be awaited.
        long end = System.currentTimeMillis() + 5000;
        while (!java.util.Objects.equals(expected, localUri(guid)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(expected, localUri(guid));
    }

    @Test
    public void aQueuedRowIsCopiedIntoTheMediaCacheThenDeleted() throws Exception {
        Uri row = TestRows.insert(app, "ep1", 1, AUDIO, null);
        // The item is named by the provider row id, which is the last segment of the inserted
        // row's URI.
        AssetManagerService.queueItem(app, row.getLastPathSegment());
        sendCommand();

        DownloadManager.Request request = ((ShadowDownloadManager) Shadow.extract(downloadManager)).getRequest(1);
        assertEquals(AUDIO, ((ShadowRequest) Shadow.extract(request)).getUri().toString());
        assertEquals("ep1", ((ShadowRequest) Shadow.extract(request)).getTitle());
        DownloadTracker tracker = DownloadTracker.getInstance(app);
        assertTrue(tracker.isDownloading("ep1"));

        // Writing the bytes and then setting the status imitates a download the manager has
        // finished.
        Files.write(downloaded.toPath(), "audio".getBytes());
        ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Lets a second of scheduled main-looper work run, so the service's handling of the
        // completed download can take place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File target = tracker.targetFile("ep1");
        awaitLocalUri("ep1", target.getAbsolutePath());
        assertEquals("audio", new String(Files.readAllBytes(target.toPath())));
        assertFalse(tracker.isDownloading("ep1"));
        assertTrue(tracker.isDownloaded("ep1"));
        // Once the file has been copied into the cache, the request is removed from the download
        // manager.
        assertNull(((ShadowDownloadManager) Shadow.extract(downloadManager)).getRequest(1));

        FeedItem item = new FeedItem();
        item.setGuid("ep1");
        AssetManagerService.deleteItem(app, item);
        sendCommand();
        assertFalse(target.exists());
        awaitLocalUri("ep1", null);
    }

    @Test
    public void aCancelledDownloadIsRemoved() {
        FeedItem item = new FeedItem();
        item.setGuid("ep2");
        // This item has only a video URL, so the request must take its URI from the video link.
        item.setVideoUrl("http://localhost:18080/media/ep2.mp4");
        AssetManagerService.queueItem(app, item);
        sendCommand();
        assertEquals("http://localhost:18080/media/ep2.mp4",
                ((ShadowRequest) Shadow.extract(((ShadowDownloadManager) Shadow.extract(downloadManager)).getRequest(1))).getUri().toString());

        AssetManagerService.cancelItem(app, item);
        sendCommand();

        assertNull(((ShadowDownloadManager) Shadow.extract(downloadManager)).getRequest(1));
        assertFalse(DownloadTracker.getInstance(app).isDownloading("ep2"));
    }
}
