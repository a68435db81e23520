/*
 * Plays one FeedItem passed in the launch intent, choosing a podcast or a video player fragment
 * with a matching orientation and toolbar. A download action view in the options menu offers
 * download, cancel or delete, and updateDownloadStates redraws its buttons from DownloadTracker
 * state. The activity observes DownloadTracker only between onResume and onPause, and each
 * notification carrying this item's guid refreshes the buttons. Stream, download, delete, share
 * and page-view events are reported through AnalyticsManager.
 */
package com.renvivex.colbr.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.renvivex.colbr.R;
import com.renvivex.colbr.core.AnalyticsManager;
import com.renvivex.colbr.fragment.FeedItemFragment;
import com.renvivex.colbr.fragment.PodcastPlayerFragment;
import com.renvivex.colbr.fragment.VideoPlayerFragment;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.service.FeedSyncService;
import com.renvivex.colbr.service.downloader.AssetManagerService;
import com.renvivex.colbr.service.downloader.DownloadTracker;
import com.renvivex.colbr.util.ShareUtil;
import com.renvivex.colbr.view.CircularProgressBar;
import com.renvivex.colbr.view.TrackableShareActionProvider;

import java.util.Observable;
import java.util.Observer;

/**
 * @description: Activity to host media player
 */
public class MediaPlayerActivity extends BaseActivity implements View.OnClickListener, Observer {
    /**
     * Intent extra key under which startActivity stores the item and getItem reads it back.
     */
    private static final String EXTRA_FEED_ITEM = "extra.feedItem";

    /**
     * Tag used to look up an existing player fragment before a new one is added.
     */
    private static final String FRAG_TAG_PLAYER = "playerFragment";

    /**
     * These views live inside the download menu item's action view and stay null until
     * onCreateOptionsMenu inflates the menu.
     */
    private CircularProgressBar downloadProgress;
    private ImageButton downloadButton;
    private ImageButton toggleDownloadButton;
    private ImageButton deleteButton;
    private ProgressBar downloadPendingProgressBar;

    /**
     * The download menu item, whose title updateDownloadStates changes to match the current
     * download state.
     */
    private MenuItem mMenuDownload;

    /**
     * Builds the intent that getItem later reads; any Context works, and the item travels as an
     * intent extra.
     */
    public static void startActivity(Context caller, FeedItem item) {
        Intent intent = new Intent(caller, MediaPlayerActivity.class);
        intent.putExtra(EXTRA_FEED_ITEM, item);
        caller.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only items that aren't downloaded are tagged as streamed.
        FeedItem item = getItem();
        // Checks by guid, so an item that is already downloaded plays without a Stream event.
        if (!DownloadTracker.getInstance(this).isDownloaded(item.getGuid())) {
            AnalyticsManager.Types type = item.isAudioTrack() ? AnalyticsManager.Types.Audio : AnalyticsManager.Types.Video;
            AnalyticsManager.tagEvent(AnalyticsManager.Events.Stream, item.getTitle(), type, null);
        }

        // Audio gets an up button, no title and a portrait lock; video shows its title and locks
        // to landscape, turning to either side with the sensor.
        if (item.isAudioTrack()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            AnalyticsManager.tagPageView(AnalyticsManager.Sections.AudioDetail);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(item.getTitle());
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            AnalyticsManager.tagPageView(AnalyticsManager.Sections.VideoDetail);
        }

        // Runs only on a fresh create; after recreation the fragment manager restores the existing
        // player, and the tag lookup is a second guard against adding a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            FeedItemFragment playerFrag = (FeedItemFragment) fm.findFragmentByTag(FRAG_TAG_PLAYER);
            if (playerFrag == null) {
                if (item.isAudioTrack()) {
                    playerFrag = PodcastPlayerFragment.newInstance(item);
                } else {
                    playerFrag = VideoPlayerFragment.newInstance(item);
                }

                fm.beginTransaction()
                        .replace(R.id.container, playerFrag, FRAG_TAG_PLAYER)
                        .commit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with deleteObserver in onPause, so the tracker notifies this activity only while
        // it is resumed.
        DownloadTracker.getInstance(this).addObserver(this);
    }

    @Override
    protected void onPause() {
        DownloadTracker.getInstance(this).deleteObserver(this);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean consumed = false;
        // Inflates into each new or cleared menu and caches its action-view children, so a menu
        // rebuilt after invalidation gets its items again.
        if (menu.findItem(R.id.download) == null) {
            // consumed becomes true only on the branch that inflates, and that value is what this
            // method returns.
            consumed = true;
            getMenuInflater().inflate(R.menu.media_player, menu);
            mMenuDownload = menu.findItem(R.id.download);

            // The action view holds all five download controls; the three buttons send their
            // clicks to onClick.
            if (mMenuDownload != null) {
                View actionView = mMenuDownload.getActionView();

                downloadProgress = (CircularProgressBar) actionView.findViewById(R.id.downloadProgress);
                downloadButton = (ImageButton) actionView.findViewById(R.id.downloadButton);
                toggleDownloadButton = (ImageButton) actionView.findViewById(R.id.toggleDownloadStateButton);
                deleteButton = (ImageButton) actionView.findViewById(R.id.deleteButton);
                downloadPendingProgressBar = (ProgressBar) actionView.findViewById(R.id.downloadPendingProgressBar);
                downloadButton.setOnClickListener(this);
                toggleDownloadButton.setOnClickListener(this);
                deleteButton.setOnClickListener(this);
            }
        }
        return consumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The share intent is rebuilt each time the menu is prepared, and a listener is attached
        // that tags the chosen target.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            // Set up the share menu item
            TrackableShareActionProvider provider = (TrackableShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            setShareIntent(provider, getItem());
        }

        // Updates download button
        MenuItem downloadMenuItem = menu.findItem(R.id.download);
        if (downloadMenuItem != null) {
            // Refreshes the download controls whenever the menu is prepared, as well as on tracker
            // notifications.
            updateDownloadStates();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The download item is handled here and then still passed to the superclass, whose result
        // is returned.
        switch (item.getItemId()) {
            case R.id.download:
                onDownloadMenuItemSelected();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the item from the launch intent on every call; the intent must carry extras, and a
     * missing key yields null.
     */
    protected FeedItem getItem() {
        Bundle extras = getIntent().getExtras();
        return (FeedItem) extras.get(EXTRA_FEED_ITEM);
    }

    protected void setShareIntent(TrackableShareActionProvider shareActionProvider, final FeedItem item) {
        Intent shareIntent = ShareUtil.getShareIntent(this, item);
        shareActionProvider.setShareIntent(shareIntent);
        shareActionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                // Maps the chosen app's package to a known name before tagging the share with the
                // audio or video detail location.
                String targetIntentPackage = intent.getComponent().getPackageName();
                if (targetIntentPackage != null) {
                    targetIntentPackage = AnalyticsManager.getKnownAppName(targetIntentPackage);
                }
                AnalyticsManager.tagShareEvent(targetIntentPackage,
                        (item.isAudioTrack() ? AnalyticsManager.Locations.AudioDetail : AnalyticsManager.Locations.VideoDetail)
                );
                return false;
            }
        });
    }

    protected void requestDownload() {
        // The actual download will happen elsewhere
        final FeedItem item = getItem();
        final DownloadTracker tracker = DownloadTracker.getInstance(this);
        // The auto-download question is asked only once, because setHasPromptedForAutoDownload
        // runs right after show and later requests take the else branch.
        if (tracker.shouldPromptForAutoDownload()) {
            // Display the automatic download prompt dialog before kicking off the download request
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.prompt_download_auto_wifi_enable_message);
            // The labels are crossed with the actions: the positive button shows the "negative"
            // string and turns auto download off, while the negative button shows the "positive"
            // string and turns it on.
            builder.setPositiveButton(R.string.prompt_download_auto_wifi_enable_negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tracker.setAutoDownloadOnWifi(false);
                }
            });
            builder.setNegativeButton(R.string.prompt_download_auto_wifi_enable_positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tracker.setAutoDownloadOnWifi(true);
                }
            });
            // The dismiss listener fires after either button or a cancel, so the item is queued
            // whatever the answer, followed by a check for other pending downloads.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Request the download of this feed item and then check for other items that need download
                    AssetManagerService.queueItem(MediaPlayerActivity.this, item);
                    FeedSyncService.startDownloadCheck(MediaPlayerActivity.this);
                }
            });
            builder.create().show();
            tracker.setHasPromptedForAutoDownload();
        } else {
            // Without the prompt, the item is queued at once and no further download check is
            // started.
            AssetManagerService.queueItem(this, item);
        }

        // The Download event is tagged immediately, even while the prompt is still open.
        AnalyticsManager.Types type = (item.isAudioTrack() ? AnalyticsManager.Types.Audio : AnalyticsManager.Types.Video);
        AnalyticsManager.Locations location = (item.isAudioTrack() ? AnalyticsManager.Locations.AudioDetail : AnalyticsManager.Locations.VideoDetail);
        AnalyticsManager.tagEvent(AnalyticsManager.Events.Download, item.getTitle(), type, location);
    }

    protected void requestDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.prompt_delete_content_message);
        // Here the delete action sits on the negative button with the "positive" label, and the
        // positive button with the cancel label has a null listener, so it only closes the dialog.
        builder.setNegativeButton(R.string.prompt_delete_content_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The item is read again from the launch intent when the user confirms.
                final FeedItem item = getItem();
                AssetManagerService.deleteItem(MediaPlayerActivity.this, item);
                AnalyticsManager.Types type = (item.isAudioTrack() ? AnalyticsManager.Types.Audio : AnalyticsManager.Types.Video);
                AnalyticsManager.tagEvent(AnalyticsManager.Events.Delete, item.getTitle(), type, null);
            }
        });
        builder.setPositiveButton(R.string.prompt_delete_content_cancel_button, null);
        builder.create().show();
    }

    protected void requestCancel() {
        AssetManagerService.cancelItem(this, getItem());
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observer payload must be a guid String, or the cast throws; the comparison ignores
        // case, so "ABC" matches "abc".
        String guid = (String) data;
        if (getItem().getGuid().equalsIgnoreCase(guid)) {
            updateDownloadStates();
        }
    }

    public void onDownloadMenuItemSelected() {
        DownloadTracker tracker = DownloadTracker.getInstance(this);
        FeedItem item = getItem();

        // Checks run in this order: downloaded leads to delete, then downloading leads to cancel,
        // and otherwise a download starts, so delete wins if the tracker reports both states.
        if (tracker.isDownloaded(item.getGuid())) {
            requestDelete();
        } else if (tracker.isDownloading(item.getGuid())) {
            requestCancel();
        } else {
            requestDownload();
        }
    }

    public void updateDownloadStates() {
        // downloadButton is null until the menu has been inflated, so earlier calls do nothing;
        // the other views and mMenuDownload are set in the same step.
        if (downloadButton != null) {
            // Every control is hidden first and then one state's controls are shown: downloading
            // shows progress plus the stop toggle, downloaded shows delete, and anything else
            // shows download. The pending bar is never shown here.
            downloadButton.setVisibility(View.INVISIBLE);
            toggleDownloadButton.setVisibility(View.INVISIBLE);
            deleteButton.setVisibility(View.INVISIBLE);
            downloadProgress.setVisibility(View.INVISIBLE);
            downloadPendingProgressBar.setVisibility(View.INVISIBLE);
            final DownloadTracker tracker = DownloadTracker.getInstance(this);
            if (tracker.isDownloading(getItem().getGuid())) {
                // The ring's value is the tracker's completion percentage for this guid.
                downloadProgress.setCurrentValue(tracker.getPercentCompletion(getItem().getGuid()));
                downloadProgress.setVisibility(View.VISIBLE);
                toggleDownloadButton.setVisibility(View.VISIBLE);
                toggleDownloadButton.setImageResource(R.drawable.ic_stop_white_18dp);
                mMenuDownload.setTitle(R.string.menu_text_cancel_download);
            } else if (tracker.isDownloaded(getItem().getGuid())) {
                deleteButton.setVisibility(View.VISIBLE);
                mMenuDownload.setTitle(R.string.menu_text_delete_download);
            } else {
                downloadButton.setVisibility(View.VISIBLE);
                mMenuDownload.setTitle(R.string.menu_text_download);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // These clicks come from the action-view buttons, so they reach the same request methods
        // that onDownloadMenuItemSelected uses.
        switch (view.getId()) {
            case R.id.downloadButton:
                requestDownload();
                break;

            case R.id.toggleDownloadStateButton:
                // Treat this button as the cancel button
                requestCancel();
                break;

            case R.id.deleteButton:
                requestDelete();
                break;
        }
    }
}
