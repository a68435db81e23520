/*
 * Reports each activity start and stop to AnalyticsManager for every subclass; the start call runs
 * after the superclass start, and the stop call runs before the superclass stop.
 */
package com.renvivex.colbr.activity;

import android.support.v7.app.ActionBarActivity;

import com.renvivex.colbr.core.AnalyticsManager;

/**
 * @description: Base activity for tracking screenview
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        AnalyticsManager.onActivityStop(this);
        super.onStop();
    }
}
