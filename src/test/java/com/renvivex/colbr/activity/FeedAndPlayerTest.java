/*
 * Tests the feed list screen and the media player under Robolectric, using rows inserted through
 * the content provider. Before each test, AsyncTasks are set to run inline and the DownloadTracker
 * singleton is dropped so it is rebuilt for the current app. Helpers mark a row downloaded by
 * creating the tracker's target file and storing its path, and find row views by adapter position.
 * Another helper opens the player by tapping the feed's only row and building the activity from
 * the recorded intent. After each action the tests idle the main looper, then inspect views,
 * dialogs, recorded activity and service starts, preferences and read states.
 */
package com.renvivex.colbr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvivex.colbr.R;
import com.renvivex.colbr.TestRows;
import com.renvivex.colbr.TestWait;
import com.renvivex.colbr.fragment.PodcastPlayerFragment;
import com.renvivex.colbr.fragment.VideoPlayerFragment;
import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;
import com.renvivex.colbr.service.FeedSyncService;
import com.renvivex.colbr.service.downloader.AssetManagerService;
import com.renvivex.colbr.service.downloader.DownloadTracker;
import com.renvivex.colbr.view.AspectRatioVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FeedAndPlayerTest {

    /**
     * Media URL on the local server; inserted rows use it, and share text must end with it.
     */
    private static final String AUDIO = "http://localhost:18080/media/ep4.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run on the calling thread, so idling the main looper is enough to finish the
        // screens' work.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Without this, a tracker built for an earlier test's application would be reused.
        TestRows.forgetDownloadTracker();
    }

    private static void idle() {
        // Runs everything queued on the main looper, so UI changes that follow inserts or
        // broadcasts take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Marks the row downloaded, as AssetManagerService leaves it. */
    private void download(String guid) throws Exception {
        // The file only has to exist, because the row records just its path.
        File file = DownloadTracker.getInstance(app).targetFile(guid);
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(RssFeed.COLUMN_NAME_LOCAL_URL, file.getAbsolutePath());
        app.getContentResolver().update(RssFeed.CONTENT_URI, values, "guid = ?", new String[] { guid });
    }

    private static View row(RecyclerView grid, int position) {
        // Works only for positions that are laid out, since findViewHolderForAdapterPosition
        // returns null otherwise.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(RecyclerView grid, int position) {
        return ((TextView) row(grid, position).findViewById(R.id.title)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // The cast assumes the screens show support AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theFeedListsRowsFiltersDownloadsAndOffersShareAndDelete() throws Exception {
        ActivityController<BaseDrawerActivity> screen = Robolectric.buildActivity(BaseDrawerActivity.class).setup();
        BaseDrawerActivity activity = screen.get();
        idle();
        View empty = activity.findViewById(android.R.id.empty);
        // With no rows yet, the empty view is shown.
        assertEquals(View.VISIBLE, empty.getVisibility());

        TestRows.insert(app, "a", 1, AUDIO, null);
        TestRows.insert(app, "b", 2, null, "http://localhost:18080/media/ep4.mp4");
        download("a");
        idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(2, grid.getAdapter().getItemCount());
        // Row b, published on day 2, comes before a, published on day 1, so the newest row lists
        // first.
        assertEquals("Title b", title(grid, 0));
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipeRefresh);
        refresh.setRefreshing(true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FeedSyncService.ACTION_DONE));
        idle();
        // The sync-done local broadcast turns off the refresh indicator.
        assertFalse(refresh.isRefreshing());

        row(grid, 1).findViewById(R.id.infoBtn).performClick();
        AlertDialog info = latestDialog();
        assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        info.dismiss();

        ((Spinner) activity.findViewById(R.id.filterSpinner)).setSelection(1);
        // Filter choice 1 leaves only a, the one row with a local file.
        idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals("Title a", title(grid, 0));

        row(grid, 0).findViewById(R.id.infoBtn).performClick();
        info = latestDialog();
        // For a downloaded row, the negative button offers delete.
        assertEquals(app.getString(R.string.prompt_info_delete), info.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // The positive button shares the row: it starts a chooser that wraps a send intent whose
        // text ends with the audio URL.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AUDIO));

        // The closed screen's rows no longer follow the downloads.
        screen.destroy();
        // Destroying the screen must remove its row observers from the shared tracker.
        assertEquals(0, DownloadTracker.getInstance(app).countObservers());
    }

    @Test
    public void aRowsFirstDownloadAsksAboutWifiThenQueues() {
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        TestRows.insert(app, "a", 1, AUDIO, null);
        TestRows.insert(app, "b", 2, null, "http://localhost:18080/media/ep4.mp4");
        idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid);
        // After draining, the next recorded service start is the one the download click causes.
        while (shadowOf(app).getNextStartedService() != null) {
            // the screens' own syncs
        }

        // Row 1 is a; its download click shows a prompt instead of queueing at once.
        row(grid, 1).findViewById(R.id.downloadButton).performClick();
        AlertDialog prompt = latestDialog();
        // Answering negative still queues the download and stores the answer, so the tracker stops
        // asking.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(DownloadTracker.getInstance(app).shouldPromptForAutoDownload());
        Intent queued = shadowOf(app).getNextStartedService();
        assertEquals(AssetManagerService.class.getName(), queued.getComponent().getClassName());
        assertEquals("a", queued.getStringExtra(AssetManagerService.EXTRA_GUID));
        // A FeedSyncService start follows the queued download.
        assertEquals(FeedSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Cleared so that any new dialog would show up as the latest.
        ShadowDialog.reset();
        row(grid, 0).findViewById(R.id.downloadButton).performClick();
        // No prompt appears this time, and b is queued straight away.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("b", shadowOf(app).getNextStartedService().getStringExtra(AssetManagerService.EXTRA_GUID));
    }

    /** Opens the player from the feed's only row, as a tap does. */
    private ActivityController<MediaPlayerActivity> player() {
        // Assumes the feed has exactly one row; the tap records the player's intent, which is then
        // built.
        BaseDrawerActivity feed = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        idle();
        row((RecyclerView) feed.findViewById(R.id.grid), 0).performClick();
        ActivityController<MediaPlayerActivity> player = Robolectric.buildActivity(MediaPlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        idle();
        return player;
    }

    private static View downloadControl(Menu menu, int id) {
        // The download item's action view holds several buttons, and the visible one shows the
        // row's state.
        return menu.findItem(R.id.download).getActionView().findViewById(id);
    }

    @Test
    public void theAudioPlayerDownloadsAfterThePromptAndSharesATaggedLink() {
        // An app that takes shared text.
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "org.example.reader";
        reader.activityInfo.name = "org.example.reader.Share";
        reader.activityInfo.applicationInfo = new ApplicationInfo();
        reader.activityInfo.applicationInfo.packageName = "org.example.reader";
        reader.nonLocalizedLabel = "Reader";
        // Registers a handler for text/plain sends, so the share submenu has an entry to pick.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), reader);
        TestRows.insert(app, "a", 1, AUDIO, null);
        MediaPlayerActivity activity = player().get();
        // An audio-only row opens the podcast fragment.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof PodcastPlayerFragment);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(View.VISIBLE, downloadControl(menu, R.id.downloadButton).getVisibility());
        assertEquals(app.getString(R.string.menu_text_download), menu.findItem(R.id.download).getTitle());

        downloadControl(menu, R.id.downloadButton).performClick();
        // Answering the prompt's positive button queues the download.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent queued;
        // Other service starts are skipped until the download service's start is reached.
        do {
            queued = shadowOf(app).getNextStartedService();
        } while (!AssetManagerService.class.getName().equals(queued.getComponent().getClassName()));
        assertEquals("a", queued.getStringExtra(AssetManagerService.EXTRA_GUID));

        // A progress update to 40 switches the control to its in-progress button and its cancel
        // title.
        DownloadTracker.getInstance(app).update("a", 40);
        idle();
        assertEquals(View.VISIBLE, downloadControl(menu, R.id.toggleDownloadStateButton).getVisibility());
        assertEquals(app.getString(R.string.menu_text_cancel_download), menu.findItem(R.id.download).getTitle());

        menu.performIdentifierAction(R.id.share, 0);
        // The first entry of the share submenu is the reader registered above.
        MenuItem target = menu.findItem(R.id.share).getSubMenu().getItem(0);
        menu.findItem(R.id.share).getSubMenu().performIdentifierAction(target.getItemId(), 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.reader", share.getComponent().getPackageName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(AUDIO));
        // The share is logged under the Analytics tag with the target package and the screen name.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.equals("share to org.example.reader at AudioDetail")));

        // Up returns to the list: the manifest names it as the parent that Up goes to.
        assertEquals(BaseDrawerActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void theVideoPlayerShowsItsTitleAndOffersDeleteWhenDownloaded() throws Exception {
        // A video-only row that is marked downloaded.
        TestRows.insert(app, "v", 1, null, "http://localhost:18080/media/ep4.mp4");
        download("v");
        ActivityController<MediaPlayerActivity> player = player();
        MediaPlayerActivity activity = player.get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof VideoPlayerFragment);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Title v", toolbar.getTitle());
        assertEquals(View.VISIBLE, downloadControl(toolbar.getMenu(), R.id.deleteButton).getVisibility());
        assertEquals(app.getString(R.string.menu_text_delete_download), toolbar.getMenu().findItem(R.id.download).getTitle());
        // Opening the row sets its read state to 2 in the background; the wait polls the provider
        // until it does.
        TestWait.until(() -> TestRows.readState(app, "v") == 2);
        // A rebuilt menu keeps its items.
        activity.supportInvalidateOptionsMenu();
        idle();
        assertEquals(View.VISIBLE, downloadControl(toolbar.getMenu(), R.id.deleteButton).getVisibility());

        // The view takes the video's aspect inside the bounds it is offered.
        AspectRatioVideoView video = (AspectRatioVideoView) activity.findViewById(R.id.videoView);
        // Worked example: a 1280x720 video offered 640x640 keeps the full width of 640, so its
        // height is 640 × 720 / 1280 = 360.
        video.setVideoSize(1280, 720);
        video.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        assertEquals(360, video.getMeasuredHeight());

        player.pause();
        // Pausing saves playback state under the row's guid in the video_player preferences.
        assertTrue(app.getSharedPreferences("video_player", 0).contains("v"));

        // Back in front, the video plays on and its tracking runs again: at 95% it counts as read.
        player.resume();
        shadowOf(video).setDuration(60000);
        // 57000 of 60000 ms is exactly 0.95 of the duration.
        video.seekTo(57000);
        // Moves the main looper's clock forward half a second so delayed tracking work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestWait.until(() -> TestRows.readState(app, "v") == 3);
    }
}
