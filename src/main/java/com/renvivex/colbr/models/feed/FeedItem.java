/*
 * Holds one feed row's text, media URLs, durations and per-row state, and carries it between
 * components as a Parcelable. writeToParcel and CREATOR form a matched pair: they write and read
 * the fields in one fixed sequence, turning the date and the two flags into primitives along the
 * way. isAudioTrack and isDownloaded work out their answers from whether a URL field is set, not
 * from stored flags.
 */
package com.renvivex.colbr.models.feed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One row of the RSS feed as the lists and players use it. It travels in intents and fragment
 * arguments, so it is Parcelable.
 */
public class FeedItem implements Parcelable {

    /**
     * Plain mutable fields with no checks: each setter stores whatever it is given, null included,
     * and the Parcel code below moves each value as it is.
     */
    private String guid;
    private String title;
    private String summary;
    private Date pubDate;
    private String thumbnailUrl;
    private boolean downloadable;
    private boolean streamable;
    private String videoUrl;
    private int videoDuration;
    private String audioUrl;
    private int audioDuration;
    private String localUrl;
    /**
     * readState, viewProgress, downloadState and downloadProgress are raw ints; this class gives
     * them no range or meaning and only carries them.
     */
    private int readState;
    private int viewProgress;
    private int downloadState;
    private int downloadProgress;

    /**
     * CREATOR calls this empty constructor and then assigns every field directly, without going
     * through the setters.
     */
    public FeedItem() {
    }

    /**
     * An item with an audio URL is an audio track, as the provider's audio filter has it.
     */
    public boolean isAudioTrack() {
        // Only the audio URL decides this, so an item with both an audio and a video URL counts as
        // audio, and an empty string counts as set.
        return audioUrl != null;
    }

    /**
     * An item with a local copy is downloaded, as the provider's downloaded filter has it.
     */
    public boolean isDownloaded() {
        // The same rule holds for the local copy: any non-null localUrl, even an empty one,
        // reports the item as downloaded.
        return localUrl != null;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public void setStreamable(boolean streamable) {
        this.streamable = streamable;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setAudioDuration(int audioDuration) {
        this.audioDuration = audioDuration;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public void setViewProgress(int viewProgress) {
        this.viewProgress = viewProgress;
    }

    public void setDownloadState(int downloadState) {
        this.downloadState = downloadState;
    }

    public void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the CREATOR's read order.
        dest.writeString(guid);
        dest.writeString(title);
        dest.writeString(summary);
        // Parcel has no nullable long, so -1 marks a missing date, and CREATOR turns -1 back into
        // null.
        dest.writeLong(pubDate != null ? pubDate.getTime() : -1);
        dest.writeString(thumbnailUrl);
        // Booleans are written as 1 or 0, and CREATOR reads any non-zero int as true.
        dest.writeInt(downloadable ? 1 : 0);
        dest.writeInt(streamable ? 1 : 0);
        dest.writeString(videoUrl);
        dest.writeInt(videoDuration);
        dest.writeString(audioUrl);
        dest.writeInt(audioDuration);
        dest.writeString(localUrl);
        dest.writeInt(readState);
        dest.writeInt(viewProgress);
        dest.writeInt(downloadState);
        dest.writeInt(downloadProgress);
    }

    /**
     * Rebuilds an item by reading in exactly the sequence writeToParcel wrote. Adding, removing or
     * reordering a field on only one side shifts every later read onto the wrong value.
     */
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel in) {
            FeedItem item = new FeedItem();
            item.guid = in.readString();
            item.title = in.readString();
            item.summary = in.readString();
            long time = in.readLong();
            // Undoes the sentinel: a written 1400000000000 becomes that Date again, and a written
            // -1 becomes null.
            item.pubDate = time != -1 ? new Date(time) : null;
            item.thumbnailUrl = in.readString();
            item.downloadable = in.readInt() != 0;
            item.streamable = in.readInt() != 0;
            item.videoUrl = in.readString();
            item.videoDuration = in.readInt();
            item.audioUrl = in.readString();
            item.audioDuration = in.readInt();
            item.localUrl = in.readString();
            item.readState = in.readInt();
            item.viewProgress = in.readInt();
            item.downloadState = in.readInt();
            item.downloadProgress = in.readInt();
            return item;
        }

        // Lets Parcel build typed arrays of items; every slot starts as null.
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
