package com.renvivex.colbr.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

/**
 *
 * A {@link CursorRecyclerAdapter} that adds special ad rows within the cursor
 *
 * @param <VH> The ViewHolder class
 */
public abstract class CursorRecyclerAdapterWithAds<VH extends RecyclerView.ViewHolder> extends CursorRecyclerAdapter<VH> {

    /**
     * Content view types must keep bit 16 clear, or isViewTypeAd treats them as ads.
     */
    protected int VIEW_TYPE_ITEM = 0; // lower range

    /**
     * Bit 16 marks a view type as an ad. Each ad's type is this base plus its position, so no two
     * ad positions share a view type.
     */
    protected int VIEW_TYPE_AD_BASE = 1 << 16; // ad view types are this base plus the position

    private int mFirstAdRow; // row position to place first ad
    private int mAdRowInterval; // interval of rows for subsequent ads


    /**
     * Ads go at position firstAdRow and then after every adRowInterval content rows. With 5 and
     * 10, ads sit at 5, 16, 27. adRowInterval must be nonzero, because getAdCount divides by it.
     */
    public CursorRecyclerAdapterWithAds(Cursor cursor, int firstAdRow, int adRowInterval) {
        super(cursor);
        mFirstAdRow = firstAdRow;
        mAdRowInterval = adRowInterval;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // ads
        if (isAd(position)) {
            onBindViewHolderAd(holder, getAdRowForPosition(position));
        }
        // content
        else {
            super.onBindViewHolder(holder, getContentRowForPosition(position));
        }

    }

    /**
     * Binds an ad row
     *
     * @param holder  the VH to bind
     * @param adRow one-based index of the ad in the ad sequence, NOT the actual row position
     */
    public abstract void onBindViewHolderAd(VH holder, int adRow);

    @Override
    public int getItemCount() {
        // Ads are interleaved with the cursor rows, so the list is longer than the cursor.
        return getContentRows() + getAdCount();
    }

    /**
     * @return the item count calculated in {@link CursorRecyclerAdapter}
     */
    public int getContentRows() {
        return super.getItemCount();
    }

    /**
     * @return the number of ad blocks that should exist given the first ad row pos and the adRowInterval
     */
    public int getAdCount() {
        int adCount = 0;
        int contentRows = getContentRows();

        if (contentRows >= mFirstAdRow) {
            adCount++;
        }

        // Example: 20 content rows, first 5, interval 10 gives 1 + 15 / 10 = 2 ads, at positions 5
        // and 16. With fewer rows than the first ad row, no later ad counts either.
        int remainder = contentRows - mFirstAdRow;

        adCount += Math.max(remainder, 0) / mAdRowInterval;

        return adCount;
    }

    @Override
    public long getItemId(int position) {
        // ads
        if (isAd(position)) {
            // Ads have no cursor row, so they report RecyclerView.NO_ID.
            return RecyclerView.NO_ID;
        }

        int adjustedRow = getContentRowForPosition(position);

        // content
        return super.getItemId(adjustedRow);
    }

    /**
     * @param position the relative position to find content row for
     * @return the content row maintaining the true ordering, or -1 if not a content row, or -2 if item would be too large
     */
    public int getContentRowForPosition(int position) {

        if (isAd(position)) {
            return -1;
        }

        int trueRow = getRowForPosition(position);

        int adjustedRow = 0; // number of ad items which are before the current position

        // Counts the ads before this position. With first 5 and interval 10, position 17 gives 1 +
        // 12 / 11 = 2 ads, so content row 15.
        if (trueRow > mFirstAdRow) {
            adjustedRow++;
            int adjRow = trueRow - mFirstAdRow;
            adjustedRow += adjRow/(mAdRowInterval + 1);
        }

        int contentRow = position - adjustedRow;

        // bounds check
        if (contentRow >= getContentRows()) {
            return -2;
        }

        return contentRow;
    }

    /**
     * Given the relative position, determine the ad's row in the ad sequence
     *
     * @param position global position in {@link RecyclerView.Adapter}
     * @return one-based ad index, or -1 if the position is not an ad
     */
    public int getAdRowForPosition(int position) {

        if (!isAd(position)) {
            return -1;
        }
        else if (position == mFirstAdRow) {
            return 1;
        }

        // Ads are interval + 1 positions apart. With first 5 and interval 10, position 16 gives 11
        // / 11 + 1 = 2.
        int adjustedPos = position - mFirstAdRow;
        return (adjustedPos/(mAdRowInterval + 1)) + 1;

    }

    /**
     * Subclasses could override the true row calculation here
     *
     * @param position the relative position
     * @return the row from the original data set, without ad items considered
     */
    public int getRowForPosition(int position) {
        return position;
    }

    /**
     * Determine whether the given relative position is an ad row or content row
     *
     * @param position relative position in stream
     * @return true if ad, false if content
     */
    public boolean isAd(int position) {
        int viewType =  getItemViewType(position);
        return isViewTypeAd(viewType);
    }

    /**
     * This bit test recognises an ad type only while base plus position stays below 1 << 17, which
     * means positions under 65536.
     */
    public boolean isViewTypeAd(int viewType) {
        int adMask = viewType & VIEW_TYPE_AD_BASE;
        return adMask > 0;
    }

    @Override
    public int getItemViewType(int position) {

        int viewType = VIEW_TYPE_ITEM;

        int actualRow = getRowForPosition(position);

        // first ad
        if (actualRow == mFirstAdRow) {
            viewType = VIEW_TYPE_AD_BASE + position;
        }

        else if (actualRow > mFirstAdRow) {
            // search for place to put ad
            if ((actualRow - mFirstAdRow) % (mAdRowInterval + 1) == 0) {
                viewType = VIEW_TYPE_AD_BASE + position;
            }
        }

        return viewType;
    }

}
