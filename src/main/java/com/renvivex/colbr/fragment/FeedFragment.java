/*
 * Shows a grid of RSS feed rows from the content provider, narrowed by the section type given to
 * newInstance and by a spinner choice between all and downloaded items. Each spinner selection
 * restarts a CursorLoader whose SQL selection is built from FilterType bit flags, and the
 * resulting cursor is swapped into a FeedAdapter that also places ads. Scrolling the grid drives
 * the header: the toolbar, overlay and tab backgrounds fade in and the header container slides up
 * as the first item passes a fixed panel height. Adapter callbacks route taps to playback,
 * download queueing, deletion and an info dialog. A fetch-done broadcast stops the pull-to-refresh
 * indicator.
 */
package com.renvivex.colbr.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.colbr.R;
import com.renvivex.colbr.activity.MediaPlayerActivity;
import com.renvivex.colbr.activity.ToolbarAppearanceInterface;
import com.renvivex.colbr.adapter.FeedAdapter;
import com.renvivex.colbr.core.AnalyticsManager;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract;
import com.renvivex.colbr.service.FeedSyncService;
import com.renvivex.colbr.service.MaaSCMESyncService;
import com.renvivex.colbr.service.downloader.AssetManagerService;
import com.renvivex.colbr.service.downloader.DownloadTracker;
import com.renvivex.colbr.util.AdUtil;
import com.renvivex.colbr.util.ShareUtil;

/**
 * Fragment to show complete feed and other filtered content. This is the basis for the audio
 * and video sections, in addition to a main feed representation.
 */
public class FeedFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor>, FeedAdapter.Callback {

    /**
     * Bundle key for the FilterType bits, read as an int both from the fragment arguments and from
     * the loader args, where it may also carry the DOWNLOADED bit.
     */
    private static final String ARG_FILTER_TYPE = "arg.filter_type";

    /**
     * Bundle key for the section name that loadBackgroundImage uses as the image cache key.
     */
    private static final String ARG_SECTION_NAME = "arg.section_name";

    /**
     * Single loader id, so each restartLoader call replaces the previous query instead of adding
     * one.
     */
    private static final int CURSOR_LOADER_ID = 1;

    /**
     * Values are bit flags: AUDIO and VIDEO use the low two bits and DOWNLOADED is 4, so
     * onItemSelected can OR it in and onCreateLoader can mask it back out; ALL is 0, meaning no
     * bit set.
     */
    public enum FilterType {

        ALL(0),
        AUDIO(1),
        VIDEO(2),
        DOWNLOADED(4);

        private int type = 0;

        FilterType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }

    private ImageView mBackgroundImageView;
    private View mOverlay;
    private RecyclerView mGrid;
    private FeedAdapter mAdapter;

    private View mHeaderContainer;
    private TextView mSectionTitle;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mEmptyView;

    private ToolbarAppearanceInterface mToolbarAppearanceInterface;

    /**
     * True while the spinner's downloaded entry is selected; feedItemInfoClicked reads it to
     * decide whether to offer deletion.
     */
    private boolean mFilterDownloadedOnly = false;

    /**
     * Pixel height of the panel above the grid content; every offset and alpha in onGridScrolled
     * is measured against it.
     */
    private int mScrollPanelHeight;
    private int mGridItemXInset;
    private int mGridItemYInset;
    /**
     * Background of the header container, kept as a field because its alpha is rewritten on every
     * scroll update.
     */
    private ColorDrawable mTabBackground;

    /**
     * Created in onCreate on the main thread, so the delayed offset updates posted by the adapter
     * observer run on that thread.
     */
    private Handler mUpdateHandler;

    /**
     * Creates a new instance with the specified behavior.
     *
     * @param filterType the content filter type.
     * @return the new instance.
     */
    public static FeedFragment newInstance(FilterType filterType, String sectionName) {
        // The filter is stored as its int type, which is why later switches compare against the
        // literal values 1 and 2.
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FILTER_TYPE, filterType.getType());
        args.putString(ARG_SECTION_NAME, sectionName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Resources res = getResources();
        mScrollPanelHeight = res.getDimensionPixelSize(R.dimen.feed_panel_height_offset);
        mGridItemXInset = res.getDimensionPixelSize(R.dimen.feed_item_horizontal_inset);
        mGridItemYInset = res.getDimensionPixelSize(R.dimen.feed_item_vertical_inset);
        mUpdateHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        // prepareAdapter runs before the views are looked up, so mEmptyView is still unassigned
        // here; its data observer only reads it later, when the cursor changes.
        prepareAdapter();
        mBackgroundImageView = (ImageView)view.findViewById(R.id.backgroundImage);
        mOverlay = view.findViewById(R.id.overlay);
        mGrid = (RecyclerView)view.findViewById(R.id.grid);
        mHeaderContainer = view.findViewById(R.id.tabContainer);
        mTabBackground = new ColorDrawable(getResources().getColor(R.color.primaryColor));
        mHeaderContainer.setBackground(mTabBackground);
        mSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);
        mEmptyView = view.findViewById(android.R.id.empty);

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Resolves the theme's action bar height in pixels, leaving 0 if the attribute is missing;
        // the refresh indicator may then travel down to three times that, e.g. 168 px for a 56 px
        // bar.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        mSwipeRefresh.setProgressViewOffset(false, 0, actionBarHeight * 3);

        // One-column grid; each item gets the horizontal inset on both sides and the vertical
        // inset above and below, so neighbouring items are separated by twice the vertical inset.
        GridLayoutManager lm = new GridLayoutManager(getActivity(), 1);
        mGrid.setLayoutManager(lm);
        mGrid.setAdapter(mAdapter);
        RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = outRect.right = mGridItemXInset;
                outRect.top = outRect.bottom = mGridItemYInset;
            }
        };
        mGrid.addItemDecoration(decoration);

        mSectionTitle = (TextView)view.findViewById(R.id.sectionTitle);
        Spinner filter = (Spinner)view.findViewById(R.id.filterSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.feed_filters, R.layout.spinner_item_filter);
        adapter.setDropDownViewResource(R.layout.spinner_item_filter_dropdown);
        filter.setPopupBackgroundResource(R.drawable.popup_background);
        filter.setGravity(Gravity.RIGHT);
        filter.setAdapter(adapter);
        filter.setOnItemSelectedListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loadBackgroundImage();

        // Every scroll event, plus one initial call, recomputes the header state so it matches the
        // grid before the user scrolls.
        mGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateGridScrollOffsets();
            }
        });
        updateGridScrollOffsets();

        // Set title
        String sectionTitle;
        // Only 1 and 2 get their own titles; any other value, including ALL, falls back to the
        // feed title.
        int type = getArguments().getInt(ARG_FILTER_TYPE, 0);
        switch (type) {
            case 1:
                sectionTitle = getString(R.string.section_title_audio);
                break;
            case 2:
                sectionTitle = getString(R.string.section_title_video);
                break;
            default:
                sectionTitle = getString(R.string.section_title_feed);
                break;
        }
        mSectionTitle.setText(sectionTitle);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts the same fetch as onResume; the refresh indicator is stopped by
                // mFetchCompletionReceiver when the done broadcast arrives, not here.
                FeedSyncService.startFetch(getActivity(), 20, 0);
                // Reload the background image as well.
                loadBackgroundImage();
            }
        });
    }

    @Override
    public void onResume() {
        // super.onResume registers the base class's sync receiver.
        super.onResume();
        mAdapter.resumeAds();
        // A fetch starts on every resume, and the completion receiver registered next is paired
        // with the unregister in onPause; resuming also resets the app's unread count.
        FeedSyncService.startFetch(getActivity(), 20, 0);
        IntentFilter filter = new IntentFilter("com.renvivex.colbr.service.action.DONE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFetchCompletionReceiver, filter);
        ((App)getActivity().getApplication()).resetUnreadCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdapter.pauseAds();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFetchCompletionReceiver);
    }

    @Override
    public void onDestroy() {
        // Cleans up the adapter before the fragment is destroyed, as prepareAdapter does for an
        // adapter it replaces.
        mAdapter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // region AdapterView.OnItemSelectedListener Implementation

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Builds fresh loader args instead of changing the fragment arguments, so the section type
        // stays as given to newInstance while the DOWNLOADED bit applies only to this query.
        Bundle args = new Bundle();
        int filterType = getArguments().getInt(ARG_FILTER_TYPE, 0);

        // Track the page view.
        AnalyticsManager.Sections section;
        // Analytics picks the All section for position 0 and the Downloaded section for any other
        // position, keyed on the section type (1 audio, 2 video, anything else feed).
        if (position == 0) {
            switch(filterType) {
                case 1:
                    section = AnalyticsManager.Sections.AudioAll;
                    break;
                case 2:
                    section = AnalyticsManager.Sections.VideoAll;
                    break;
                default:
                    section = AnalyticsManager.Sections.FeedAll;
                    break;
            }
        } else {
            switch(filterType) {
                case 1:
                    section = AnalyticsManager.Sections.AudioDownloaded;
                    break;
                case 2:
                    section = AnalyticsManager.Sections.VideoDownloaded;
                    break;
                default:
                    section = AnalyticsManager.Sections.FeedDownloaded;
                    break;
            }
        }
        AnalyticsManager.tagPageView(section);

        // Update filter type to reflect the selection.
        if (position == 1) {
            // Downloaded only.
            filterType |= FilterType.DOWNLOADED.getType();
            mFilterDownloadedOnly = true;
        } else {
            mFilterDownloadedOnly = false;
        }
        args.putInt(ARG_FILTER_TYPE, filterType);
        // restartLoader drops any running query and calls onCreateLoader with the new args; the
        // spinner also reports its initial selection, which is what first starts the loader.
        // Example: a video section at position 1 sends 2 | 4 = 6.
        getLoaderManager().restartLoader(CURSOR_LOADER_ID, args, this);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
    // endregion

    // region Activity Lifecycle Method Overrides

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host may not implement the interface; the field then stays null and onGridScrolled
        // skips the toolbar alpha.
        if (activity instanceof ToolbarAppearanceInterface) {
            mToolbarAppearanceInterface = (ToolbarAppearanceInterface)activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared so scroll updates after detach cannot reach the old activity.
        mToolbarAppearanceInterface = null;
        super.onDetach();
    }
    // endregion

    // region Implementation Methods

    protected void updateGridScrollOffsets() {
        // The grid's own vertical offset is used only when the first item has no bound view;
        // otherwise the offset is how far that item's top has risen above the panel height,
        // floored at 0. Example: panel 600 px with the first item's top at 450 px gives 150.
        if (mGrid != null) {
            int yOffset = mGrid.computeVerticalScrollOffset();
            RecyclerView.ViewHolder vh = mGrid.findViewHolderForAdapterPosition(0);
            if (vh != null) {
                yOffset = Math.max(mScrollPanelHeight - vh.itemView.getTop(), 0);
            }
            onGridScrolled(mGrid.computeHorizontalScrollOffset(), yOffset);
        }
    }

    protected void onGridScrolled(int xOffset, int yOffset) {
        // Guarded by isAdded because the adapter observer posts this call 100 ms later, when the
        // fragment may already be detached and getActivity would return null.
        if (isAdded()) {
            // Requires the host to be an ActionBarActivity with a support action bar.
            int toolbarHeight = ((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();
            // The fade runs over the panel height minus two toolbar heights and is clamped to
            // 0..1. Example: panel 600, toolbar 100 and yOffset 200 give 200 / 400 = 0.5, so
            // toolbar alpha 127 and overlay alpha 0.5.
            int scrollClearance = mScrollPanelHeight - toolbarHeight * 2;
            float offset = (float) yOffset / scrollClearance;
            offset = Math.min(1.0f, Math.max(0.0f, offset));
            if (mToolbarAppearanceInterface != null)
            {
                mToolbarAppearanceInterface.setToolbarBackgroundAlpha((int) (255.0f * offset));
            }
            mOverlay.setAlpha(offset);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mHeaderContainer.getLayoutParams();
            // The header follows the panel edge upward but never rises above the toolbar's bottom.
            // Example: panel 600, yOffset 200 and header height 50 give max(350, 100) = 350.
            lp.setMargins(0, Math.max(mScrollPanelHeight - yOffset - lp.height, toolbarHeight), 0, 0);
            mHeaderContainer.setLayoutParams(lp);
            // The tab background fades with the fourth power of the offset, so it stays nearly
            // clear until late: at 0.5 it gets 255 * 0.0625, cast to 15.
            mTabBackground.setAlpha((int) (255.0 * Math.pow(offset, 4.0)));
        }
    }

    protected void prepareAdapter() {
        if (mAdapter != null) {
            mAdapter.cleanup();
        }
        String adUnit;
        int[] intervals;
        // Ad unit and intervals follow the section type: 1 podcasts, 2 videos, anything else home.
        switch(getArguments().getInt(ARG_FILTER_TYPE, 0)) {
            case 1:
            adUnit = AdUtil.getAdUnit(AdUtil.Sections.PODCASTS);
            intervals = AdUtil.getAdInterval(AdUtil.Sections.PODCASTS);
            break;
            case 2:
                adUnit = AdUtil.getAdUnit(AdUtil.Sections.VIDEOS);
                intervals = AdUtil.getAdInterval(AdUtil.Sections.VIDEOS);
                break;
            default:
                adUnit = AdUtil.getAdUnit(AdUtil.Sections.HOME);
                intervals = AdUtil.getAdInterval(AdUtil.Sections.HOME);
                break;
        }
        // The adapter starts without a cursor until onLoadFinished supplies one; only the first
        // two interval entries are passed, so the array must hold at least two.
        mAdapter = new FeedAdapter(null, intervals[0], intervals[1], adUnit);
        mAdapter.setCallback(this);
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Toggles the empty view on the item count, then waits 100 ms so the grid can lay
                // out the changed data before the header offsets are read again.
                if (mAdapter.getItemCount() == 0) {
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                }
                // Recompute the scroll offsets after a short delay.
                mUpdateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateGridScrollOffsets();
                    }
                }, 100);
            }
        });
    }
    // endregion

    // region LoaderManager.LoaderCallbacks<Cursor> Implementation

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        int filter = args.getInt(ARG_FILTER_TYPE, 0);
        // Example: 5 (AUDIO | DOWNLOADED) sets downloadedOnly and masks down to 1.
        boolean downloadedOnly = 0 != (filter & FilterType.DOWNLOADED.getType());
        String selection;
        // Only the AUDIO and VIDEO bits choose the base clause: audio means any row with an
        // audioUrl, video means a videoUrl without one, and 0 or 3 gives no clause.
        switch(filter & (FilterType.VIDEO.getType() | FilterType.AUDIO.getType())) {
            case 1:
                selection = "audioUrl IS NOT NULL";
                break;
            case 2:
                selection = "audioUrl IS NULL AND videoUrl IS NOT NULL";
                break;
            default:
                selection = null; // No filter.
                break;
        }
        // The download clause is ANDed onto any base clause, so 5 becomes audioUrl IS NOT NULL AND
        // localUri IS NOT NULL, while 4 alone becomes localUri IS NOT NULL.
        if (downloadedOnly) {
            String downloadQuery = "localUri IS NOT NULL";
            if (selection != null) {
                selection += " AND " + downloadQuery;
            } else {
                selection = downloadQuery;
            }
        }

        // Queries every column with no selection arguments and no explicit sort order.
        return new CursorLoader(getActivity(),
                RssFeedProviderContract.RssFeed.CONTENT_URI,
                RssFeedProviderContract.RssFeed.ALL_COLUMNS,
                selection,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the previous cursor, which is closed here so each load releases
        // the one it replaces.
        Cursor old = mAdapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // On reset the adapter is left without a cursor and the previous one is closed.
        Cursor old = mAdapter.swapCursor(null);
        if (old != null) {
            old.close();
        }
    }
    // endregion

    // region FeedAdapter.Callback Implementation

    @Override
    public void feedItemSelected(FeedItem item) {
        MediaPlayerActivity.startActivity(getActivity(), item);
    }

    @Override
    public void feedItemDownloadClicked(final FeedItem item) {
        // The first download can show a one-time prompt about automatic downloads on Wi-Fi; later
        // downloads are queued straight away.
        final DownloadTracker tracker = DownloadTracker.getInstance(getActivity());
        if (tracker.shouldPromptForAutoDownload()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.prompt_download_auto_wifi_enable_message);
            // Each button only records the Wi-Fi setting; the download itself is queued in the
            // dismiss listener.
            builder.setPositiveButton(R.string.prompt_download_auto_wifi_enable_negative,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tracker.setAutoDownloadOnWifi(false);
                }
            });
            builder.setNegativeButton(R.string.prompt_download_auto_wifi_enable_positive,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    tracker.setAutoDownloadOnWifi(true);
                }
            });
            // Queueing happens on dismiss, so the item is queued, followed by a download check,
            // whichever button is pressed or if the dialog is cancelled.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AssetManagerService.queueItem(getActivity(), item);
                    FeedSyncService.startDownloadCheck(getActivity());
                }
            });
            builder.create().show();

            // Marked as prompted as soon as the dialog is shown, before the user answers, so it
            // will not appear again even if it is dismissed without a choice.
            tracker.setHasPromptedForAutoDownload();
        } else {
            AssetManagerService.queueItem(getActivity(), item);
        }

        // The download event is tagged at once, even while the prompt is still open, with the
        // media type from the item and the location from the section type.
        AnalyticsManager.Types type;
        if (item.isAudioTrack()) {
            type = AnalyticsManager.Types.Audio;
        } else {
            type = AnalyticsManager.Types.Video;
        }

        AnalyticsManager.Locations location;
        switch (getArguments().getInt(ARG_FILTER_TYPE, 0)) {
            case 1:
                location = AnalyticsManager.Locations.Audio;
                break;
            case 2:
                location = AnalyticsManager.Locations.Video;
                break;
            default:
                location = AnalyticsManager.Locations.Feed;
                break;
        }
        AnalyticsManager.tagEvent(AnalyticsManager.Events.Download,
                item.getTitle(), type, location);
    }

    @Override
    public void feedItemDeleteClicked(final FeedItem item) {
        // Deletion runs from the negative button slot; the positive slot has no listener and only
        // closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.prompt_delete_content_message);
        builder.setNegativeButton(R.string.prompt_delete_content_positive_button,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete event is tagged after the delete request, with no location.
                AssetManagerService.deleteItem(getActivity(), item);

                AnalyticsManager.Types type;
                if (item.isAudioTrack()) {
                    type = AnalyticsManager.Types.Audio;
                } else {
                    type = AnalyticsManager.Types.Video;
                }

                AnalyticsManager.tagEvent(AnalyticsManager.Events.Delete,
                        item.getTitle(), type, null);
            }
        });
        builder.setPositiveButton(R.string.prompt_delete_content_cancel_button, null);
        builder.create().show();
    }

    @Override
    public void feedItemDownloadToggle(FeedItem item) {
        // A toggle only cancels the item here; queueing goes through feedItemDownloadClicked.
        AssetManagerService.cancelItem(getActivity(), item);
    }

    @Override
    public void feedItemInfoClicked(final FeedItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(item.getTitle());
        builder.setMessage(item.getSummary());
        builder.setPositiveButton(R.string.prompt_info_share, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareItem(item);
            }
        });
        // Deletion is offered only while the downloaded filter is selected and the tracker reports
        // the item as downloaded; choosing it opens the separate delete confirmation.
        if (mFilterDownloadedOnly && DownloadTracker.getInstance(getActivity()).isDownloaded(item.getGuid())) {
            // Only prompt to delete in the context of the Downloads filter.
            builder.setNegativeButton(R.string.prompt_info_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    feedItemDeleteClicked(item);
                }
            });
        }
        builder.create().show();
    }
    // endregion

    /**
     * Displays a chooser dialog to allow the user to share a feed item.
     *
     * @param item the feed item to share.
     */
    private void shareItem(FeedItem item) {
        // Wraps the share intent in a chooser titled with the share prompt.
        Intent intent = ShareUtil.getShareIntent(getActivity(), item);
        Intent chooser = Intent.createChooser(intent, getString(R.string.prompt_chooser_share));
        startActivity(chooser);
    }

    /**
     * Loads the background image for the specified section name asynchronously.
     */
    private void loadBackgroundImage() {
        // The section name from the arguments is the key into the app's persistent image cache.
        String sectionKey = getArguments().getString(ARG_SECTION_NAME);
        App app = (App)getActivity().getApplication();
        String bgUrl = app.getPersistentImageCache().getImageURL(sectionKey);
        // With a cached URL, Glide loads it into the background view asynchronously; without one,
        // a background-image sync is requested, and onCMEContentSynced calls this again when the
        // base class receives its sync notification.
        if (bgUrl != null) {
            Glide.with(getActivity())
                    .load(bgUrl)
                    .into(mBackgroundImageView);
        } else {
            // Content is missing locally. Request sync.
            MaaSCMESyncService.syncBackgroundImages(getActivity());
        }
    }

    // Refresh the section background whenever a sync occurs.
    @Override
    public void onCMEContentSynced() {
        super.onCMEContentSynced();
        loadBackgroundImage();
    }

    /**
     * Only stops the refresh indicator; it is registered in onResume and unregistered in onPause,
     * and the null check covers a swipe layout that has not been assigned.
     */
    private BroadcastReceiver mFetchCompletionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setRefreshing(false);
            }
        }
    };
}
