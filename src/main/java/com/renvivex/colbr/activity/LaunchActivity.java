package com.renvivex.colbr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.renvivex.colbr.R;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.service.MaaSCMESyncService;
import com.renvivex.colbr.util.AdUtil;
import com.dorvofen.appkit.configuration.models.PWAppConfiguration;
import com.dorvofen.appkit.core.PWAppKit;
import com.dorvofen.appkit.core.PWAppKitListener;

/**
 * @description: Sets content view to splash
 * Checks PWAppKit for a force upgrade
 * If none is required, launches main application
 */
public class LaunchActivity extends BaseActivity implements PWAppKitListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Fetch the app configuration to check for a force upgrade
        PWAppKit.getInstance().fetchConfiguration(this, this);

        // Sync background images
        MaaSCMESyncService.syncBackgroundImages(this);

        // Randomize the ad session
        AdUtil.randomizeSession();

        // Schedule content updates
        ((App) getApplication()).scheduleContentUpdates();
    }

    /**
     * Finished so that Back from the main screen does not return to the splash.
     */
    protected void launchMainActivity() {
        Intent intent = new Intent(this, BaseDrawerActivity.class);
        startActivity(intent);

        finish();
    }

    @Override
    public void onConfigurationFetched(PWAppConfiguration pwAppConfiguration, boolean requiresForceUpgrade) {
        // On a forced upgrade the main activity is never launched. The dialog is the only path
        // onward.
        if (requiresForceUpgrade) {
            AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
            builder.setTitle(R.string.force_upgrade_prompt_title);
            builder.setMessage(R.string.force_upgrade_prompt_message);
            builder.setPositiveButton(R.string.force_upgrade_prompt_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStoreURL();
                }
            });
            // Not cancelable, so dismissing cannot skip the upgrade.
            builder.setCancelable(false);
            builder.create().show();
        } else {
            // Update is not needed, launch main experience
            launchMainActivity();
        }
    }

    @Override
    public void onConfigurationFetchFailed() {
        // If the fetch fails, we allow the user to continue on.
        launchMainActivity();
    }

    public void openStoreURL() {
        String storeUrl = PWAppKit.getInstance().getCachedConfiguration(this).getStoreURL();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        startActivity(intent);

        // Closes the splash after handing off to the store.
        finish();
    }
}
