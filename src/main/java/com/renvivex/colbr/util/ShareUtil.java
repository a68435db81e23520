/*
 * Builds a plain-text ACTION_SEND intent for a feed item: audio tracks get the podcast subject and
 * text with the audio URL, and other items get the video ones with the video URL.
 */
package com.renvivex.colbr.util;

import android.content.Context;
import android.content.Intent;

import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;

public class ShareUtil {

    public static Intent getShareIntent(Context context, FeedItem feedItem) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        String subject, text, link;
        if (feedItem.isAudioTrack()) {
            subject = context.getString(R.string.share_podcast_subject);
            text = context.getString(R.string.share_podcast_text);
            link = feedItem.getAudioUrl();
        } else {
            subject = context.getString(R.string.share_video_subject);
            text = context.getString(R.string.share_video_text);
            link = feedItem.getVideoUrl();
        }
        // The body is the localized text, one space, then the link; a null link makes
        // String.concat throw NullPointerException.
        text = text.concat(" ").concat(link);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

}
