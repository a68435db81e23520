/*
 * Robolectric test of the feed content provider through the application's ContentResolver. It
 * inserts three rows, then checks change notification, MIME types, the order of a filtered query,
 * an update by guid, a single-row query by item URI and a delete.
 */
package com.renvivex.colbr.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.renvivex.colbr.TestRows;
import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssFeedProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rowsAreInsertedQueriedNewestFirstAndUpdatedByGuid() {
        // A one-element array, so the anonymous observer can set the flag.
        final boolean[] notified = { false };
        // notifyForDescendants is true, so changes at item URIs below CONTENT_URI also reach this
        // observer.
        resolver.registerContentObserver(RssFeed.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                notified[0] = true;
            }
        });
        TestRows.insert(RuntimeEnvironment.getApplication(), "a", 1, "http://localhost:18080/a.mp3", null);
        Uri b = TestRows.insert(RuntimeEnvironment.getApplication(), "b", 2, null, "http://localhost:18080/b.mp4");
        TestRows.insert(RuntimeEnvironment.getApplication(), "c", 3, "http://localhost:18080/c.mp3", null);
        // Lets any notification posted to the main looper arrive before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notified[0]);
        // The item URI returned by insert reports the single-item type, and the table URI reports
        // the directory type.
        assertEquals(RssFeed.CONTENT_ITEM_TYPE, resolver.getType(b));
        assertEquals(RssFeed.CONTENT_TYPE, resolver.getType(RssFeed.CONTENT_URI));

        // Only a and c have audio, since b is video only. c comes first because the provider sorts
        // the highest numeric argument first, and column 1 of ALL_COLUMNS holds the guid.
        Cursor audio = resolver.query(RssFeed.CONTENT_URI, RssFeed.ALL_COLUMNS, "audioUrl IS NOT NULL", null, null);
        assertEquals(2, audio.getCount());
        audio.moveToFirst();
        assertEquals("c", audio.getString(1));
        audio.close();

        ContentValues values = new ContentValues();
        values.put(RssFeed.COLUMN_NAME_READ_STATE, 2);
        // The update matches by guid and returns the number of rows changed, exactly 1.
        assertEquals(1, resolver.update(RssFeed.CONTENT_URI, values, "guid = ?", new String[] { "b" }));

        // Querying the item URI limits the result to b, even without a selection.
        Cursor row = resolver.query(b, new String[] { RssFeed.COLUMN_NAME_GUID, RssFeed.COLUMN_NAME_READ_STATE },
                null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("b", row.getString(0));
        assertEquals(2, row.getInt(1));
        row.close();

        // Deleting by item URI removes one row and leaves a and c; the null projection returns all
        // columns.
        assertEquals(1, resolver.delete(b, null, null));
        Cursor all = resolver.query(RssFeed.CONTENT_URI, null, null, null, null);
        assertEquals(2, all.getCount());
        all.close();
    }
}
