/*
 * Hosts the main screen. A navigation drawer fragment lists the sections in mTitleResIds through a
 * lazily built adapter, and each selection either swaps a fragment into the container or opens an
 * external link. The chosen title is kept in mTitle, saved with the instance state, and shown by
 * restoreActionBar when the options menu is built. On every resume it asks PWAppKit for the app
 * configuration; a required upgrade reported while the activity is running shows a non-cancelable
 * dialog that opens the store and finishes. setToolbarBackgroundAlpha fades the one ColorDrawable
 * shared with the toolbar.
 */
package com.renvivex.colbr.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.renvivex.colbr.R;
import com.renvivex.colbr.adapter.NavDrawerListAdapter;
import com.renvivex.colbr.core.AnalyticsManager;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.fragment.FeedFragment;
import com.renvivex.colbr.fragment.NavigationDrawerFragment;
import com.renvivex.colbr.fragment.SettingsFragment;
import com.dorvofen.appkit.configuration.models.PWAppConfiguration;
import com.dorvofen.appkit.core.PWAppKit;
import com.dorvofen.appkit.core.PWAppKitListener;

/**
 * @description: Base Activity with Navigation Drawer
 */
public class BaseDrawerActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, ToolbarAppearanceInterface, PWAppKitListener {
    /**
     * Bundle key under which onSaveInstanceState stores mTitle and onCreate reads it back.
     */
    private static final String STATE_TITLE = "state.title";

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * The drawer position indexes this array, so position 0 is the feed and position 4 is
     * settings; the adapter gets the same array, so list rows match the switch in
     * onNavigationDrawerItemSelected.
     */
    private int[] mTitleResIds = {R.string.section_title_feed, R.string.section_title_audio, R.string.section_title_video, R.string.section_title_follow, R.string.section_title_settings};

    private NavDrawerListAdapter mDrawerAdapter;
    private CharSequence mTitle;
    private ColorDrawable mToolbarBackground;
    /**
     * True only between onResume and onPause; onConfigurationFetched checks it so that a callback
     * arriving while the activity is not in front shows no dialog.
     */
    private boolean mIsRunning = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate, which can restore fragments, so the drawable already exists
        // if setToolbarBackgroundAlpha is called; the toolbar uses this same instance, so alpha
        // changes show on it directly.
        mToolbarBackground = new ColorDrawable(getResources().getColor(R.color.primaryColor));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_drawer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setBackground(mToolbarBackground);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackground(R.color.status_bar_bg);

        // The drawer fragment comes from the support fragment manager, while section content is
        // committed through the separate platform getFragmentManager.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (savedInstanceState != null) {
            // Restores the title saved by onSaveInstanceState; on a fresh start mTitle stays null
            // here.
            mTitle = savedInstanceState.getString(STATE_TITLE);
        }

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsRunning = true;

        // Passes this as both context and listener, so the result arrives in
        // onConfigurationFetched or onConfigurationFetchFailed; the check repeats on every resume.
        PWAppKit.getInstance().fetchConfiguration(this, this);

        // If the user is offline, show a toast to let them know.
        if (((App) getApplication()).isOffline()) {
            Toast.makeText(getApplicationContext(), R.string.prompt_no_connection, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsRunning = false;
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        int sectionTitleRes = mTitleResIds[position];
        // The app name is the default title, and only the settings case replaces it. The position
        // was first mapped to a title resource, so the switch chooses by resource id; a position
        // outside 0 to 4 throws at the array lookup.
        String title = getString(R.string.app_name);
        Fragment fragment = null;
        // Switch matching does not depend on case order, so the default placed mid-switch catches
        // the feed title and any unlisted id. For example, position 0 gives section_title_feed,
        // which goes to default and creates a FeedFragment with FilterType.ALL and "TheFeed".
        switch (sectionTitleRes) {
            case R.string.section_title_audio:
                fragment = FeedFragment.newInstance(FeedFragment.FilterType.AUDIO, "AudioListView");
                break;
            case R.string.section_title_video:
                fragment = FeedFragment.newInstance(FeedFragment.FilterType.VIDEO, "VideoListView");
                break;
            default:
                fragment = FeedFragment.newInstance(FeedFragment.FilterType.ALL, "TheFeed");
                break;
            case R.string.section_title_settings:
                fragment = new SettingsFragment();
                title = getString(R.string.section_title_settings);
                break;
            case R.string.section_title_follow:
                // Opens a link from resources in another app and returns early, so the container
                // fragment and mTitle keep their previous values.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.twitter_url_lateshow)));
                startActivity(intent);

                AnalyticsManager.tagPageView(AnalyticsManager.Sections.Follow);
                return;
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();
        }

        // Stored only; the action bar shows it when restoreActionBar runs from
        // onCreateOptionsMenu.
        mTitle = title;
    }

    @Override
    public BaseAdapter getNavigationListAdapter() {
        // Built once and then reused on each call, so the drawer keeps a single adapter.
        if (mDrawerAdapter == null) {
            mDrawerAdapter = new NavDrawerListAdapter(this, mTitleResIds);
        }
        return mDrawerAdapter;
    }

    /**
     * Runs from onCreateOptionsMenu only while the drawer is closed, so a newly selected title
     * appears once the menu is rebuilt.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Requires mTitle to be set, either from saved state or by a drawer selection, because
        // toString is called on it.
        outState.putString(STATE_TITLE, mTitle.toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.base_drawer, menu);
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action is consumed here with no further effect; every other id goes to
            // the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbarBackgroundAlpha(int alpha) {
        // Uses the 0 to 255 scale of Drawable.setAlpha, where 0 makes the toolbar background fully
        // transparent and 255 fully opaque.
        if (mToolbarBackground != null) {
            mToolbarBackground.setAlpha(alpha);
        }
    }

    @Override
    public void onConfigurationFetched(PWAppConfiguration pwAppConfiguration, boolean requiresForceUpgrade) {
        // Both conditions must hold, so a callback after onPause, or one without a required
        // upgrade, shows nothing.
        if (mIsRunning && requiresForceUpgrade) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseDrawerActivity.this);
            builder.setTitle(R.string.force_upgrade_prompt_title);
            builder.setMessage(R.string.force_upgrade_prompt_message);
            builder.setPositiveButton(R.string.force_upgrade_prompt_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStoreURL();
                }
            });
            // With cancel disabled and openStoreURL as the only button, back presses and outside
            // taps cannot dismiss the prompt.
            builder.setCancelable(false);

            builder.create().show();
        }
    }

    @Override
    public void onConfigurationFetchFailed() {
        // Intentionally left blank
    }

    public void openStoreURL() {
        // Reads the configuration cached by the earlier fetch, not the object passed to
        // onConfigurationFetched.
        String storeUrl = PWAppKit.getInstance().getCachedConfiguration(this).getStoreURL();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        startActivity(intent);

        // Finishing after the store intent starts removes this activity from the back stack.
        finish();
    }
}
