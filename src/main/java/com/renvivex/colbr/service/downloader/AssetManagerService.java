/*
 * Runs queue, cancel and delete requests for feed media that arrive as start intents, and keeps up
 * to four DownloadManager downloads running while further requests wait in a list. onStartCommand
 * dispatches each request and restarts a one-second poll. The poll also runs on every
 * download-complete broadcast: it queries DownloadManager for the tracked ids, reports progress to
 * DownloadTracker and to an ongoing notification, and starts waiting items as slots open. A
 * finished download is copied on a background task into the file DownloadTracker names for its
 * guid, and the feed provider row then gets that path. The service stops itself once nothing is
 * running or waiting.
 */
package com.renvivex.colbr.service.downloader;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This service fetches remote audio/video assets via Android's {@link DownloadManager} and saves them to internal
 * storage.
 */
public class AssetManagerService extends Service {

    private static final String TAG = AssetManagerService.class.getSimpleName();

    /**
     * Intent extra holding an Actions value; onStartCommand reads it back and handleAction
     * switches on it.
     */
    public static final String EXTRA_ACTION = "service.downloader.extra.ACTION";

    public static final String EXTRA_URL = "service.downloader.extra.URL";

    /**
     * Guid of the feed item; it is also used as the download title, which handleQuery reads back
     * to find the item.
     */
    public static final String EXTRA_GUID = "service.downloader.extra.GUID";

    /**
     * Provider row id as a string, used by QUEUE only when the guid or url extra is missing.
     */
    public static final String EXTRA_ROW_ID = "service.downloader.extra.ROW_ID";

    /**
     * Number of downloads handed to DownloadManager at once; further requests wait in
     * mPendingTasks.
     */
    private static final int MAX_CONCURRENT_DOWNLOADS = 4;

    /**
     * Poll period in milliseconds for handleUpdate.
     */
    private static final int UPDATE_INTERVAL = 1000;

    private static final int NOTIF_ID = 5213;

    /**
     * Posted on mUpdateHandler, which is created in onCreate, so each poll runs on the main
     * thread.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            handleUpdate();
        }
    };

    /**
     * The download id is ignored: any completion triggers a full poll of every tracked download.
     */
    private BroadcastReceiver mDownloadCompletionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            onDownloadCompleted(id);
        }
    };

    private AsyncQueryHandler mQueryHandler;

    private Handler mUpdateHandler;

    /**
     * Maps each DownloadManager id to its guid for downloads already enqueued; its size is the
     * count checked against MAX_CONCURRENT_DOWNLOADS.
     */
    private Map<Long, String> mDownloadTasks;

    /**
     * Waiting requests. queueDownload inserts at index 0 and handleUpdate takes from the end, so
     * they start in arrival order.
     */
    private List<PendingItem> mPendingTasks;

    /**
     * Built lazily by buildNotification and reset by removeNotif, so the title, icon and ongoing
     * flag are set only once per builder.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    protected enum Actions {
        QUEUE,
        CANCEL,
        DELETE
    }

    /**
     * One waiting request; guid and url are all that queueDownload needs to enqueue it later.
     */
    class PendingItem {
        String guid;
        String url;
    }

    /**
     * Queues the content described by the given row ID for download.
     */
    public static void queueItem(Context context, String rowId) {
        // The row is resolved to a guid and url only when the service handles the intent.
        Intent intent = createActionIntent(context, Actions.QUEUE);
        intent.putExtra(EXTRA_ROW_ID, rowId);
        context.startService(intent);
    }

    /**
     * Passes guid and url directly, so handleQueueAction needs no provider lookup.
     */
    public static void queueItem(Context context, String guid, String url) {
        Intent intent = createActionIntent(context, Actions.QUEUE);
        intent.putExtra(EXTRA_GUID, guid);
        intent.putExtra(EXTRA_URL, url);
        context.startService(intent);
    }

    /**
     * Queues the given item for download.
     */
    public static void queueItem(Context context, FeedItem item) {
        // Audio tracks download the audio URL; all other items download the video URL.
        queueItem(context, item.getGuid(), item.isAudioTrack() ? item.getAudioUrl() : item.getVideoUrl());
    }

    public static void cancelItem(Context context, FeedItem item) {
        Intent intent = createActionIntent(context, Actions.CANCEL);
        intent.putExtra(EXTRA_GUID, item.getGuid());
        context.startService(intent);
    }

    public static void deleteItem(Context context, FeedItem item) {
        Intent intent = createActionIntent(context, Actions.DELETE);
        intent.putExtra(EXTRA_GUID, item.getGuid());
        context.startService(intent);
    }

    /**
     * Every request carries its Actions value as a serializable extra, and the static helpers add
     * the remaining extras.
     */
    public static Intent createActionIntent(Context context, Actions action) {
        Intent intent = new Intent(context, AssetManagerService.class);
        intent.putExtra(EXTRA_ACTION, action);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mQueryHandler = new AssetQueryHandler(getContentResolver());
        mDownloadTasks = new HashMap<>();
        mPendingTasks = new ArrayList<>();
        mUpdateHandler = new Handler();

        // DownloadManager's completion is a system broadcast, which only the context's receivers get.
        registerReceiver(mDownloadCompletionListener,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {
        // Cancels the ongoing progress notification, which otherwise stays posted after the
        // service ends.
        removeNotif();

        unregisterReceiver(mDownloadCompletionListener);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int mode;
        // A null intent carries no request, so nothing is dispatched, no poll is scheduled and the
        // service is not kept sticky.
        if (intent == null) {
            mode = START_NOT_STICKY;
        } else {
            Actions action = (Actions) intent.getSerializableExtra(EXTRA_ACTION);
            handleAction(action, intent);

            // Removing first keeps a single poll pending, however many requests arrive within one
            // interval.
            mUpdateHandler.removeCallbacks(mUpdateRunnable);
            mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
            mode = START_STICKY;
        }

        return mode;
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) getApplicationContext().getSystemService(DOWNLOAD_SERVICE);
    }

    /**
     * The action must be non-null, because switching on a null enum throws.
     */
    protected void handleAction(Actions action, Intent intent) {
        switch (action) {
            case QUEUE:
                handleQueueAction(intent);
                break;
            case CANCEL:
                handleCancelAction(intent);
                break;
            case DELETE:
                handleDeleteAction(intent);
                break;
        }
    }

    protected void handleQueueAction(Intent intent) {
        String guid = intent.getStringExtra(EXTRA_GUID);
        String url = intent.getStringExtra(EXTRA_URL);

        // The row lookup runs only when the intent lacks a guid or url and does carry a row id.
        if ((guid == null || url == null) && intent.hasExtra(EXTRA_ROW_ID)) {
            String rowID = intent.getStringExtra(EXTRA_ROW_ID);
            long id = 0;
            try {
                // An unparsable id is only logged and leaves id at 0.
                id = Long.parseLong(rowID);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Invalid row ID " + rowID, e);
            }

            final String[] COLUMNS = {
                    "guid",
                    "audioUrl",
                    "videoUrl"
            };

            Uri uri = ContentUris.withAppendedId(RssFeedProviderContract.RssFeed.CONTENT_URI, id);
            Cursor cursor = getContentResolver().query(uri, COLUMNS, null, null, null);
            cursor.moveToFirst();

            int guidIndex = cursor.getColumnIndex("guid");
            int audioIndex = cursor.getColumnIndex("audioUrl");
            int videoIndex = cursor.getColumnIndex("videoUrl");

            // Each row overwrites guid and url, so with several rows the last one wins. The audio
            // URL is preferred, and the video URL is used when audio is null.
            while (!cursor.isAfterLast()) {
                guid = cursor.getString(guidIndex);
                url = cursor.getString(audioIndex);
                if (url == null) {
                    url = cursor.getString(videoIndex);
                }

                cursor.moveToNext();
            }

            cursor.close();
        }

        // Writes a null local path for the guid before queueing, which clears any earlier path;
        // updateContent also sets downloadState to 1.
        updateContent(guid, null);

        // Nothing is queued when either value is still missing after the lookup.
        if (guid != null && url != null) {
            queueDownload(guid, url);
        }
    }

    protected void queueDownload(String guid, String url) {
        // Skips a guid that is already enqueued or whose target file already exists.
        if (!mDownloadTasks.containsValue(guid)
                && !DownloadTracker.getInstance(this).isDownloaded(guid)) {

            // Marks the item at 0% before it is enqueued or parked, so observers see it as
            // downloading at once.
            DownloadTracker.getInstance(this).update(guid, 0);

            if (mDownloadTasks.size() >= MAX_CONCURRENT_DOWNLOADS) {
                PendingItem item = new PendingItem();
                item.guid = guid;
                item.url = url;
                // Inserts at the front while handleUpdate removes from the back: with A then B
                // waiting, the list is [B, A] and A starts first.
                mPendingTasks.add(0, item);
            } else {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // The guid becomes the title because handleQuery reads COLUMN_TITLE back as the
                // guid.
                request.setTitle(guid);
                // Hidden from the system downloads list and its notifications, so progress appears
                // only in this service's own notification.
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

                long id = getDownloadManager().enqueue(request);
                mDownloadTasks.put(id, guid);
            }
        }
    }

    protected void handleCancelAction(Intent intent) {
        String guid = intent.getStringExtra(EXTRA_GUID);

        // targetId stays 0 when no running download matches, and then nothing is removed from
        // DownloadManager.
        long targetId = 0;

        if (mDownloadTasks.containsValue(guid)) {
            for (Map.Entry<Long, String> entry : mDownloadTasks.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(guid)) {
                    targetId = entry.getKey();
                    break;
                }
            }
        }

        if (targetId > 0) {
            removeDownloadTask(targetId);
            // The entry leaves mDownloadTasks first so the next poll does not query it.
            // DownloadManager.remove also deletes any partially downloaded file.
            getDownloadManager().remove(targetId);
            DownloadTracker.getInstance(this).clear(guid);
        }

        // Searches from the end, so the first match is the earliest-queued entry for the guid;
        // only that one is removed.
        for (int ii = mPendingTasks.size() - 1; ii >= 0; --ii) {
            PendingItem item = mPendingTasks.get(ii);
            if (item.guid.equals(guid)) {
                mPendingTasks.remove(item);
                DownloadTracker.getInstance(this).clear(guid);
                break;
            }
        }
    }

    protected void handleDeleteAction(Intent intent) {
        String guid = intent.getStringExtra(EXTRA_GUID);

        // A running download is cancelled before its file is removed.
        if (mDownloadTasks.containsValue(guid)) {
            handleCancelAction(intent);
        }

        // delete the file.
        File file = DownloadTracker.getInstance(this).targetFile(guid);
        if (file.exists()) {
            file.delete();
        }

        // change the local filename to be empty.
        updateContent(guid, null);

        // Clears progress state even when nothing was downloading, which still notifies observers.
        DownloadTracker.getInstance(this).clear(guid);
    }

    private void handleUpdate() {
        // Also reached from the completion broadcast, so the scheduled poll is dropped first and
        // at most one is rescheduled at the end.
        mUpdateHandler.removeCallbacks(mUpdateRunnable);

        if (mDownloadTasks.size() > 0) {
            // Collects every tracked id for a single DownloadManager query.
            long[] ids = new long[mDownloadTasks.size()];

            int ii = 0;
            for (long id : mDownloadTasks.keySet()) {
                ids[ii] = id;
                ++ii;
            }

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(ids);
            Cursor cursor = getDownloadManager().query(query);
            handleQuery(cursor);
            cursor.close();
        }

        // Fills free slots from the oldest waiting item. queueDownload may skip an item that is
        // already downloaded, and the loop then moves on to the next one.
        while (mPendingTasks.size() > 0
                && mDownloadTasks.size() < MAX_CONCURRENT_DOWNLOADS) {

            PendingItem pending = mPendingTasks.get(mPendingTasks.size() - 1);
            queueDownload(pending.guid, pending.url);
            mPendingTasks.remove(pending);
        }

        // Zero running tasks is reached only when the waiting list is empty too, since the loop
        // above runs until the slots are full or nothing waits.
        if (mDownloadTasks.size() == 0) {
            stopSelf();
        } else {
            mUpdateHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
        }
    }

    private void onDownloadCompleted(long id) {
        handleUpdate();
    }

    /**
     * Walks the DownloadManager rows for the tracked ids. Active rows add to the notification
     * totals and set per-item percentages, finished rows start the copy, and failed rows are
     * dropped with a toast.
     */
    private void handleQuery(Cursor cursor) {
        int currentProgress = 0;
        int totalProgress = 0;

        int taskCount = 0;

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            int bytesSoFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int filenameIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
            int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            int totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            long id = cursor.getLong(idIndex);
            String guid = cursor.getString(titleIndex);
            String filename = cursor.getString(filenameIndex);
            long bytesSoFar = cursor.getLong(bytesSoFarIndex);
            long totalBytes = cursor.getLong(totalSizeIndex);
            // Example: 512 of 2048 bytes gives 0.25 × 100 = 25.
            int pct = (int) (bytesSoFar / ((float) totalBytes) * 100);

            int status = cursor.getInt(statusIndex);
            int reason = cursor.getInt(reasonIndex);

            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    ++taskCount;
                    // The notification sums kilobytes, so files over 2 GB do not overflow it.
                    currentProgress += bytesSoFar / 1024;
                    // Example: 3145728 of 10485760 bytes adds 3072 to currentProgress and 10240 to
                    // totalProgress.
                    totalProgress += totalBytes / 1024;
                    DownloadTracker.getInstance(this).update(guid, pct);
                    break;

                case DownloadManager.STATUS_SUCCESSFUL:
                    // The copy runs in the background, but the id leaves mDownloadTasks now, so
                    // later polls do not handle the same completion again.
                    handleCompletionInBackground(id, filename, guid);
                    removeDownloadTask(id);
                    break;

                case DownloadManager.STATUS_FAILED:
                    removeDownloadTask(id);
                    String errorMessage = getErrorMessage(reason);
                    Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
                    // Dropping the failed entry from DownloadManager and from the tracker lets a
                    // later queue request start the guid again.
                    getDownloadManager().remove(id);
                    DownloadTracker.getInstance(this).clear(guid);
                    break;
            }

            cursor.moveToNext();
        }

        // Runs even with no active rows; a taskCount of 0 makes buildNotification show an
        // indeterminate bar.
        showNotif(currentProgress, totalProgress, taskCount);
    }

    protected void removeDownloadTask(long id) {
        mDownloadTasks.remove(id);
    }

    /**
     * doInBackground copies the file off the main thread. onPostExecute then runs on the main
     * thread, so the provider update and the DownloadManager removal happen only after the copy
     * ends.
     */
    protected void handleCompletionInBackground(final long downloadId, final String filename, final String guid) {
        AsyncTask<Object, Object, String> task = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                return moveFile(downloadId, filename, guid);
            }

            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);

                updateContent(guid, path);

                // Removal comes after the copy because DownloadManager.remove deletes the
                // downloaded file.
                getDownloadManager().remove(downloadId);
                DownloadTracker.getInstance(AssetManagerService.this).clear(guid);
            }
        };
        task.execute();
    }

    /**
     * Returns the destination's absolute path, or null if copying failed; either value is then
     * written as the provider's local path.
     */
    protected String moveFile(long downloadId, String filename, String guid) {
        File dstFile = DownloadTracker.getInstance(AssetManagerService.this).targetFile(guid);
        // Any existing copy is deleted first so that the new download replaces it.
        if (dstFile.exists()) {
            dstFile.delete();
        }

        File srcFile = new File(filename);
        String dstPath = null;

        try {
            copy(srcFile, dstFile);
            dstPath = dstFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            // A partial copy would count as downloaded.
            dstFile.delete();
        }

        return dstPath;
    }

    public void copy(File src, File dst) throws IOException {
        // Both streams are closed, also when a read or write fails.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Updates every provider row whose guid matches, setting localUri to the given path (null
     * clears it) and downloadState to 1. The update runs through mQueryHandler on its worker
     * thread.
     */
    protected void updateContent(String guid, String localUrl) {
        ContentValues cv = new ContentValues();
        cv.put("localUri", localUrl);
        cv.put("downloadState", 1);

        final String[] SELECTION_ARGS = { guid };
        // Token 0 and a null cookie are passed because no result is used; onUpdateComplete only
        // delegates.
        mQueryHandler.startUpdate(0, null, RssFeedProviderContract.RssFeed.CONTENT_URI, cv,
                String.format("%s = ?", "guid"), SELECTION_ARGS);
    }

    protected void showNotif(int currentProgress, int totalProgress, int taskCount) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each poll replace the same notification.
        manager.notify(NOTIF_ID, buildNotification(currentProgress, totalProgress, taskCount));
    }

    protected void removeNotif() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIF_ID);
        // Dropping the builder makes the next showNotif build a fresh one.
        mNotificationBuilder = null;
    }

    protected Notification buildNotification(int currentProgress, int totalProgress, int taskCount) {
        // Title, ongoing flag and icon are set once; later calls change only the text and the
        // progress.
        if (mNotificationBuilder == null) {
            mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            mNotificationBuilder.setContentTitle(getString(R.string.downloader_notif_title));
            mNotificationBuilder.setOngoing(true);
            // Lollipop and later get a separate download icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mNotificationBuilder.setSmallIcon(R.drawable.ic_download_notification);
            } else {
                mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_24);
            }
        }

        // With active tasks the bar shows aggregate kilobytes. Otherwise it turns indeterminate,
        // and the previous text stays.
        if (taskCount > 0) {
            // The format string receives the active task count, for example 2 for two running
            // downloads.
            String text = String.format(getString(R.string.downloader_notif_text_format), taskCount);
            mNotificationBuilder.setTicker(text);
            mNotificationBuilder.setContentText(text);

            mNotificationBuilder.setProgress(totalProgress, currentProgress, false);
        } else {
            mNotificationBuilder.setProgress(totalProgress, currentProgress, true);
        }

        return mNotificationBuilder.build();
    }

    /**
     * Maps DownloadManager COLUMN_REASON codes of failed downloads to user-facing strings; any
     * other code gets the generic message.
     */
    private String getErrorMessage(int reason) {
        int id;
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                id = R.string.download_error_cannot_resume;
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                id = R.string.download_error_device_not_found;
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                id = R.string.download_error_file_error;
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                id = R.string.download_error_file_exists;
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                id = R.string.download_error_http_data_error;
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                id = R.string.download_error_insufficient_space;
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                id = R.string.download_error_too_many_redirects;
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                id = R.string.download_error_unknown_http_code;
                break;
            default:
                id = R.string.download_error_unknown;
                break;
        }

        return getString(id);
    }

    /**
     * Runs provider updates on the handler's worker thread; their completion is not acted on.
     */
    private static class AssetQueryHandler extends AsyncQueryHandler {

        public AssetQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }
    }
}
