package com.renvivex.colbr.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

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

        item.setAudioUrl("http://localhost:18080/a.mp3");
        Intent audio = ShareUtil.getShareIntent(app, item);
        assertEquals(app.getString(R.string.share_podcast_subject), audio.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(audio.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://localhost:18080/a.mp3"));
        assertEquals("text/plain", audio.getType());
    }

    @Test
    public void timesFormatAsMinutesOrHours() {
        assertEquals("01:02:05", TimeFormatUtil.toHMS(3725000));
        assertEquals("00:59", TimeFormatUtil.toHMS(59000));
        assertEquals("10:00", TimeFormatUtil.toHMS(600000));
        assertEquals("00:00", TimeFormatUtil.toHMS(-5));
    }

    @Test
    public void adUnitsAndIntervalsFollowTheSection() {
        assertEquals("/8264/appaw-colbert/feed", AdUtil.getAdUnit(AdUtil.Sections.HOME));
        assertEquals("/8264/appaw-colbert/videos", AdUtil.getAdUnit(AdUtil.Sections.VIDEOS));
        assertArrayEquals(new int[] { 5, 10 }, AdUtil.getAdInterval(AdUtil.Sections.PODCASTS));
        assertArrayEquals(new int[] { 3, 5 }, AdUtil.getAdInterval(AdUtil.Sections.VIDEOS));
        AdUtil.randomizeSession();
        assertTrue(Arrays.asList("a", "b", "c", "d").contains(AdUtil.getSession()));
    }
}
