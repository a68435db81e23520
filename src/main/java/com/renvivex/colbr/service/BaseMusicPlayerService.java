package com.renvivex.colbr.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.renvivex.colbr.core.App;

/**
 * This class extends a basic media player.
 * It covers the following:
 *  - Controlling WifiLocks and WakeLocks.
 *  - Show a persistent notification and become a foreground service.
 *  - Receive headset events.
 *  - Play, pause, previous and next actions.
 *
 *  A child class can only implement the Actions that this class currently expose and implement
 *  the #handleAction method.
 *
 *  When extending, the child class should implement the required abstract methods to provide songs that
 *  can be played.
 *
 *  #getSongUri is responsible to provide a Uri based on a provided song index.
 *  #getSongCount is responsible for providing the amount of songs that are available. (Or were queued up to play)
 *
 *  Broadcasts can be sent by this class by using #broadcastTrackInfo or #broadcastStateInfo.
 *  By providing an onBroadcast method a child class can provide custom key-values in the sent broadcast.
 *
 *  A child class provides the notification by implementing the #createNotifBuilder
 *  method.
 *
 *  A child can also implement the handleShuffleAction to support shuffling of songs.
 *
 */
@SuppressWarnings("unused")
public abstract class BaseMusicPlayerService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = BaseMusicPlayerService.class.getSimpleName();
    private static final int NOTIF_ID = 1001;
    /**
     * Five minutes in milliseconds (1000 * 60 * 5 = 300000) of idle time before the service stops
     * itself.
     */
    private static final int SELF_STOP_DELAY = 1000 * 60 * 5;
    /**
     * The repeating track broadcast fires every 500 ms, so about twice a second while it runs.
     */
    private static final int BROADCAST_TRACK_INTERVAL = 500;

    public static final String ACTION_MUSIC_PLAYER_TRACK_INFO = "com.base.musicplayer.broadcast.TRACK";
    public static final String ACTION_MUSIC_PLAYER_STATE_INFO = "com.base.musicplayer.broadcast.STATE";
    public static final String EXTRA_ACTION = "com.base.musicplayer.ACTION";
    public static final String EXTRA_CURRENT_SEEK_POSITION = "seekPosition";
    public static final String EXTRA_IS_SHUFFLED = "isShuffled";
    public static final String EXTRA_SEEK_OFFSET = "seekOffset";
    public static final String EXTRA_SONG_URI = "songUri";
    public static final String EXTRA_SONG_TITLE = "songTitle";
    public static final String EXTRA_PLAY_IMMEDIATELY = "playImmediately";

    private AudioManager audioManager;

    private MediaPlayer mPlayer;
    private boolean mIsPrepared;
    protected boolean mIsLoading;

    private WifiManager.WifiLock wifiLock;

    private Handler mHandler;

    private MediaControlReceiver mMediaControlReceiver = new MediaControlReceiver();

    private boolean mPlayAfterPrepare;
    private int mCurrentlyPlayingSongIndex;
    private boolean mPausedExternally;

    private PlayMode mPlayMode = PlayMode.NORMAL;

    /**
     * Posted by startIdleTimer. Play, prepareSong and a prepare that starts playback remove it, so
     * the service only stops after a full idle period with no playback.
     */
    private Runnable mTurnOffAfterIdleTime = new Runnable() {
        @Override public void run() {
            BaseMusicPlayerService.this.stopSelf();
        }
    };
    /**
     * broadcastTrackInfo(true) posts this runnable again before it sends, so once started it
     * repeats until removeCallbacks in onPrepared or onDestroy.
     */
    private Runnable mTrackInfoBroadcaster = new Runnable() {
        @Override public void run() {
            broadcastTrackInfo(true);
        }
    };

    @Override
    public void onCreate() {

        // Get Handler
        mHandler = new Handler();

        // Create Mediaplayer
        mPlayer = new MediaPlayer();

        // Set initial notification
        showNotif();

        // Setup listeners
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnErrorListener(this);

        // Player settings
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // MediaPlayer holds this partial wake lock while it is playing, so the CPU stays awake for
        // playback with the screen off.
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Enable wifi lock
        this.wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
        // The Wi-Fi lock is held for the whole life of the service and is released only in
        // onDestroy.
        this.wifiLock.acquire();

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Headset controls reach the player while the service lives.
        IntentFilter mediaControlFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        mediaControlFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        registerReceiver(mMediaControlReceiver, mediaControlFilter);
    }


    /**
     * Determine what is being asked and act accordingly
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and no state broadcast is sent.
        if(intent != null) {
            // A missing extra yields null, which handleAction ignores, but the state broadcast
            // below is still sent.
            final Actions action = (Actions) intent.getSerializableExtra(EXTRA_ACTION);

            // Handle action
            handleAction(action, intent);

            if (ACTION_MUSIC_PLAYER_TRACK_INFO.equalsIgnoreCase(intent.getAction())) {
                // singleFire sends one track broadcast without starting the repeating broadcaster.
                broadcastTrackInfo(false, true); // Handle broadcast request
            }

            // send broadcast
            broadcastStateInfo();
        }

        // The service is not restarted after the system kills it.
        return Service.START_NOT_STICKY;
    }

    /**
     * A child class should implement this if it supports anymore than the predefined actions.
     * A child should always call the super implementation to ensure basic control of the media player.
     *
     * @param action the requested action
     * @param intent the intent that carried the action
     * @return true if the action was handled
     */
    protected boolean handleAction(final Actions action, final Intent intent) {
        // Returns false for a null or unlisted action, so an overriding child can tell which
        // actions are still its own to handle.
        boolean handled = false;
        if(action != null) {
            Log.v(TAG, "Action: " + action);
            switch (action) {
                case PLAY_OR_PAUSE:
                    handlePlayOrPauseAction(); handled = true; break;
                case PAUSE:
                    handlePauseAction(); handled = true; break;
                case PLAY:
                    handlePlayAction(); handled = true; break;
                case NEXT:
                    handleNextAction(); handled = true; break;
                case BACK:
                    handleBackAction(); handled = true; break;
                case STOP:
                    handleStopAction(); handled = true; break;
                case SEEK:
                    handleSeekAction(intent); handled = true; break;
                case SEEK_OFFSET:
                    handleSeekOffsetAction(intent); handled = true; break;
                case QUEUE:
                    handleQueueAction(intent); handled = true; break;
                case SHUFFLE:
                    handleShuffleAction(intent.getBooleanExtra(EXTRA_IS_SHUFFLED, false)); handled = true; break;
                case PLAY_MODE:
                    handlePlayModeAction(); handled = true; break;
            }
        }
        return handled;
    }
    protected void handleNextAction() {
        Log.v(TAG, "Handle next");
        int index = skipToNextTrack();
        prepareSong(index);
    }
    protected void handleBackAction() {
        Log.v(TAG, "Handle back");
        int index = skipToPreviousTrack();
        prepareSong(index);
    }
    protected void handlePlayOrPauseAction() {
        Log.v(TAG, "Handle Play or pause");
        if (isPlaying())
            handlePauseAction();
        else
            handlePlayAction();
    }
    protected void handlePauseAction() {
        Log.v(TAG, "Handle pause");

        // The idle timer starts even when nothing is prepared. A paused service stops after
        // SELF_STOP_DELAY unless playback resumes.
        startIdleTimer();

        if (mIsPrepared) {
            mPlayer.pause();
            showNotif();
        }
        // Clearing this means a pause during loading stops onPrepared from starting playback.
        mPlayAfterPrepare = false;
    }
    protected void handlePlayAction() {
        Log.v(TAG, "Handle play");
        // Play requests are ignored while a song loads. Whether playback starts then depends on
        // mPlayAfterPrepare as it was set earlier.
        if (!isLoading()) {

            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // The focus result is only logged. Playback goes ahead even when focus is denied.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.v(TAG, "Audiofocus request granted");
            } else {
                Log.v(TAG, "Audiofocus request failed");
            }

            // Remove the auto turning off destroy
            mHandler.removeCallbacks(mTurnOffAfterIdleTime);

            // This must be set before prepareSong so that onPrepared starts playback.
            mPlayAfterPrepare = true;
            if (mIsPrepared) {
                mPlayer.start();
                showNotif();

            } else {
                prepareSong(mCurrentlyPlayingSongIndex); // Load current song in queue
            }
        }
    }
    protected void handleStopAction() {
        // stop() is called only on a prepared player, but the service stops itself either way.
        if (mIsPrepared) {
            mPlayer.stop();
            mIsPrepared = false;
            broadcastTrackInfo(false);
            broadcastStateInfo();
        }
        this.stopSelf();
    }
    protected void handleSeekAction(Intent intent) {
        // A missing position defaults to the current position, which makes this a seek to the same
        // place.
        int progressInMillis = intent.getIntExtra(EXTRA_CURRENT_SEEK_POSITION, mPlayer.getCurrentPosition());
        mPlayer.seekTo(progressInMillis);
    }
    protected void handleSeekOffsetAction(Intent intent) {
        int seekOffset = intent.getIntExtra(EXTRA_SEEK_OFFSET, 0);
        // The offset may be negative, and the sum is passed to seekTo unclamped.
        mPlayer.seekTo(mPlayer.getCurrentPosition() + seekOffset);
    }
    protected void handleQueueAction(Intent intent) {
        String songUri = intent.getStringExtra(EXTRA_SONG_URI);
        String title = intent.getStringExtra(EXTRA_SONG_TITLE);
        boolean playImmediately = intent.getBooleanExtra(EXTRA_PLAY_IMMEDIATELY, false);
        // The returned int is not used here. mCurrentlyPlayingSongIndex is not moved, so
        // playImmediately reloads the song at the current index.
        onHandleQueueAction(intent, title, songUri);

        if (playImmediately) {
            mPlayAfterPrepare = true;
            prepareSong(mCurrentlyPlayingSongIndex);
        }
    }
    private void handlePlayModeAction() {
        // Cycles NORMAL -> REPEAT_ALL -> REPEAT_SONG -> NORMAL.
        switch (mPlayMode) {
            case NORMAL:    mPlayMode = PlayMode.REPEAT_ALL; break;
            case REPEAT_ALL:
                mPlayMode = PlayMode.REPEAT_SONG;
                break;
            case REPEAT_SONG:
                mPlayMode = PlayMode.NORMAL;
        }
        Log.v("MusicPlayerService", "Changed play mode to: " + mPlayMode.name());
    }
    protected abstract void handleShuffleAction(boolean isShuffled);

    @Override
    @SuppressWarnings("deprecation")
    public void onDestroy() {
        super.onDestroy();
        // After release the player must not be used. The runnables that touch it are removed next,
        // on the same thread, before either can run.
        mPlayer.release();
        mHandler.removeCallbacks(mTrackInfoBroadcaster);
        mHandler.removeCallbacks(mTurnOffAfterIdleTime);
        this.audioManager.abandonAudioFocus(this);
        mIsPrepared = false;
        this.wifiLock.release();
        unregisterReceiver(mMediaControlReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Prepare the song at the given index
     *
     * @param index The key that maps to the song
     */
    @SuppressWarnings("deprecation")
    private void prepareSong(final int index) {
        Log.v(TAG, "Preparing song # " + index);

        try {
            // Stops the auto-stop from firing while a song is loading.
            mHandler.removeCallbacks(mTurnOffAfterIdleTime);
            String uri = getSongUri(index);
            Log.v(TAG, "Uri: " + uri);
            // reset() puts the player back in its idle state, which setDataSource requires
            // whatever state the player was in, so it is no longer prepared from here on.
            mPlayer.reset();
            mIsPrepared = false;
            mPlayer.setDataSource(uri);
            // prepareAsync returns at once. onPrepared or onError reports the outcome later.
            mPlayer.prepareAsync();
            // If setDataSource or prepareAsync throws, the exception is only printed and the
            // loading flag keeps its previous value.
            mIsLoading = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    protected abstract String getSongUri(int songIndex);

    /**
     * Skip to the next available track in the queue or to the first available track
     * if on the end of the queue
     *
     * @return the next/first track index.
     */
    private int skipToNextTrack() {
        // Wraps to the start, e.g. with 5 songs an index of 4 becomes 0. This assumes the index is
        // below getSongCount().
        if (mCurrentlyPlayingSongIndex + 1 == getSongCount()) {
            // Last track in queue, rewind to first track of queue
            mCurrentlyPlayingSongIndex = 0;
        } else {
            mCurrentlyPlayingSongIndex++;
        }
        return mCurrentlyPlayingSongIndex;
    }

    /**
     * Skip to previous available track in queue or the last available track
     * if on the start of the queue
     *
     * @return the current track index
     */
    private int skipToPreviousTrack() {
        // Wraps to the end, e.g. with 5 songs an index of 0 becomes 4. With an empty queue it
        // becomes -1.
        if (mCurrentlyPlayingSongIndex == 0) {
            // First track in queue, rewind to last track of queue
            mCurrentlyPlayingSongIndex = getSongCount() - 1;
        } else {
            mCurrentlyPlayingSongIndex--;
        }
        return mCurrentlyPlayingSongIndex;
    }
    protected abstract int getSongCount();

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.v(TAG, "On Completion");

        // NORMAL ends after the last track, REPEAT_ALL wraps to the first, and REPEAT_SONG reloads
        // the same index through a fresh prepare.
        if (mPlayMode == PlayMode.NORMAL) {
            if (mCurrentlyPlayingSongIndex + 1 == getSongCount()) {
                // A stopped player must be prepared again, so mIsPrepared is cleared and the next
                // play re-prepares the current (last) index.
                mPlayer.stop();
                broadcastTrackInfo(false);

                mIsLoading = false;
                mIsPrepared = false;
                mPlayAfterPrepare = false;
                broadcastStateInfo();
                startIdleTimer();
            } else {
                int index = skipToNextTrack();
                prepareSong(index);
            }
        } else if (mPlayMode == PlayMode.REPEAT_SONG) {
            prepareSong(mCurrentlyPlayingSongIndex);
        } else if (mPlayMode == PlayMode.REPEAT_ALL) {
            int index = skipToNextTrack();
            prepareSong(index);
        }

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.e(TAG, "Buffering Update: " + percent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("MusicPlayerService", "OnPrepared: " + System.currentTimeMillis());

        mIsLoading = false;
        mIsPrepared = true;
        showNotif();
        if(mPlayAfterPrepare) {
            mHandler.removeCallbacks(mTurnOffAfterIdleTime);
            // Focus is requested again because playback may start from a queue or completion path
            // that never asked for it.
            this.audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            mp.start();
        } else {
            startIdleTimer();
        }

        // The notification is rebuilt again after start() so it can reflect the playing state.
        showNotif();

        // Scheduler a Timer to broadcast the current track info
        mHandler.removeCallbacks(mTrackInfoBroadcaster);
        broadcastTrackInfo(true);
        broadcastStateInfo();
    }

    private boolean checkIfWeCanStream() {
        App colbrApp = (App) getApplication();
        if (colbrApp.isOffline()) {
            handleNoInternet();
            return false;
        }
        else {
            return true;
        }
    }

    protected void handleNoInternet() {
        Toast.makeText(this, "No internet connection", Toast.LENGTH_LONG).show();
    }

    /**
     * Broadcast Information about the current track
     */
    private void broadcastTrackInfo(boolean deamonEnabled) {
        broadcastTrackInfo(deamonEnabled, false);
    }
    private void broadcastTrackInfo(boolean deamonEnabled, boolean singleFire) {
        // Caster deamon set ?
        if (!singleFire && deamonEnabled) {
            mHandler.postDelayed(mTrackInfoBroadcaster, BROADCAST_TRACK_INTERVAL);
        }

        // Make intent and collect track data
        Intent trackInfoIntent = new Intent(ACTION_MUSIC_PLAYER_TRACK_INFO);
        int currentPosition = 0;
        int duration = 0;
        // An unprepared player reports 0 for both values, and its position and duration getters
        // are not called.
        if (mIsPrepared) {
            currentPosition = mPlayer.getCurrentPosition();
            duration = mPlayer.getDuration();
        }

        onBroadcastTrackInfo(trackInfoIntent, mCurrentlyPlayingSongIndex, currentPosition, duration);

        // Send broadcast
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(trackInfoIntent);
    }
    protected abstract void onBroadcastTrackInfo(Intent intent, int currentSongIndex, int seekPosition, int duration);

    /**
     * Broadcasts the current state
     */
    protected void broadcastStateInfo() {
        Intent stateInfoIntent = new Intent(ACTION_MUSIC_PLAYER_STATE_INFO);
        onBroadcastStateInfo(stateInfoIntent);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(stateInfoIntent);
    }
    protected abstract void onBroadcastStateInfo(Intent broadcastIntent);

    /**
     * Create the notification builder for this service.
     * If no notification builder is returned (null) then no startForeground will take place.
     *
     * @param player the mediaplayer
     * @return a notification builder
     */
    protected abstract NotificationCompat.Builder createNotifBuilder(MediaPlayer player);

    /**
     * Create a notification in the status bar to indicate
     * that the application is running
     */
    private void showNotif() {
        NotificationCompat.Builder builder = createNotifBuilder(this.mPlayer);
        // A null builder skips startForeground, so the service is not made a foreground service.
        if(builder != null)
            startForeground(NOTIF_ID, builder.build());
    }

    protected boolean isPlaying() {
        // The player is only queried once it is prepared.
        return mIsPrepared && mPlayer.isPlaying();
    }

    protected boolean isLoading() {
        return mIsLoading;
    }

    private void startIdleTimer() {
        showNotif();

        // Start timer that turns off this service
        mHandler.removeCallbacks(mTurnOffAfterIdleTime);
        mHandler.postDelayed(mTurnOffAfterIdleTime, SELF_STOP_DELAY)  ;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mIsLoading = false;
        mIsPrepared = false;
        broadcastStateInfo();
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion. The
        // player is no longer prepared, so the next play prepares the song again.
        return true;
    }

    public class MediaControlReceiver extends BroadcastReceiver {
        public MediaControlReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Becoming noisy only shows a toast here. Playback is not paused.
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Toast.makeText(context, "Headphones disconnected.", Toast.LENGTH_SHORT).show();

            } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Only key-down events act, so one button press triggers one action.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            handlePlayOrPauseAction();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            handleNextAction();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            handleBackAction();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            handlePlayAction();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            handlePauseAction();
                            break;
                    }
                }
            }
        }
    }

    protected enum Actions {
        PLAY,
        PAUSE,
        PLAY_OR_PAUSE,
        SEEK,
        SEEK_OFFSET,
        STOP,
        NEXT,
        BACK,
        QUEUE,
        PLAY_MODE,
        SHUFFLE
    }

    public enum PlayMode {
        NORMAL,
        REPEAT_ALL,
        REPEAT_SONG;
    }

    /**
     * Called before any playImmediately handling, with the title and URI taken from the queue
     * intent extras.
     */
    protected abstract int onHandleQueueAction(Intent queueIntent, String songTitle, String songUri);

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored while no song is prepared.
        if (mIsPrepared) {
            switch (focusChange) {
                // A duckable loss is treated like a transient loss and pauses playback.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Remembers whether music was playing, so a later focus gain resumes only in
                    // that case.
                    mPausedExternally = isPlaying();
                    handlePauseAction();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // A permanent loss never resumes automatically.
                    mPausedExternally = false;
                    handlePauseAction();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.e("MusicPlayerService", "Focus: gain");
                    if (mPausedExternally) {
                        handlePlayAction();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
