/*
 * Runs the onCMEContentSynced hook whenever a local broadcast with action
 * service.maas.cme.ACTION_NOTIFY arrives while the fragment is resumed. The receiver is registered
 * in onResume and unregistered in onPause, so subclass overrides of those methods must call super
 * to keep the pair balanced.
 */
package com.renvivex.colbr.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base fragment with derived functionality to detect MaaS CME synchronization.
 */
public class BaseFragment extends Fragment {
    /**
     * One receiver instance serves every register and unregister pair; it ignores the intent and
     * only forwards to the hook.
     */
    private BroadcastReceiver mMaasCmeSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCMEContentSynced();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mMaasCmeSyncReceiver,
                new IntentFilter("service.maas.cme.ACTION_NOTIFY"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                mMaasCmeSyncReceiver);
    }

    /**
     * Called when the MaaS CME content has been synchronized.
     */
    public void onCMEContentSynced() {}
}
