/*
 * Draws a thin full ring and, inside it, a thicker arc whose sweep is the share of the current
 * value in the max value, both in one tint. The setters only store values and request no redraw,
 * so a change shows on the next draw, such as one started by invalidate().
 */
package com.renvivex.colbr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressBar extends View {

    /**
     * Canvas angles run clockwise from three o'clock, so 270 starts the arc at the top.
     */
    private int mStartAngle = 270;
    private float mProgressThickness = 8F;
    private float mShellThickness = 4F;

    private long mMaxValue = 100L;
    private long mCurrentValue = 50L;

    private int mTint = Color.WHITE;

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();

        RectF rect = new RectF(0, 0, w, h);
        // A stroke is centred on its path, so moving the path in by half the stroke width keeps
        // the ring inside the view.
        rect.inset((mShellThickness / 2.0f), (mShellThickness / 2.0f));
        Paint paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mTint);
        paint.setStrokeWidth(mShellThickness);
        paint.setStyle(Paint.Style.STROKE);

        canvas.drawArc(rect, 0, 360, false, paint);

        // The progress path moves in by a further half of its own width, so with the defaults the
        // shell covers 0 to 4 px from the edge and the progress 2 to 10 px.
        rect.inset((mProgressThickness / 2.0f), (mProgressThickness / 2.0f));
        paint = new Paint();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(mTint);
        paint.setStrokeWidth(mProgressThickness);
        paint.setStyle(Paint.Style.STROKE);

        // With the defaults the sweep is 360 * 50 / 100 = 180 degrees; a max of 0 does not throw,
        // as float division gives Infinity or NaN.
        canvas.drawArc(rect, mStartAngle, (360 * ((float) mCurrentValue / mMaxValue)), false, paint);
        super.onDraw(canvas);
    }

    public int getStartAngle() {
        return mStartAngle;
    }

    public void setStartAngle(int startAngle) {
        mStartAngle = startAngle;
    }

    public float getProgressThickness() {
        return mProgressThickness;
    }

    public void setProgressThickness(float thickness) {
        this.mProgressThickness = thickness;
    }

    public float getShellThickness() {
        return mShellThickness;
    }

    public void setShellThickness(float shellThickness) {
        this.mShellThickness = shellThickness;
    }

    public long getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(long maxValue) {
        this.mMaxValue = maxValue;
    }

    public long getCurrentValue() {
        return mCurrentValue;
    }

    public void setCurrentValue(long currentValue) {
        this.mCurrentValue = currentValue;
    }

    public int getTint() {
        return mTint;
    }

    public void setTint(int tint) {
        mTint = tint;
    }

}
