/*
 * Binds feed rows from a cursor into a RecyclerView, with ad rows inserted at the positions the
 * parent adapter computes. View creation splits on the ad bit in the view type: ad positions get
 * an AdViewHolder and all others a FeedItemViewHolder. Each created holder is kept in a list, so
 * pauseAds, resumeAds and cleanup reach every holder, including those scrolled off screen. Content
 * binding turns the cursor's current row into a FeedItem, and clicks reported by item holders go
 * on to the optional Callback.
 */
package com.renvivex.colbr.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvivex.colbr.R;
import com.renvivex.colbr.adapter.viewholder.AdViewHolder;
import com.renvivex.colbr.adapter.viewholder.FeedItemViewHolder;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract;
import com.renvivex.colbr.util.AdUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends CursorRecyclerAdapterWithAds<RecyclerView.ViewHolder> implements FeedItemViewHolder.Callback {

    /**
     * Holders are only added here, never removed, until cleanup clears the list.
     */
    private List<AdViewHolder> mAdViewHolders = new ArrayList<>();

    /**
     * Every feed item holder follows the app-wide DownloadTracker until cleanup.
     */
    private List<FeedItemViewHolder> mFeedItemViewHolders = new ArrayList<>();
    private String mAdUnitId;

    public FeedAdapter(Cursor cursor, int firstAdRow, int adRowInterval, String defaultAdUnitId) {
        super(cursor, firstAdRow, adRowInterval);
        mAdUnitId = defaultAdUnitId;
    }

    /**
     * Use an advertisement interval (or frequency) of 10 (rows)
     * with an initial offset of 5
     *
     * @param cursor the cursor
     */
    public FeedAdapter(Cursor cursor) {
        // With first row 5 and interval 10, the parent places ads at positions 5, 16, 27 and so
        // on, because each later ad sits 11 positions after the one before.
        this(cursor, 5, 10, AdUtil.getAdUnit(AdUtil.Sections.HOME));
    }

    /**
     * Parses the publication date column in getItem; it is one static instance shared by every
     * FeedAdapter.
     */
    private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each ad view type is the ad base plus its position, so every ad position has its own
        // view type, and RecyclerView only reuses a holder for the same view type.
        if (isViewTypeAd(viewType)) {
            View adView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ad, parent, false);
            // Every ad holder gets the same ad unit id, with a size worked out from the parent's
            // context.
            AdViewHolder adViewHolder = new AdViewHolder(adView, mAdUnitId, AdUtil.getAdSize(parent.getContext()));
            mAdViewHolders.add(adViewHolder);
            return adViewHolder;
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_podcast, parent, false);
            FeedItemViewHolder feedItemViewHolder = new FeedItemViewHolder(v, this);
            mFeedItemViewHolders.add(feedItemViewHolder);
            return feedItemViewHolder;
        }
    }

    @Override
    public void onBindViewHolderCursor(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Content positions have non-ad view types, so their holders come from the
        // FeedItemViewHolder branch of onCreateViewHolder.
        FeedItemViewHolder vh = (FeedItemViewHolder) holder;
        FeedItem item = getItem(cursor);
        vh.bindData(item);
    }

    @Override
    public void onBindViewHolderAd(RecyclerView.ViewHolder holder, int adRow) {

        Log.d("AdView", "row: " + holder.getAdapterPosition() + " ad pos: " + adRow + " ad unit: " + mAdUnitId + " session: " + AdUtil.getSession());

        AdViewHolder vh = (AdViewHolder) holder;
        // adRow is the one-based place of this ad in the ad sequence, not its list position.
        vh.bindData(adRow, AdUtil.getSession());

    }

    private FeedItem getItem(Cursor cursor) {

        FeedItem item = new FeedItem();

        String[] rssFeedColumns = RssFeedProviderContract.RssFeed.ALL_COLUMNS;

        // The switch is on the index into ALL_COLUMNS, not on the cursor column index, so the case
        // numbers depend on the order of that array.
        for (int i = 0; i < rssFeedColumns.length; i++) {
            int colIdx = cursor.getColumnIndex(rssFeedColumns[i]);

            switch(i) {
                case 0: continue; // ignore _ID
                case 1: item.setGuid(cursor.getString(colIdx)); break;
                case 2: item.setTitle(cursor.getString(colIdx)); break;
                case 3: item.setSummary(cursor.getString(colIdx)); break;
                case 4:
                    // parse date
                    String dateVal = cursor.getString(colIdx);
                    try {
                        item.setPubDate(sDateFormatter.parse(dateVal));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case 5: item.setThumbnailUrl(cursor.getString(colIdx)); break;
                // Integer flags map to booleans: any nonzero value means true.
                case 6: item.setDownloadable(cursor.getInt(colIdx) != 0); break;
                case 7: item.setStreamable(cursor.getInt(colIdx) != 0); break;
                case 8: item.setVideoUrl(cursor.getString(colIdx)); break;
                case 9: item.setVideoDuration(cursor.getInt(colIdx)); break;
                case 10: item.setAudioUrl(cursor.getString(colIdx)); break;
                case 11: item.setAudioDuration(cursor.getInt(colIdx)); break;
                case 12: item.setLocalUrl(cursor.getString(colIdx)); break;
                case 13: item.setReadState(cursor.getInt(colIdx)); break;
                case 14: item.setViewProgress(cursor.getInt(colIdx)); break;
                case 15: item.setDownloadState(cursor.getInt(colIdx)); break;
                case 16: item.setDownloadProgress(cursor.getInt(colIdx)); break;
            }
        }

        return item;
    }


    /**
     * Stays null until setCallback is called; while null, every click forwarded from a holder is
     * dropped.
     */
    private Callback mCallback;

    public void setCallback(Callback callback) { mCallback = callback; }


    @Override
    public void onDownloadItem(FeedItem item) {
        if (mCallback != null) {
            mCallback.feedItemDownloadClicked(item);
        }
    }

    @Override
    public void onDeleteCache(FeedItem item) {
        if (mCallback != null) {
            mCallback.feedItemDeleteClicked(item);
        }
    }

    @Override
    public void onToggleDownloadState(FeedItem item) {
        if (mCallback != null) {
            mCallback.feedItemDownloadToggle(item);
        }
    }

    @Override
    public void onItemSelected(FeedItem item) {
        if (mCallback != null) {
            mCallback.feedItemSelected(item);
        }
    }

    @Override
    public void onInfoButtonClicked(FeedItem item) {
        if (mCallback != null) {
            mCallback.feedItemInfoClicked(item);
        }
    }

    /**
     * Resumes every ad view created so far, not just the visible ones.
     */
    public void resumeAds() {
        for (AdViewHolder adViewHolder: mAdViewHolders) {
            adViewHolder.resumeAd();
        }
    }

    public void pauseAds() {
        for (AdViewHolder adViewHolder: mAdViewHolders) {
            adViewHolder.pauseAd();
        }
    }

    /**
     * Destroys every ad view, stops the feed item holders following the DownloadTracker and
     * forgets the holders. Later pauseAds or resumeAds calls reach none of them.
     */
    public void cleanup() {
        for (AdViewHolder adViewHolder: mAdViewHolders) {
            adViewHolder.cleanup();
        }
        // Clearing after destroying means a later pauseAds or resumeAds call loops over nothing.
        mAdViewHolders.clear();
        for (FeedItemViewHolder feedItemViewHolder : mFeedItemViewHolders) {
            feedItemViewHolder.cleanup();
        }
        mFeedItemViewHolders.clear();
    }


    /**
     * Each FeedItemViewHolder.Callback method above forwards to the matching method here with the
     * same FeedItem.
     */
    public interface Callback {
        void feedItemSelected(FeedItem item);
        void feedItemDownloadClicked(FeedItem item);
        void feedItemDeleteClicked(FeedItem item);
        void feedItemDownloadToggle(FeedItem item);
        void feedItemInfoClicked(FeedItem item);
    }


}
