/*
 * Robolectric tests that drive the launch screen, the drawer screen with its sections and
 * settings, and the web viewer. The launch-flow tests start a StubServer over a chosen folder,
 * build an activity, wait for its background work, then read what Robolectric recorded: started
 * activities and services, dialogs, toasts and alarms. The drawer tests tap the navigation list
 * through tapDrawer, then read the section title and the fragment in the container through
 * sectionTitle and shown. Started intents are taken with getNextStartedActivity, so each assertion
 * sees the next recorded start in order.
 */
package com.renvivex.colbr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvofen.appkit.core.PWAppKitTest;
import com.renvivex.colbr.R;
import com.renvivex.colbr.TestWait;
import com.renvivex.colbr.fragment.FeedFragment;
import com.renvivex.colbr.fragment.SettingsFragment;
import com.renvivex.colbr.service.MaaSCMESyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndDrawerTest {

    /**
     * Gives each test a fresh directory, which serveConfiguration fills or which is served as it
     * is.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by tests that need the network and null otherwise, which is why tearDown checks it
     * before stopping.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Runs AsyncTask work inline on the calling thread, so tasks the activities start finish
        // before the next step instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds LaunchActivity through create, start and resume, then blocks until it has either
     * started an activity or shown a dialog, the two outcomes the tests below check.
     * peekNextStartedActivity leaves the intent queued, so callers can still take it with
     * getNextStartedActivity.
     */
    private LaunchActivity launch() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        TestWait.until(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return launch;
    }

    @Test
    public void launchOpensTheMainScreenAndStartsTheSyncs() throws Exception {
        server = new StubServer(new File("stubs/data"));
        LaunchActivity launch = launch();

        // A successful launch starts the drawer screen first, finishes itself, starts the sync
        // service and schedules exactly one alarm.
        assertEquals(BaseDrawerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launch.isFinishing());
        assertEquals(MaaSCMESyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
    }

    @Test
    public void aFetchFailureStillOpensTheMainScreen() throws Exception {
        // The server has no configuration: it answers 404.
        server = new StubServer(folder.getRoot());
        launch();

        // Exactly one request for the configuration, so the failed fetch is not retried before the
        // launch moves on.
        assertEquals(1, server.requests("GET", "/appkit/configuration.json").size());
        assertEquals(BaseDrawerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aForcedUpgradeOnlyLeadsToTheStore() throws Exception {
        // Version 9.0 is above the app's own 1.0, which the settings test reads back, so the
        // launch shows the upgrade dialog instead of moving on.
        server = PWAppKitTest.serveConfiguration(folder.getRoot(), "9.0");
        LaunchActivity launch = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be dismissed and nothing has been started yet, so the launch is held
        // at the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(app).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click handling queued on the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent names this app's package, and the launch screen finishes behind it.
        assertEquals("market://details?id=com.renvivex.colbr", store.getDataString());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void theMainScreenChecksForAnUpgradeAndTheConnectionOnResume() throws Exception {
        // The app is 1.0.
        server = PWAppKitTest.serveConfiguration(folder.getRoot(), "1.0.1");
        // The drawer screen fetches the configuration on its own as well; 1.0.1 is above 1.0 in
        // its third part, so the upgrade dialog appears here too.
        ActivityController<BaseDrawerActivity> main = Robolectric.buildActivity(BaseDrawerActivity.class).setup();
        TestWait.until(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // With no active network, the resume below must warn with a toast and still start the sync
        // service.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        main.pause().resume();
        assertEquals(app.getString(R.string.prompt_no_connection), ShadowToast.getTextOfLatestToast());
        // getAllStartedServices holds every start since setup, so the sync service is searched for
        // anywhere in it rather than taken as the next start.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> MaaSCMESyncService.class.getName().equals(started.getComponent().getClassName())));
    }

    private static void tapDrawer(BaseDrawerActivity activity, int position) {
        // The drawer fragment lives in the support fragment manager, and its root view is the
        // ListView. The item id passed is the adapter's own id for that position.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        // Runs the fragment transactions and title changes that the click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // Sixty 16 ms frames move the clock about 960 ms, and computeScroll after each frame
        // advances the drawer's scroller. The final idle runs anything still posted once the slide
        // ends.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(BaseDrawerActivity activity) {
        // Sections go into the platform fragment manager, not the support one that holds the
        // drawer.
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String sectionTitle(BaseDrawerActivity activity) {
        return ((TextView) activity.findViewById(R.id.sectionTitle)).getText().toString();
    }

    @Test
    public void theDrawerOpensEachSection() {
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        // Lets the first section's fragment transaction run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Feed", sectionTitle(activity));
        // Position 0 is the unfiltered feed, with filter type 0.
        assertEquals(0, shown(activity).getArguments().getInt("arg.filter_type"));

        tapDrawer(activity, 1);
        assertEquals("Audio", sectionTitle(activity));
        assertEquals(FeedFragment.FilterType.AUDIO.getType(), shown(activity).getArguments().getInt("arg.filter_type"));

        tapDrawer(activity, 2);
        assertEquals("Video", sectionTitle(activity));
        assertEquals(FeedFragment.FilterType.VIDEO.getType(), shown(activity).getArguments().getInt("arg.filter_type"));

        tapDrawer(activity, 3);
        // Position 3 starts an outside VIEW intent instead of switching section, so the title
        // asserted below is still the previous section's.
        Intent follow = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals(app.getString(R.string.twitter_url_lateshow), follow.getDataString());
        assertEquals("Video", sectionTitle(activity));

        // The toolbar's button opens the drawer; the picked section's title shows once it closes.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ArrayList<View> button = new ArrayList<>();
        // The navigation button is found by its content description, navigation_drawer_open;
        // get(0) fails if the toolbar has no such view.
        toolbar.findViewsWithText(button, app.getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        button.get(0).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Tapping Settings in the open drawer closes it, swaps in SettingsFragment and sets the
        // toolbar title.
        tapDrawer(activity, 4);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals("Settings", toolbar.getTitle());
    }

    @Test
    public void settingsShowTheVersionOpenLegalPagesAndSendFeedback() {
        BaseDrawerActivity activity = Robolectric.buildActivity(BaseDrawerActivity.class).setup().get();
        tapDrawer(activity, 4);
        PreferenceFragment settings = (PreferenceFragment) shown(activity);
        // The info preference's summary carries the app version, 1.0.
        assertEquals("Version 1.0", settings.findPreference(app.getString(R.string.settings_title_info)).getSummary());
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);

        // Position 1 of the preference list opens the privacy policy in WebViewActivity.
        list.performItemClick(null, 1, 0);
        Intent legal = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), legal.getComponent().getClassName());
        // The recorded intent is passed to a new WebViewActivity to check its title and the URL
        // loaded by the WebView, which is the container's first child.
        WebViewActivity viewer = Robolectric.buildActivity(WebViewActivity.class, legal).setup().get();
        assertEquals("Privacy Policy", ((Toolbar) viewer.findViewById(R.id.toolbar)).getTitle());
        WebView page = (WebView) ((android.view.ViewGroup) viewer.findViewById(R.id.container)).getChildAt(0);
        assertEquals("http://localhost:18080/legal/privacy_policy.html", shadowOf(page).getLastLoadedUrl());

        // Position 5 builds a mailto SENDTO intent whose body text includes the app version.
        list.performItemClick(null, 5, 0);
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        assertEquals("mailto", feedback.getData().getScheme());
        assertEquals("feedback@example.com", feedback.getData().getSchemeSpecificPart());
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: v1.0"));

        // With no e-mail app, the tap opens nothing and the settings stay.
        shadowOf(app).checkActivities(true);
        list.performItemClick(null, 5, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
