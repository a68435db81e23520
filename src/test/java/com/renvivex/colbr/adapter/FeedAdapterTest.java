/*
 * Robolectric tests for FeedAdapter as a CursorRecyclerAdapterWithAds: one test binds real
 * provider rows into a row view, and the other checks how ad slots are placed among cursor
 * positions. Once an ad slot appears, adapter positions and cursor rows differ, and
 * getContentRowForPosition, getAdRowForPosition and getItemId translate between them.
 */
package com.renvivex.colbr.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renvivex.colbr.R;
import com.renvivex.colbr.TestRows;
import com.renvivex.colbr.adapter.viewholder.FeedItemViewHolder;
import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedAdapterTest {

    @Test
    public void rowsFromTheProviderAreBound() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Seven rows whose numeric argument rises with the day; the provider lists the highest
        // first.
        for (int day = 1; day <= 7; day++) {
            TestRows.insert(activity, "g" + day, day, "http://localhost:18080/g" + day + ".mp3", null);
        }
        ContentValues read = new ContentValues();
        read.put(RssFeed.COLUMN_NAME_READ_STATE, 3);
        // Only g2 gets read state 3, so the two rows bound below differ in their read dot.
        activity.getContentResolver().update(RssFeed.CONTENT_URI, read, "guid = ?", new String[] { "g2" });
        Cursor cursor = activity.getContentResolver().query(RssFeed.CONTENT_URI, RssFeed.ALL_COLUMNS, null, null, null);

        FeedAdapter adapter = new FeedAdapter(cursor);
        FrameLayout parent = new FrameLayout(activity);

        // Newest first: g7 ... g3 at positions 0-4, the ad at 5, then g2.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(parent, adapter.getItemViewType(6));
        adapter.onBindViewHolder(row, 6);
        assertTrue(row instanceof FeedItemViewHolder);
        assertEquals("Title g2", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Summary g2", ((TextView) row.itemView.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("Dec 2, 2026", ((TextView) row.itemView.findViewById(R.id.airDate)).getText().toString());
        // g2 was given read state 3, so its dot is hidden; g7 at position 0 was never updated and
        // shows it.
        assertEquals(View.INVISIBLE, row.itemView.findViewById(R.id.readDot).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.downloadButton).getVisibility());

        // The same holder is rebound to another position, as RecyclerView reuses views.
        adapter.onBindViewHolder(row, 0);
        assertEquals("Title g7", ((TextView) row.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.readDot).getVisibility());
    }

    private static CursorRecyclerAdapterWithAds<RecyclerView.ViewHolder> adapterWithRows(int rows) {
        // A cursor with only the _ID column is enough for the position arithmetic; its ids run
        // 100, 101 and so on.
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[] { RssFeed._ID });
        for (int i = 0; i < rows; i++) {
            cursor.addRow(new Object[] { 100 + i });
        }
        return new FeedAdapter(cursor);
    }

    @Test
    public void adsFollowTheFirstRowAndThenEveryIntervalRows() {
        CursorRecyclerAdapterWithAds<RecyclerView.ViewHolder> adapter = adapterWithRows(20);

        // Twenty rows: positions 0-4 hold rows 0-4, the first ad sits at 5, positions 6-15 hold
        // rows 5-14, the second ad is at 16, and positions 17-21 hold rows 15-19, which makes 22
        // items.
        assertEquals(22, adapter.getItemCount());
        assertTrue(adapter.isAd(5));
        assertTrue(adapter.isAd(16));
        assertFalse(adapter.isAd(15));
        assertEquals(1, adapter.getAdRowForPosition(5));
        assertEquals(2, adapter.getAdRowForPosition(16));
        assertEquals(4, adapter.getContentRowForPosition(4));
        assertEquals(5, adapter.getContentRowForPosition(6));
        assertEquals(15, adapter.getContentRowForPosition(17));
        assertEquals(19, adapter.getContentRowForPosition(21));
        // Position 17 is row 17 - 2 = 15, whose _ID is 100 + 15. An ad position has no content row
        // and gives -1.
        assertEquals(115, adapter.getItemId(17));
        assertEquals(-1, adapter.getContentRowForPosition(16));

        // Four rows never reach the first ad slot. With the four-argument constructor, an empty
        // cursor yields no items at all, not a lone ad.
        assertEquals(4, adapterWithRows(4).getItemCount());
        assertEquals(0, new FeedAdapter(new android.database.MatrixCursor(new String[] { RssFeed._ID }), 15, 10, null).getItemCount());
    }
}
