/*
 * Robolectric test of PodcastPlayerService driven through its static helpers. Each helper records
 * a start intent, and sendCommand hands the next recorded intent to the live service and then runs
 * the main looper. A local receiver keeps the latest track-info and state-info broadcasts, which
 * the assertions read after each command. The main test walks one episode through queueing, error
 * recovery, seek, pause, a headset button and its end, checking the provider's read state along
 * the way. Each helper call must be followed by sendCommand, or a later command would take the
 * wrong queued intent.
 */
package com.renvivex.colbr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.renvivex.colbr.TestRows;
import com.renvivex.colbr.TestWait;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract.RssFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerServiceTest {

    private static final String AUDIO = "http://localhost:18080/media/ep4.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private PodcastPlayerService service;
    private Intent lastTrack;
    private Intent lastState;

    @Before
    public void setUp() {
        // Registers the episode URL with Robolectric's media player as 60000 ms long with no
        // preparation delay, so prepare completes at once and the track length is known.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(60000, 0));
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Track-info broadcasts go to lastTrack; the only other action the filter admits,
                // state info, goes to lastState.
                if (BaseMusicPlayerService.ACTION_MUSIC_PLAYER_TRACK_INFO.equals(intent.getAction())) {
                    lastTrack = intent;
                } else {
                    lastState = intent;
                }
            }
        };
        IntentFilter filter = new IntentFilter(BaseMusicPlayerService.ACTION_MUSIC_PLAYER_TRACK_INFO);
        filter.addAction(BaseMusicPlayerService.ACTION_MUSIC_PLAYER_STATE_INFO);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created here, before any command, and the noisy-audio test relies on this
        // instance alone being alive.
        service = Robolectric.setupService(PodcastPlayerService.class);
    }

    private void sendCommand() {
        // Passes flags 0 and startId 1 on every call, with whichever start was recorded next.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aQueuedEpisodePlaysPausesSeeksAndEndsRead() throws Exception {
        // The provider row under the same guid is where the service records play progress.
        TestRows.insert(app, "ep-4-audio", 16, AUDIO, null);
        FeedItem item = new FeedItem();
        item.setGuid("ep-4-audio");
        item.setTitle("Episode 4: audio");
        item.setAudioUrl(AUDIO);

        PodcastPlayerService.queueItem(app, item, true);
        sendCommand();

        assertTrue(lastState.getBooleanExtra(PodcastPlayerService.EXTRA_IS_PLAYING, false));
        assertEquals(PodcastPlayerService.PLAYER_STATE_PLAYING, lastState.getIntExtra(PodcastPlayerService.EXTRA_PLAYER_STATE, -1));
        assertEquals(60000, lastTrack.getIntExtra(PodcastPlayerService.EXTRA_TRACK_LENGTH, 0));
        assertEquals(AUDIO, lastTrack.getStringExtra(PodcastPlayerService.EXTRA_PLAYING_URI));
        // Starting playback moves the row's read state to 2, possibly through background work,
        // hence the wait.
        TestWait.until(() -> TestRows.readState(app, "ep-4-audio") == 2);

        // After a playback error, play prepares the episode again (a player in error cannot start).
        MediaPlayer player = ReflectionHelpers.getField(service, "mPlayer");
        // ASSERT makes any call the real player would reject in its current state fail the test,
        // so a start on the errored player would be caught.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // Puts the player into its error state, as a died media server would.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        PodcastPlayerService.play(app);
        sendCommand();
        assertTrue(lastState.getBooleanExtra(PodcastPlayerService.EXTRA_IS_PLAYING, false));

        PodcastPlayerService.seekTo(app, 30000);
        sendCommand();
        PodcastPlayerService.requestTrackInfo(app);
        sendCommand();
        // The seek position is read from a fresh track-info broadcast, requested after the seek.
        assertEquals(30000, lastTrack.getIntExtra(PodcastPlayerService.EXTRA_SEEK_POSITION, 0));

        PodcastPlayerService.pause(app);
        sendCommand();
        assertFalse(lastState.getBooleanExtra(PodcastPlayerService.EXTRA_IS_PLAYING, true));
        // Pausing reports both not playing and the idle player state.
        assertEquals(PodcastPlayerService.PLAYER_STATE_IDLE, lastState.getIntExtra(PodcastPlayerService.EXTRA_PLAYER_STATE, -1));

        // The headset's play/pause button resumes it.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // The global broadcast reaches the service's media-button handling; state info is then
        // requested to read the result.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPlayerService.requestStateInfo(app);
        sendCommand();
        assertTrue(lastState.getBooleanExtra(PodcastPlayerService.EXTRA_IS_PLAYING, false));

        // After the 30000 ms seek, 30 s of the 60000 ms track remain, so 31 s on the clock passes
        // its end and completion sets read state 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestWait.until(() -> TestRows.readState(app, "ep-4-audio") == 3);
    }

    @Test
    public void unpluggingTheHeadsetIsHeardWhileTheServiceLives() {
        // Sent while the service created in setUp is alive; the toast shows the service hears this
        // broadcast.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Headphones disconnected.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
