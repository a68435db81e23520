/*
 * Sizes a VideoView to the largest box with the video's aspect ratio that fits the width and
 * height its parent offers. The video dimensions come in through setVideoSize; until both are
 * positive, measuring falls back to plain VideoView behaviour.
 */
package com.renvivex.colbr.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AspectRatioVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public AspectRatioVideoView(Context context) {
        super(context);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mVideoWidth = 0;
        mVideoHeight = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            float heightRatio = (float) mVideoHeight / MeasureSpec.getSize(heightMeasureSpec);
            float widthRatio = (float) mVideoWidth / MeasureSpec.getSize(widthMeasureSpec);

            int measuredWidth;
            int measuredHeight;

            // Both sizes are divided by the larger ratio, which keeps the aspect ratio inside the
            // bounds the parent offers. For example, a 1280x720 video offered 640x640 gives ratios
            // 1.125 and 2, so it measures 640x360.
            if (heightRatio > widthRatio) {
                measuredHeight = (int) Math.ceil(mVideoHeight / heightRatio);
                measuredWidth = (int) Math.ceil(mVideoWidth / heightRatio);
            } else {
                measuredHeight = (int) Math.ceil(mVideoHeight / widthRatio);
                measuredWidth = (int) Math.ceil(mVideoWidth / widthRatio);
            }
            setMeasuredDimension(measuredWidth, measuredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Fixes the surface buffer to the video's size and calls requestLayout so onMeasure runs again
     * with the new dimensions; passing 0 for either value brings back the default measuring.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.mVideoWidth = videoWidth;
        this.mVideoHeight = videoHeight;
        this.getHolder().setFixedSize(videoWidth, videoHeight);
        requestLayout();
        invalidate();
    }

}
