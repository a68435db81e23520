/*
 * Runs podcast playback as an Android service built on BaseMusicPlayerService, holding at most one
 * episode at a time. The static helpers build intents that carry an Actions value under
 * "com.base.musicplayer.ACTION", and the base class turns those into calls to the overrides here.
 * Static fields hold the current episode's URI, title and FeedItem, so getSongCount and getSongUri
 * describe a one-slot queue. Queueing an episode and finishing it both write a readState to the
 * RSS feed provider through the AsyncQueryHandler made in onCreate. updateReadState reads
 * currentItem, so it only works after an episode has been queued.
 */
package com.renvivex.colbr.service;

import android.app.PendingIntent;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract;

public class PodcastPlayerService extends BaseMusicPlayerService {

    public static final String EXTRA_MEDIA_ITEM = "mediaItem";
    public static final String EXTRA_TRACK_LENGTH = "length";
    public static final String EXTRA_IS_PLAYING = "isPlaying";
    public static final String EXTRA_PLAYING_URI = "currentUri";
    public static final String EXTRA_SEEK_POSITION = "position";
    public static final String EXTRA_PLAYER_STATE = "state";

    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_LOADING = 1;
    public static final int PLAYER_STATE_PLAYING = 2;

    /**
     * Static, so these stay set for the life of the process, even if the service is destroyed and
     * created again.
     */
    private static String currentlyPlayingPodcast;
    private static String currentlyPlayingPodcastTitle;
    private static FeedItem currentItem;
    /**
     * Set in onCreate, and updateReadState needs it for every provider write.
     */
    private AsyncQueryHandler mQueryHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // onUpdateComplete only calls super, so the row count of each readState update is not
        // used.
        mQueryHandler = new AsyncQueryHandler(getContentResolver()) {

            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);

            }
        };
    }

    public static void skipToNextTrack(Context context){
        context.startService(createActionIntent(context, Actions.NEXT));
    }

    public static void skipToPreviousTrack(Context context){
        context.startService(createActionIntent(context, Actions.BACK));
    }

    public static void pause(Context context){
        context.startService(createActionIntent(context, Actions.PAUSE));
    }

    public static void play(Context context){
        context.startService(createActionIntent(context, Actions.PLAY));
    }

    public static void playOrPause(Context context){
        context.startService(createActionIntent(context, Actions.PLAY_OR_PAUSE));
    }

    public static void stop(Context context){
        context.startService(createActionIntent(context, Actions.STOP));
    }

    public static void shuffle(Context context){
        Intent intent = createActionIntent(context, Actions.SHUFFLE);
        context.startService(intent);
    }

    public static void shuffle(Context context, boolean shouldShuffle){
        Intent intent = createActionIntent(context, Actions.SHUFFLE);
        intent.putExtra("isShuffled", shouldShuffle);
        context.startService(intent);
    }

    public static void togglePlayMode(Context context){
        Intent intent = createActionIntent(context, Actions.PLAY_MODE);
        context.startService(intent);
    }

    public static void seekTo(Context context, int seekPositionInMillis){
        Intent intent = createActionIntent(context, Actions.SEEK);
        intent.putExtra("seekPosition", seekPositionInMillis);
        context.startService(intent);
    }

    /**
     * Builds the same intent as createActionIntent and adds the offset as "seekOffset"; the
     * notification's seek buttons build the same intent.
     */
    public static void seekOffset(Context context, int seekOffset){
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.putExtra("com.base.musicplayer.ACTION", Actions.SEEK_OFFSET);
        intent.putExtra("seekOffset", seekOffset);
        context.startService(intent);
    }

    /**
     * Goes out as an intent action string rather than as an Actions extra, as requestStateInfo
     * does too.
     */
    public static void requestTrackInfo(Context context){
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction("com.base.musicplayer.broadcast.TRACK");
        context.startService(intent);
    }

    public static void requestStateInfo(Context context){
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.setAction("com.base.musicplayer.broadcast.STATE");
        context.startService(intent);
    }

    /**
     * The whole FeedItem is sent as a Parcelable so handleQueueAction can compare guids. The
     * episode plays from the local file if it is downloaded, and from the remote audio URL if not.
     */
    public static void queueItem(Context context, FeedItem item, boolean playImmediately){
        Intent intent = createActionIntent(context, Actions.QUEUE);
        intent.putExtra(EXTRA_MEDIA_ITEM, item);
        intent.putExtra("songTitle", item.getTitle());
        if(item.isDownloaded()){
            intent.putExtra("songUri", item.getLocalUrl());
        }else{
            intent.putExtra("songUri", item.getAudioUrl());
        }
        intent.putExtra("playImmediately", playImmediately);
        context.startService(intent);
    }

    /**
     * Every control method and notification button uses this extra key to name the Actions value.
     */
    public static Intent createActionIntent(Context context, Actions action){
        Intent intent = new Intent(context, PodcastPlayerService.class);
        intent.putExtra("com.base.musicplayer.ACTION", action);
        return intent;
    }

    @Override
    protected void handleQueueAction(Intent intent) {
        FeedItem item = intent.getParcelableExtra(EXTRA_MEDIA_ITEM);
        // A queue request for the episode already playing is dropped, and guids are compared
        // without regard to case. For example, if "abc" is playing, queueing "ABC" does nothing;
        // if "abc" is paused or nothing is loaded, the request goes on to the base class.
        if(!isPlaying() || currentItem == null || !item.getGuid().equalsIgnoreCase(currentItem.getGuid()))
        super.handleQueueAction(intent);

    }

    @Override
    protected int onHandleQueueAction(Intent intent, String songTitle, String songUri) {
        // A new episode replaces the one slot, and the old URI, title and item are lost. The 0
        // returned matches the only slot that getSongUri serves.
        currentlyPlayingPodcast = songUri;
        currentlyPlayingPodcastTitle = songTitle;
        currentItem = intent.getParcelableExtra(EXTRA_MEDIA_ITEM);
        // Items in read state 0 or 1 move to read state 2 once queued
        if(currentItem.getReadState() == 1 || currentItem.getReadState() == 0)
            updateReadState(2);
        return 0;
    }

    /**
     * Shuffle requests do nothing in this service.
     */
    @Override
    protected void handleShuffleAction(boolean shouldShuffle) {

    }

    @Override
    protected String getSongUri(int index) {
        // Ignores the index and returns the current episode's URI, which is null until something
        // is queued.
        return currentlyPlayingPodcast;
    }

    @Override
    protected int getSongCount() {
        // Returns 0 before the first queue and 1 after it.
        return currentlyPlayingPodcast == null ? 0 : 1;
    }

    @Override
    protected void onBroadcastTrackInfo(Intent intent, int songIndex, int seekPosition, int seekMax) {
        intent.putExtra(EXTRA_TRACK_LENGTH, seekMax);
        intent.putExtra(EXTRA_SEEK_POSITION, seekPosition);
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying());
        intent.putExtra(EXTRA_PLAYING_URI, getSongUri(songIndex));
    }

    @Override
    protected void onBroadcastStateInfo(Intent intent) {
        // Playing takes precedence over loading, so a player that reports both is broadcast as
        // PLAYER_STATE_PLAYING. A player that reports neither is PLAYER_STATE_IDLE.
        int state = PLAYER_STATE_IDLE;
        if(isPlaying()){
            state = PLAYER_STATE_PLAYING;
        }else if(isLoading()){
            state = PLAYER_STATE_LOADING;
        }
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying());
        intent.putExtra(EXTRA_PLAYER_STATE, state);
    }

    @Override
    protected NotificationCompat.Builder createNotifBuilder(MediaPlayer mediaPlayer) {
        RemoteViews view = new RemoteViews(getPackageName(), R.layout.media_notif_small);

        // Android's PendingIntent matching ignores extras, so each button needs its own request
        // code. Otherwise FLAG_UPDATE_CURRENT would make buttons share one intent. The play/pause
        // and stop buttons use their enum ordinals as codes.
        addActionPendingIntentToRemoteView(view, Actions.PLAY_OR_PAUSE.ordinal(), R.id.notif_play_pause, Actions.PLAY_OR_PAUSE);
        addActionPendingIntentToRemoteView(view, Actions.STOP.ordinal(), R.id.notif_close, Actions.STOP);
        // The codes length+1 and length+2 are higher than any ordinal, which runs from 0 to
        // length-1, so they cannot clash with the action buttons. For example, with 12 Actions
        // values the codes are 13 and 14. The offsets are +10000 to go forward and -10000 to
        // rewind.
        addSeekActionPendingIntentToRemoteView(view, Actions.values().length + 1, R.id.notif_fast_forward, 10000);
        addSeekActionPendingIntentToRemoteView(view, Actions.values().length + 2, R.id.notif_fast_rewind, -10000);

        view.setTextViewText(R.id.notif_text_1, getString(R.string.app_name));
        // This title is null if nothing has been queued yet.
        view.setTextViewText(R.id.notif_text_2, currentlyPlayingPodcastTitle);
        // The icon is chosen when the builder is made, so it shows the play state at that moment
        // and changes only when a new notification is built.
        view.setImageViewResource(R.id.notif_play_pause, isPlaying() ? R.drawable.ic_pause_grey600_36dp : R.drawable.ic_play_arrow_grey600_36dp);
        // The notification is ongoing, so the user cannot swipe it away, and setOnlyAlertOnce
        // stops later updates from alerting again.
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification_24)
                .setContent(view)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);
    }

    private void addActionPendingIntentToRemoteView(RemoteViews view, int requestId, int viewId, Actions action){
        view.setOnClickPendingIntent(viewId, PendingIntent.getService(this, requestId, createActionIntent(this, action), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void addSeekActionPendingIntentToRemoteView(RemoteViews view, int requestId, int viewId, int offset){
        Intent intent = new Intent(this, PodcastPlayerService.class);
        intent.putExtra("com.base.musicplayer.ACTION", Actions.SEEK_OFFSET);
        intent.putExtra("seekOffset", offset);
        view.setOnClickPendingIntent(viewId, PendingIntent.getService(this, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        super.onBufferingUpdate(mediaPlayer, percent);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The base class's result is returned unchanged; the log line and toast are only added on
        // top of it.
        boolean result = super.onError(mediaPlayer, what, extra);
        Log.d("MediaPlayerError", "what: " + what + " extra: " + extra);
        Toast.makeText(getApplicationContext(), "Playback error occurred", Toast.LENGTH_SHORT).show();
        return result;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        // Runs after the base completion handling and sets read state 3 on the episode in
        // currentItem.
        updateReadState(3);
    }

    private void updateReadState(int readState){
        ContentValues cv = new ContentValues();
        cv.put("readState", readState);
        // The update matches rows by the current item's guid through the bound "guid = ?"
        // selection. It uses token 0 and a null cookie.
        String[] params = {currentItem.getGuid()};
        mQueryHandler.startUpdate(0, null, RssFeedProviderContract.RssFeed.CONTENT_URI, cv, String.format("%s = ?", "guid"), params);
    }
}
