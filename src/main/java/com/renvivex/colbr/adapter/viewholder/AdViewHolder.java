/*
 * Holds an AdView that is built in code and added to the item layout, kept hidden until an ad has
 * loaded. GONE visibility doubles as the "not loaded" marker: bindData requests an ad only while
 * the view is GONE, the listener shows it once an ad loads, and hides it again on failure so the
 * next bind retries. resumeAd, pauseAd and cleanup pass the host's lifecycle on to the AdView.
 */
package com.renvivex.colbr.adapter.viewholder;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 *
 * ViewHolder for an {@link AdView} object
 *
 */
public class AdViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = AdViewHolder.class.getSimpleName();

    private AdView mAdView;

    public AdViewHolder(View itemView, String defaultAdUnitId, AdSize adSize) {
        super(itemView);

        // The item view must be a ViewGroup, since the ad view is added into it as a child.
        mAdView = createAdView((ViewGroup)itemView, defaultAdUnitId, adSize);
        // Starting out GONE makes the first bindData request an ad.
        mAdView.setVisibility(View.GONE);

        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Log.d(TAG, "Ad loaded");

                // Once visible, later binds of this holder skip the request and keep the loaded
                // ad.
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Log.d(TAG, "Ad failed to load: " + errorCode);

                // Going back to GONE lets the next bind of this holder try again.
                mAdView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                Log.d(TAG, "Ad left app");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.d(TAG, "Ad opened");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.d(TAG, "Ad closed");
            }
        });
    }

    /**
     * When the ViewHolder is bound, load the adview
     * @param adRow the ad's index in the ad sequence
     * @param session the ad session
     */
    public void bindData(int adRow, String session) {

        // only load if not already loaded
        if (mAdView != null && mAdView.getVisibility() == View.GONE) {

            Bundle extras = new Bundle();
            // The ad's place in the ad sequence and the session are sent as network extras under
            // the keys "pos" and "session".
            extras.putInt("pos", adRow);
            extras.putString("session", session);

            AdRequest adRequest = new AdRequest.Builder()
                    .addNetworkExtras(new AdMobExtras(extras))
                    .build();

            // Loading runs in the background; the outcome arrives through the listener set in the
            // constructor.
            mAdView.loadAd(adRequest);
        }

    }

    public void resumeAd() {
        // After cleanup mAdView is null, so resume and pause then do nothing.
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    public void pauseAd() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    public void cleanup() {
        // The listener is removed first so no load callback reaches the view while it is being
        // destroyed.
        mAdView.setAdListener(null);
        mAdView.removeAllViews();
        mAdView.destroy();
        // Nulling the field turns later bindData, resumeAd and pauseAd calls into no-ops.
        mAdView = null;
    }

    protected AdView createAdView(ViewGroup parent, String adUnitId, AdSize adSize) {
        AdView adview = new AdView(parent.getContext());
        adview.setAdUnitId(adUnitId);
        adview.setAdSize(adSize);

        // centered in the parent
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The centering rule only applies when the parent lays its children out as a
        // RelativeLayout.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adview.setLayoutParams(layoutParams);

        parent.addView(adview);

        return adview;
    }

}
