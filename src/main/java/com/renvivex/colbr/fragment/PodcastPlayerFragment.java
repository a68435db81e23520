/*
 * Shows one feed item's audio episode and drives its playback through PodcastPlayerService: this
 * fragment only sends requests and redraws what the service reports. onCreate queues the item
 * once, because the instance is retained. onResume registers two local broadcast receivers and
 * asks the service for its current track and state, so the seek bar, time labels, play button and
 * spinner catch up; onPause unregisters them. Seek drags and play/pause taps go back to the
 * service as requests. The controls' state is saved to a Bundle and restored from it, so they look
 * right before the first broadcast arrives.
 */
package com.renvivex.colbr.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.colbr.R;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.service.MaaSCMESyncService;
import com.renvivex.colbr.service.PodcastPlayerService;
import com.renvivex.colbr.util.TimeFormatUtil;

import java.text.SimpleDateFormat;

public class PodcastPlayerFragment extends FeedItemFragment 
		implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	private ImageView mBackgroundImageView;
	private View mOverlay;
	private TextView mDateLabel;
	private TextView mTitleLabel;
	private TextView mSummaryLabel;
	private TextView mElapsedTimeLabel;
	private TextView mDurationTimeLabel;
	private SeekBar mSeekBar;
	
	private ImageButton mPlayPauseButton;
	private ProgressBar mSpinner;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and restoreInstanceState; each control must be
	 * written and read under the same key.
	 */
	private static final String STATE_PLAY_ICON = "state.play.button.res";
	private static final String STATE_SEEKBAR_MAX = "state.seekbar.max";
	private static final String STATE_SEEKBAR_VALUE = "state.seekbar.value";
	private static final String STATE_ELAPSED_TIME_LABEL_VALUE = "state.elapsed.value";
	private static final String STATE_DURATION_LABEL_VALUE = "state.duration.value";
	private static final String STATE_SPINNER_VISIBILITY = "state.spinner.visibility";
	
	public static PodcastPlayerFragment newInstance(FeedItem item) {
		PodcastPlayerFragment fragment = new PodcastPlayerFragment();
		Bundle args = new Bundle();
    	// The item rides in the arguments bundle, which the platform keeps when it re-creates the
    	// fragment.
    	args.putParcelable("arg.Item", item);
    	fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained fragment skips onCreate on configuration changes, so rotating the screen does
		// not queue the item again.
		setRetainInstance(true);
		
		FeedItem item = getFeedItem();
		
		String url;
		
		// The downloaded local copy is preferred over the streaming URL; only a null result from
		// the chosen getter leads to the error dialog.
		if (item.isDownloaded()) {
			url = item.getLocalUrl();
		} else {
			url = item.getAudioUrl();
		}
		
		if (url != null) {
			PodcastPlayerService.queueItem(getActivity(), item, true);
		} else {
			showError();
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_podcast_player, container, false);
		
		mBackgroundImageView = (ImageView) view.findViewById(R.id.backgroundImage);
		mOverlay = view.findViewById(R.id.overlay);
		mDateLabel = (TextView) view.findViewById(R.id.date);
		mTitleLabel = (TextView) view.findViewById(R.id.title);
		mSummaryLabel = (TextView) view.findViewById(R.id.summary);
		mElapsedTimeLabel = (TextView) view.findViewById(R.id.elapsedTime);
		mDurationTimeLabel = (TextView) view.findViewById(R.id.totalTime);
		mSeekBar = (SeekBar) view.findViewById(R.id.scrubber);
		mPlayPauseButton = (ImageButton) view.findViewById(R.id.playPauseButton);
		mSpinner = (ProgressBar) view.findViewById(R.id.spinner);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		FeedItem item = getFeedItem();
		
		// Pattern gives an abbreviated month, an unpadded day and a four-digit year, formatted in
		// the device's default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
		
		loadBackgroundImage();
		mDateLabel.setText(formatter.format(item.getPubDate()));
		mTitleLabel.setText(item.getTitle());
		mSummaryLabel.setText(item.getSummary());
		
		mSeekBar.setOnSeekBarChangeListener(this);
		mPlayPauseButton.setOnClickListener(this);
		
		// Runs after the listeners are attached; setProgress here reaches onProgressChanged with
		// fromUser false, so restoring does not send a seek.
		restoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registrations in onResume, so the receivers only touch views while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(trackReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(stateReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(trackReceiver, new IntentFilter("com.base.musicplayer.broadcast.TRACK"));
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(stateReceiver, new IntentFilter("com.base.musicplayer.broadcast.STATE"));
		// The receivers are registered before these requests, so any broadcast the requests
		// trigger finds a receiver.
		PodcastPlayerService.requestTrackInfo(getActivity());
		PodcastPlayerService.requestStateInfo(getActivity());
	}
	
	private void setSeekbarProgressText(int current, int total) {
		mElapsedTimeLabel.setText(TimeFormatUtil.toHMS(current));
		mDurationTimeLabel.setText(TimeFormatUtil.toHMS(total));
	}

	private void updatePlayButtonState(boolean isPlaying) {
		// Playing versus paused is shown through the button's activated state, which
		// onSaveInstanceState also stores.
		mPlayPauseButton.setActivated(isPlaying);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setProgress calls from trackReceiver and restoreInstanceState also land here; without
		// this check each broadcast would echo a seek back to the service. Every step of a drag
		// sends its own seek, because the touch callbacks do nothing.
		if (fromUser) {
			setSeekbarProgressText(progress, mSeekBar.getMax());
			PodcastPlayerService.seekTo(getActivity(), progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	protected void restoreInstanceState(Bundle inState) {
        if (inState != null) {
        	// Only the three visibility constants are applied; any other stored value leaves the
        	// spinner as inflated.
        	switch(inState.getInt(STATE_SPINNER_VISIBILITY)) {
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
        	// Maximum before progress, for the same reason as in trackReceiver.
        	mSeekBar.setMax(inState.getInt(STATE_SEEKBAR_MAX));
        	mSeekBar.setProgress(inState.getInt(STATE_SEEKBAR_VALUE));
        	mPlayPauseButton.setActivated(inState.getBoolean(STATE_PLAY_ICON));
        	mElapsedTimeLabel.setText(inState.getString(STATE_ELAPSED_TIME_LABEL_VALUE));
        	mDurationTimeLabel.setText(inState.getString(STATE_DURATION_LABEL_VALUE));
        }
    }

 	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Captures what the last broadcasts drew, so a re-created view shows it until the requests
		// in onResume are answered.
		outState.putInt(STATE_SPINNER_VISIBILITY, mSpinner.getVisibility());
		outState.putInt(STATE_SEEKBAR_MAX, mSeekBar.getMax());
		outState.putInt(STATE_SEEKBAR_VALUE, mSeekBar.getProgress());
		outState.putBoolean(STATE_PLAY_ICON, mPlayPauseButton.isActivated());
		outState.putString(STATE_ELAPSED_TIME_LABEL_VALUE, mElapsedTimeLabel.getText().toString());
		outState.putString(STATE_DURATION_LABEL_VALUE, mDurationTimeLabel.getText().toString());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onClick(View v) {
		// Only the play/pause button has this listener attached; any other id falls through and
		// does nothing.
		switch (v.getId()) {
			case R.id.playPauseButton:
				PodcastPlayerService.playOrPause(getActivity());
				break;
		}
	}
	
	private void loadBackgroundImage() {
		String sectionKey = "AudioDetailView";
		App app = (App) getActivity().getApplication();
		// The cached URL is looked up under this screen's section key; when none is cached, a sync
		// is started instead, and onCMEContentSynced below calls this method again to load the
		// image.
		String bgUrl = app.getPersistentImageCache().getImageURL(sectionKey);

		if (bgUrl != null) {
			Glide.with(getActivity())
					.load(bgUrl)
					.into(mBackgroundImageView);
		} else {
			MaaSCMESyncService.syncBackgroundImages(getActivity());
		}
	}
	
	@Override
	public void onCMEContentSynced() {
		super.onCMEContentSynced();
		
		loadBackgroundImage();
	}
	
	/**
	 * Called from onCreate when the item has no playable URL. The dialog cannot be cancelled, so
	 * its one button, which finishes the host activity, is the only way out.
	 */
	protected void showError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.prompt_video_player_error_title);
		builder.setPositiveButton(R.string.prompt_video_player_exit_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});

		builder.setCancelable(false);
		builder.create().show();
	}

	private BroadcastReceiver trackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// fragment has no view, so we should ignore this update.
        	if (getView() == null) {
        		return;
        	}

            // Missing extras fall back to not playing, with position and length 0.
            boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
            updatePlayButtonState(isPlaying);

            int seekPos = intent.getIntExtra("position", 0);
            int duration = intent.getIntExtra("length", 0);
            // The new maximum comes first, so the position is not clamped to the old one.
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(seekPos);
            setSeekbarProgressText(seekPos, duration);
        }
    };
    
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// fragment has no view, so we should ignore this update.
        	if (getView() == null) {
        		return;
        	}

        	// A missing state reads as idle and hides the spinner.
        	int playerState = intent.getIntExtra(PodcastPlayerService.EXTRA_PLAYER_STATE, PodcastPlayerService.PLAYER_STATE_IDLE);

            // loading means the player is buffering
            if (playerState == PodcastPlayerService.PLAYER_STATE_LOADING) {
                mSpinner.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the spinner's space in the layout.
                mSpinner.setVisibility(View.INVISIBLE);
            }

            boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
            updatePlayButtonState(isPlaying);
        }
    };
}
