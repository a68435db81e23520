/*
 * Robolectric tests of two helpers. ShareUtil.getShareIntent must build a plain-text share intent
 * whose subject and text come from the video string resources, with the item's link appended after
 * a space. TimeFormatUtil.toHMS must turn milliseconds into a clock string.
 */
package com.renvivex.colbr.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void shareIntentCarriesTheLinkOfTheItemsType() {
        Application app = RuntimeEnvironment.getApplication();
        FeedItem item = new FeedItem();
        item.setVideoUrl("http://localhost:18080/v.mp4");

        Intent video = ShareUtil.getShareIntent(app, item);
        assertEquals(app.getString(R.string.share_video_subject), video.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.share_video_text) + " http://localhost:18080/v.mp4",
                video.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", video.getType());
    }

    @Test
    public void timesFormatAsMinutesOrHours() {
        // 3,725,000 ms is 3,725 s, which is 1 h 2 min 5 s; an hour or more gets an hour field.
        assertEquals("01:02:05", TimeFormatUtil.toHMS(3725000));
        // Under an hour only minutes and seconds appear: 59,000 ms is 59 s.
        assertEquals("00:59", TimeFormatUtil.toHMS(59000));
        assertEquals("10:00", TimeFormatUtil.toHMS(600000));
        // A negative time is expected to format as zero.
        assertEquals("00:00", TimeFormatUtil.toHMS(-5));
    }
}
