/*
 * Shows one feed item: title, summary, date parts, an optional thumbnail, a read marker and
 * download controls. Each bind stores the item, fills the views, then sets the download controls
 * from the shared DownloadTracker. Every holder observes that tracker from construction until
 * cleanup, and on each change only the holder bound to the changed guid redraws its controls.
 * Clicks on the row or its buttons are routed by view id to the Callback, together with the last
 * bound item.
 */
package com.renvivex.colbr.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvivex.colbr.R;
import com.renvivex.colbr.models.feed.FeedItem;
import com.renvivex.colbr.service.downloader.DownloadTracker;
import com.renvivex.colbr.view.CircularProgressBar;

import java.text.SimpleDateFormat;
import java.util.Observable;
import java.util.Observer;

/**
 *
 * ViewHolder for individual RSS FeedItem objects
 */
public class FeedItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Observer {

    /**
     * Static formatters shared by every holder; for a pub date in early March the three give
     * "Mar", "2" and "Mar 2, 2015" in an English locale.
     */
    private static final SimpleDateFormat sMonthFormatter = new SimpleDateFormat("MMM");
    private static final SimpleDateFormat sDayFormatter = new SimpleDateFormat("d");
    private static final SimpleDateFormat sAirDateFormatter = new SimpleDateFormat("MMM d, yyyy");

    private TextView titleView;
    private TextView summaryView;

    private TextView monthView;
    private TextView dayView;
    private TextView airDateView;

    private ImageView imageView;
    private ImageView readDot;

    private CircularProgressBar downloadProgress;

    private ImageButton downloadButton;
    private ImageButton toggleDownloadButton;
    private ImageButton deleteButton;
    private ImageButton infoButton;

    private ProgressBar downloadPendingProgressBar;

    private View downloadGroupContainer;

    /**
     * Replaced on each bind; since holders are recycled, clicks and tracker updates always refer
     * to the item bound most recently.
     */
    private FeedItem item;

    private Callback mCallback;

    public FeedItemViewHolder(View itemView, Callback callback) {
        super(itemView);

        mCallback = callback;

        // Each view is looked up once here, so the inflated layout must contain every one of these
        // ids.
        titleView = (TextView) itemView.findViewById(R.id.title);
        summaryView = (TextView) itemView.findViewById(R.id.subtitle);
        monthView = (TextView) itemView.findViewById(R.id.month);
        dayView = (TextView) itemView.findViewById(R.id.day);
        airDateView = (TextView) itemView.findViewById(R.id.airDate);
        imageView = (ImageView) itemView.findViewById(R.id.thumbnail);
        readDot = (ImageView) itemView.findViewById(R.id.readDot);

        downloadProgress = (CircularProgressBar) itemView.findViewById(R.id.downloadProgress);
        downloadButton = (ImageButton) itemView.findViewById(R.id.downloadButton);
        toggleDownloadButton = (ImageButton) itemView.findViewById(R.id.toggleDownloadStateButton);
        deleteButton = (ImageButton) itemView.findViewById(R.id.deleteButton);
        downloadPendingProgressBar = (ProgressBar) itemView.findViewById(R.id.downloadPendingProgressBar);

        downloadGroupContainer = itemView.findViewById(R.id.downloadGroupContainer);
        infoButton = (ImageButton) itemView.findViewById(R.id.infoBtn);

        downloadButton.setOnClickListener(this);
        toggleDownloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The row itself shares onClick with the buttons and ends up in its default branch.
        this.itemView.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        // Registers with the shared DownloadTracker, so update() runs when any download changes,
        // until cleanup.
        DownloadTracker.getInstance(itemView.getContext().getApplicationContext()).addObserver(this);

    }

    /**
     * Stops following the shared DownloadTracker, so the holder and its views can be let go.
     */
    public void cleanup() {
        // Uses the application context, as the constructor does when registering.
        DownloadTracker.getInstance(itemView.getContext().getApplicationContext()).deleteObserver(this);
    }

    public void bindData(FeedItem item) {

        this.item = item;

        this.titleView.setText(item.getTitle());

        String summary = item.getSummary();

        this.summaryView.setText(summary);

        this.monthView.setText(sMonthFormatter.format(item.getPubDate()));
        this.dayView.setText(sDayFormatter.format(item.getPubDate()));
        this.airDateView .setText(sAirDateFormatter.format(item.getPubDate()));

        // A thumbnail is shown only when the item has no audio URL and does have a thumbnail URL;
        // Glide loads it with a placeholder and center crop.
        if (item.getAudioUrl() == null && item.getThumbnailUrl() != null) {
            this.imageView.setVisibility(View.VISIBLE);
            Glide.with(this.itemView.getContext())
                    .load(item.getThumbnailUrl())
                    .placeholder(R.drawable.placeholder_video)
                    .centerCrop()
                    .into(this.imageView);
        }
        else {
            // The image is hidden explicitly because a recycled holder would otherwise keep the
            // previous item's thumbnail.
            this.imageView.setVisibility(View.GONE);
        }

        // reset
        readDot.setVisibility(View.VISIBLE);

        // read state: full dot for 0 and 1, half dot for 2, hidden for 3
        switch (item.getReadState()) {
            // A value outside 0 to 3 leaves the dot visible with whatever image it showed for the
            // previous item.
            case 0:
            case 1:
                readDot.setImageResource(R.drawable.ic_full);
                break;
            case 2:
                readDot.setImageResource(R.drawable.ic_half);
                break;
            case 3:
                readDot.setVisibility(View.INVISIBLE);
                break;
        }

        // Download controls are rebuilt on every bind, not only when the tracker reports a change.
        updateDownloadStates();
    }

    @Override
    public void onClick(View view) {
        // Any id not listed, including the row's own, counts as selecting the item.
        switch (view.getId()) {
            case R.id.downloadButton:
                mCallback.onDownloadItem(item);
                break;
            case R.id.toggleDownloadStateButton:
                mCallback.onToggleDownloadState(item);
                break;
            case R.id.deleteButton:
                mCallback.onDeleteCache(item);
                break;
            case R.id.infoBtn:
                mCallback.onInfoButtonClicked(item);
                break;
            default:
                mCallback.onItemSelected(item);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // data is read as the guid whose download changed, compared without regard to case; every
        // holder is notified, but only the one bound to that guid redraws.
        if (this.item.getGuid().equalsIgnoreCase((String)data)) {
            updateDownloadStates();
        }
    }

    /**
     * Hides all five download controls first, then shows the set for one of three states:
     * downloading, downloaded, or not yet downloaded.
     */
    public void updateDownloadStates() {

        downloadButton.setVisibility(View.INVISIBLE);
        toggleDownloadButton.setVisibility(View.INVISIBLE);
        deleteButton.setVisibility(View.INVISIBLE);
        downloadProgress.setVisibility(View.INVISIBLE);
        downloadPendingProgressBar.setVisibility(View.INVISIBLE);

        DownloadTracker downloadTracker = DownloadTracker.getInstance(this.itemView.getContext());

            if (downloadTracker.isDownloading(item.getGuid())) {
                // The tracker's percent completion drives the circular progress bar, and the
                // toggle button shows a stop icon while the download runs.
                downloadProgress.setCurrentValue(downloadTracker.getPercentCompletion(item.getGuid()));
                downloadProgress.setVisibility(View.VISIBLE);
                toggleDownloadButton.setVisibility(View.VISIBLE);
                toggleDownloadButton.setImageResource(R.drawable.ic_stop_white_18dp);
                downloadGroupContainer.setVisibility(View.VISIBLE);
            }
            else if (downloadTracker.isDownloaded(item.getGuid())) {
                deleteButton.setVisibility(View.VISIBLE);
                // For a finished download the delete button is made visible while the download
                // group container is set to GONE.
                downloadGroupContainer.setVisibility(View.GONE);
            }
            else {
                // With no download running or finished, only the download button is offered.
                downloadButton.setVisibility(View.VISIBLE);
                downloadGroupContainer.setVisibility(View.VISIBLE);
            }

    }



    /**
     * Implemented by FeedAdapter, which passes each event on to its own Callback.
     */
    public interface Callback {
        void onItemSelected(FeedItem item);
        void onDownloadItem(FeedItem item);
        void onDeleteCache(FeedItem item);
        void onToggleDownloadState(FeedItem item);
        void onInfoButtonClicked(FeedItem item);
    }


}
