/*
 * Plays one feed item's video in a VideoView under an overlay of play/pause button, scrubber, time
 * labels and loading spinner. A single Handler runs two Runnables: a tracking tick every 500 ms
 * that moves the scrubber, updates the labels and marks the item read near the end, and a hide
 * step that removes the overlay and system bars 5 seconds after they were last shown. The playback
 * position is saved to SharedPreferences under the item's guid in onPause and read back in
 * onResume. The overlay's state goes into the instance-state Bundle, and read-state changes are
 * written to the feed content provider in the background.
 */
package com.renvivex.colbr.fragment;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.provider.RssFeedProviderContract;
import com.renvivex.colbr.service.PodcastPlayerService;
import com.renvivex.colbr.util.TimeFormatUtil;
import com.renvivex.colbr.view.AspectRatioVideoView;
import com.renvivex.colbr.view.TrackableShareActionProvider;

public class VideoPlayerFragment extends FeedItemFragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener, MediaPlayer.OnBufferingUpdateListener, android.view.View.OnTouchListener {

	private static final String STATE_SPINNER_VISIBILITY = "state.spinner.visibility";
	private static final String STATE_SEEKBAR_MAX        = "state.seekbar.max";
	private static final String STATE_SEEKBAR_VALUE      = "state.seekbar.value";
    private static final String STATE_PLAY_ICON          = "state.play.button.res";
	private static final String STATE_ELAPSED_TIME_LABEL_VALUE = "state.elapsed.value";
	private static final String STATE_DURATION_LABEL_VALUE     = "state.duration.value";
    private static final String STATE_VIDEO_CURRENT_TIME = "state.video.currentTime";
    private static final String STATE_SHOULD_RESUME      = "state.shouldResume";

	/**
	 * Milliseconds between tracking ticks; trackPlayer posts mTrackMsg with this delay.
	 */
	private static final int TRACK_INTERVAL = 500;

    /**
     * Milliseconds the overlay stays up after the last showControls call before mHideControls
     * runs.
     */
    private static final int HIDE_CONTROLS_INTERVAL = 5000;

	private View mOverlay;
	private TextView mElapsedTimeLabel;
	private TextView mDurationTimeLabel;
	private SeekBar mSeekBar;
	private AspectRatioVideoView mVideoView;
	private ImageButton mPlayPauseButton;
	private ProgressBar mSpinner;

	private Handler mHandler;

	/**
	 * Playback position in milliseconds, shared by the tracker, the scrubber, onPrepared's seek,
	 * play/pause and the saved preferences.
	 */
	private int mVideoCurrentTime = 0;

	/**
	 * Whether onResume should start playback; onPause sets it from isPlaying, and it starts true
	 * so a first display plays at once.
	 */
	private boolean mShouldResume = true;

    /**
     * Runs provider updates off the main thread; the override only calls super, so update results
     * are ignored.
     */
    private AsyncQueryHandler mQueryHandler;

	/**
	 * The item goes into the fragment arguments so it is still there when the fragment is
	 * recreated.
	 */
	public static VideoPlayerFragment newInstance(FeedItem item) {
		VideoPlayerFragment fragment = new VideoPlayerFragment();
		Bundle bdl = new Bundle();
		bdl.putParcelable("arg.Item", item);
		fragment.setArguments(bdl);
		return fragment;
	}

	/**
	 * Each run calls trackPlayer(true), which posts this Runnable again, so ticks repeat every 500
	 * ms until trackPlayer(false) removes it.
	 */
	private Runnable mTrackMsg = new Runnable() {
		@Override
		public void run() {
			trackPlayer(true);
		}
	};

	private Runnable mHideControls = new Runnable() {

		@Override
		public void run() {
			hideControls();
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mHandler = new Handler();

        mQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                super.onUpdateComplete(token, cookie, result);
            }
        };

		// Opening the item raises read state 0 or 1 to 2; any other value, such as 3 for a
		// finished item, is left unchanged.
		if (
            getFeedItem().getReadState() == 1 ||
            getFeedItem().getReadState() == 0
        ) {
			updateReadState(2);
		}

        setHasOptionsMenu(true);
        // With the instance retained, fields such as mVideoCurrentTime and mShouldResume survive
        // configuration changes, while the views are inflated again.
        setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_video_player, container, false);
		mVideoView = (AspectRatioVideoView) root.findViewById(R.id.videoView);

		mOverlay = root.findViewById(R.id.controls);
		mElapsedTimeLabel = (TextView) root.findViewById(R.id.elapsedTime);
		mDurationTimeLabel = (TextView) root.findViewById(R.id.totalTime);
		mSeekBar = (SeekBar) root.findViewById(R.id.scrubber);
		mPlayPauseButton = (ImageButton)root.findViewById(R.id.playPauseButton);
		mSpinner = (ProgressBar) root.findViewById(R.id.spinner);

        // Runs after the views are found, because it writes saved values straight into them.
        restoreInstanceState(savedInstanceState);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSeekBar.setOnSeekBarChangeListener(this);
		mPlayPauseButton.setOnClickListener(this);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setOnTouchListener(this);

        String videoUrl;
        FeedItem item = getFeedItem();
        // A downloaded local file is preferred over streaming the remote URL.
        if(item.isDownloaded()){
            videoUrl = item.getLocalUrl();
        }
        else{
            videoUrl = item.getVideoUrl();
        }

		if (videoUrl != null) {
			mVideoView.setVideoPath(videoUrl);
            // Calling start before preparation lets the video play as soon as onPrepared has run.
            mVideoView.start();
		} else {
            // With no path there is nothing to play, so the error dialog, which can only finish
            // the activity, is shown.
            showError();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        // The stored position replaces the one restored from the Bundle; an item never played
        // before starts at 0.
        mVideoCurrentTime = getPreferences().getInt(getFeedItem().getGuid(), 0);

        if (mShouldResume) {
            mVideoView.seekTo(mVideoCurrentTime);
            mVideoView.start();
            // A video that is still prepared plays on at once, so the tracking stopped in onPause
            // starts again; otherwise onPrepared starts it.
            if (mVideoView.isPlaying()) {
                trackPlayer(true);
            }
        }

		updatePlayButtonState();
        showControls();
	}

	@Override
	public void onPause() {
		super.onPause();

        // Tracking stops before the position is read so no tick runs while the video is paused.
        trackPlayer(false);
        // Read before pause(), after which isPlaying would always be false.
        mShouldResume = mVideoView.isPlaying();
		mVideoCurrentTime = mVideoView.getCurrentPosition();
		mVideoView.pause();

		SharedPreferences.Editor edit = getPreferences().edit();
		edit.putInt(getFeedItem().getGuid(), mVideoCurrentTime);
		// commit writes synchronously, so the position is stored before the fragment can go away.
		edit.commit();

		updatePlayButtonState();
        // Cancels the pending hide; onResume shows the controls and posts it again.
        mHandler.removeCallbacks(mHideControls);
	}

	private void setSeekbarProgressText(int current, int duration) {
		mElapsedTimeLabel.setText(TimeFormatUtil.toHMS(current));
		mDurationTimeLabel.setText(TimeFormatUtil.toHMS(duration));
	}

	private void updatePlayButtonState() {
		mPlayPauseButton.setActivated(mVideoView.isPlaying());
	}

	/**
	 * Removing the pending tick first keeps at most one queued. Elapsed time is shown against the
	 * scrubber max, which onPrepared sets to the duration.
	 */
	private void trackPlayer(boolean again) {
		mHandler.removeCallbacks(mTrackMsg);
		if (again) {
			mHandler.postDelayed(mTrackMsg, TRACK_INTERVAL);
		}
		mVideoCurrentTime = mVideoView.getCurrentPosition();
		mSeekBar.setProgress(mVideoCurrentTime);
		setSeekbarProgressText(mVideoCurrentTime, mSeekBar.getMax());

        if (mVideoView.isPlaying()) {
			// For example, 57000 ms of a 60000 ms video gives 95, so the item is marked finished
			// (3); every later tick sends the update again.
			int per = ((int) (mVideoCurrentTime / (float) mVideoView.getDuration()*100));
            if(per >= 95){
				updateReadState(3);
            }
		}

		updatePlayButtonState();
	}

	/**
	 * Private preferences file mapping item guids to positions in milliseconds.
	 */
	private SharedPreferences getPreferences() {
		return getActivity().getSharedPreferences("video_player", Context.MODE_PRIVATE);
	}

	private void playOrPause() {
		if (mVideoView.isPlaying()) {
			mVideoView.pause();
            trackPlayer(false);
		} else {
			// Resumes from mVideoCurrentTime, which a scrubber drag may have moved while paused.
			mVideoView.seekTo(mVideoCurrentTime);
			mVideoView.start();
            trackPlayer(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.playPauseButton:
			playOrPause();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; the tracker's own setProgress calls arrive with fromUser false, so
		// they do not seek again.
		if (fromUser) {
			setSeekbarProgressText(progress, mSeekBar.getMax());
			mVideoView.seekTo(progress);
			mVideoCurrentTime = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Scrubber units become milliseconds, so progress values can be passed to seekTo directly.
		mSeekBar.setMax(mp.getDuration());
        // Jumps to the position loaded in onResume or restored from the Bundle.
        mVideoView.seekTo(mVideoCurrentTime);
        trackPlayer(true);

        mVideoView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());

        // Stops the podcast service so its audio does not play over the video.
        PodcastPlayerService.stop(getActivity());

		mSpinner.setVisibility(View.GONE);

		mp.setOnBufferingUpdateListener(this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinds to the start, stops tracking, marks the item finished and closes the activity.
		mVideoCurrentTime = 0;
		mVideoView.seekTo(mVideoCurrentTime);
        trackPlayer(false);
		updateReadState(3);
        getActivity().finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
        showError();
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		return true;
	}

    protected void showError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.prompt_video_player_error_title);
        builder.setPositiveButton(
                R.string.prompt_video_player_exit_button,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                }
        );
        // Back or an outside touch cannot dismiss the dialog, so the exit button, which finishes
        // the activity, is the only way out.
        builder.setCancelable(false);
        builder.create().show();
    }

    protected void restoreInstanceState(Bundle state){
        if(state != null){
            // Only the three View visibility constants are applied; any other stored value leaves
            // the spinner as inflated.
            switch(state.getInt(STATE_SPINNER_VISIBILITY)){
                case View.VISIBLE:
                    mSpinner.setVisibility(View.VISIBLE);
                    break;
                case View.INVISIBLE:
                    mSpinner.setVisibility(View.INVISIBLE);
                    break;
                case View.GONE:
                    mSpinner.setVisibility(View.GONE);
                    break;
            }

            // Bundle.getInt returns 0 for a missing key, so a Bundle without these entries shows
            // an empty scrubber.
            mSeekBar.setMax             (state.getInt    (STATE_SEEKBAR_MAX));
            mSeekBar.setProgress        (state.getInt    (STATE_SEEKBAR_VALUE));
            mPlayPauseButton.setActivated(state.getBoolean(STATE_PLAY_ICON));
            mElapsedTimeLabel.setText   (state.getString (STATE_ELAPSED_TIME_LABEL_VALUE));
            mDurationTimeLabel.setText  (state.getString (STATE_DURATION_LABEL_VALUE));

            mVideoCurrentTime = state.getInt(STATE_VIDEO_CURRENT_TIME, 0);
            // Defaults to true when the key is absent, matching the field's starting value.
            mShouldResume = state.getBoolean(STATE_SHOULD_RESUME, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {

        // Saves the overlay's current appearance so restoreInstanceState can show it again before
        // the video is ready.
        state.putInt    (STATE_SPINNER_VISIBILITY,       mSpinner.getVisibility());
        state.putInt    (STATE_SEEKBAR_MAX,              mSeekBar.getMax());
        state.putInt    (STATE_SEEKBAR_VALUE,            mSeekBar.getProgress());
        state.putBoolean(STATE_PLAY_ICON,                mPlayPauseButton.isActivated());
        state.putString (STATE_ELAPSED_TIME_LABEL_VALUE, mElapsedTimeLabel.getText().toString());
        state.putString (STATE_DURATION_LABEL_VALUE,     mDurationTimeLabel.getText().toString());

        state.putInt(STATE_VIDEO_CURRENT_TIME, mVideoCurrentTime);
        state.putBoolean(STATE_SHOULD_RESUME, mShouldResume);

        super.onSaveInstanceState(state);
    }

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Sets the readState column on the provider rows whose guid equals this item's guid, using
	 * token 0 and no cookie.
	 */
	private void updateReadState(int state) {
        ContentValues values = new ContentValues();
        values.put("readState", state);

        String[] params = { getFeedItem().getGuid() };

        mQueryHandler.startUpdate(
                0,
                null,
                RssFeedProviderContract.RssFeed.CONTENT_URI,
                values,
                String.format("%s = ?", "guid"),
                params
        );
	}

    private void showControls() {
        if (isAdded()) {
            ((ActionBarActivity) getActivity()).
                    getSupportActionBar().show();
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        if (mOverlay != null) {
            mOverlay.setVisibility(View.VISIBLE);
        }
        // Removing first keeps one pending hide, so each call restarts the full 5-second
        // countdown.
        mHandler.removeCallbacks(mHideControls);
        mHandler.postDelayed(mHideControls, HIDE_CONTROLS_INTERVAL);
    }

    private void hideControls() {
        if (isAdded()) {
            ((ActionBarActivity)getActivity()).
                    getSupportActionBar().hide();

            // Low profile and fullscreen hide the status bar; on Lollipop and later the layout
            // flags keep content from resizing as bars come and go.
            int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            getActivity().getWindow().getDecorView().
                    setSystemUiVisibility(flags);
        }

        if (mOverlay != null) {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout.
            mOverlay.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.videoView:
            showControls();
			break;
		}
		// Returning false leaves the touch to the VideoView's own handling.
		return false;
	}

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            TrackableShareActionProvider provider = (TrackableShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
            // While the share list is open the hide timer is cancelled so the controls stay up;
            // when it closes, showControls starts a fresh 5-second countdown.
            provider.setShareActionListVisibilityListener(new TrackableShareActionProvider.OnShareActionListVisibilityChangedListener() {
                @Override
                public void onShareActionListVisibilityChanged(boolean isVisible) {
                    showControls();
                    if (isVisible)  {
                        mHandler.removeCallbacks(mHideControls);
                    }
                }
            });
        }
    }

}
