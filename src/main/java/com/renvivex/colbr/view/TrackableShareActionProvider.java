/*
 * Extends the support library ShareActionProvider to report when its list of share targets opens
 * or closes. The listener hears only real changes, and since the tracked state starts as false, a
 * first report of hidden produces no call.
 */
package com.renvivex.colbr.view;

import android.content.Context;
import android.support.v7.widget.ShareActionProvider;

public class TrackableShareActionProvider extends ShareActionProvider {

    private OnShareActionListVisibilityChangedListener mVisibilityListener;

    private boolean mSubUiVisible = false;

    public TrackableShareActionProvider(Context context) {
        super(context);
    }

    @Override
    public void subUiVisibilityChanged(boolean isVisible) {
        super.subUiVisibilityChanged(isVisible);
        if (mSubUiVisible != isVisible) {
            mSubUiVisible = isVisible;
            // With no listener set, the state is still tracked, so a listener added later is told
            // only about the next change.
            if (mVisibilityListener != null) {
                mVisibilityListener.onShareActionListVisibilityChanged(mSubUiVisible);
            }
        }
    }

    public void setShareActionListVisibilityListener(OnShareActionListVisibilityChangedListener listener) {
        mVisibilityListener = listener;
    }

    public interface OnShareActionListVisibilityChangedListener {
        void onShareActionListVisibilityChanged(boolean visible);
    }

}
