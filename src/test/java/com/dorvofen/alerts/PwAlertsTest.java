/*
 * Robolectric tests that drive the alerts module end to end against a StubServer that serves
 * canned responses from stubs/data. Each test starts the module through PwCoreSession.start and
 * waits on a polling helper for the background work. It then checks the HTTP requests the stub
 * recorded and the state reported by PwAlertsRegister and PwAlertsSubscriptions. The cases cover
 * registration and relaunch, opting out, running with no server or no network, GCM message
 * delivery, subscription storage, push extra data and click analytics.
 */
package com.dorvofen.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.dorvofen.alerts.models.PwAlertExtras;
import com.dorvofen.alerts.models.PwSubscription;
import com.dorvofen.core.PwCoreModule;
import com.dorvofen.core.PwCoreSession;
import com.dorvofen.core.internal.ServerUtilities;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
// The SDK on its own: the app's App would start the SDK itself.
@Config(application = Application.class)
public class PwAlertsTest {

    /**
     * Must equal the sender id in the stubbed GCM settings; the tests compare against it and
     * deliver messages from it.
     */
    private static final String SENDER_ID = "481516234200";

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server for each test, so the recorded request counts start at zero.
        server = new StubServer(new File("stubs/data"));
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app's start-up call; the alerts module registers the device in the background. */
    private PwCoreSession startAndRegister() throws Exception {
        PwCoreSession session = PwCoreSession.start(app, PwAlertsModule.getInstance());
        // Registration finishes on a background thread, so the helper blocks until the register
        // reports it.
        waitFor(() -> PwAlertsRegister.hasRegistered(app));
        return session;
    }

    /**
     * Polls every 20 ms and fails with an AssertionError after 10 seconds. The condition is
     * checked before the first sleep, so one that is already true returns at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    private JSONObject lastPost(String path) throws Exception {
        List<StubServer.Request> posts = server.requests("POST", path);
        // Takes the most recent POST to the path. With none recorded, the index is -1 and get
        // throws.
        return new JSONObject(posts.get(posts.size() - 1).body);
    }

    @Test
    public void startRegistersTheDeviceAndRelaunchRepostsItsToken() throws Exception {
        PwCoreSession session = startAndRegister();

        // Exactly one settings fetch on the first start.
        assertEquals(1, server.requests("GET", "/s3/com.renvivex.colbr/config/gcmsettings.json").size());
        assertEquals(SENDER_ID, PwAlertsRegister.getGCMSenderID(app));
        JSONObject body = lastPost("/api/registrations");
        String token = PwAlertsRegister.deviceGCMToken(app);
        assertEquals(token, body.getString("deviceToken"));
        assertTrue(body.getBoolean("isOptIn"));
        assertEquals("com.renvivex.colbr", body.getString("applicationId"));
        // The posted device id must match the one the core session holds.
        assertEquals(session.getSessionData().getDeviceId(), body.getString("deviceId"));

        // The next launch posts the stored token again without asking GCM for a new one.
        PwCoreSession.start(app, PwAlertsModule.getInstance());
        // Waits for the second registration post.
        waitFor(() -> server.requests("POST", "/api/registrations").size() == 2);
        assertEquals(token, lastPost("/api/registrations").getString("deviceToken"));
        // The settings GET count is still one, so the relaunch reuses the stored settings.
        assertEquals(1, server.requests("GET", "/s3/com.renvivex.colbr/config/gcmsettings.json").size());
    }

    @Test
    public void unregisterPostsTheOptOut() throws Exception {
        startAndRegister();

        // Called on the main thread; GCM's blocking unregister runs in the background.
        PwAlertsRegister.unregister(app);

        waitFor(() -> !PwAlertsRegister.hasRegistered(app));
        assertFalse(lastPost("/api/registrations").getBoolean("isOptIn"));
        // After opting out, the start-call state reads STATE_UNREGISTER.
        assertEquals(PwAlertsRegister.STATE_UNREGISTER, PwAlertsRegister.getStartCalls(app));
    }

    @Test
    public void registrationWithoutTheServerLeavesTheDeviceUnregistered() throws Exception {
        // With the server down before start, the settings fetch and everything after it fail.
        server.stop();
        PwCoreSession.start(app, PwAlertsModule.getInstance());
        waitFor(() -> ShadowLog.getLogsForTag("PwAlertsRegister").stream()
                .anyMatch(log -> log.msg.startsWith("There was an issue registering")));

        assertFalse(PwAlertsRegister.hasRegistered(app));
        // The failure is only logged: there is no registration flag and no stored token.
        assertNull(PwAlertsRegister.deviceGCMToken(app));

        // The GCM settings come from the HTTP cache, and the post fails: logged, not thrown.
        server = new StubServer(new File("stubs/data"));
        // A one-hour TTL lets the ServerUtilities.get below put the settings response into the
        // HTTP cache while the server is still up.
        PwCoreModule.getInstance().setModuleHttpCacheTtl(3600);
        try {
            ServerUtilities.get(app, com.dorvofen.alerts.Config.S3_URL + "/com.renvivex.colbr/config/gcmsettings.json");
            // Stopping the server now leaves only the cache to answer the settings request.
            // Clearing the log makes the wait below look for a new failure message.
            server.stop();
            ShadowLog.clear();
            PwCoreSession.start(app, PwAlertsModule.getInstance());
            waitFor(() -> ShadowLog.getLogsForTag("PwAlertsRegister").stream()
                    .anyMatch(log -> log.msg.startsWith("There was an issue registering")));
        } finally {
            // Reset to 0 in finally so the cache TTL on the shared module does not carry into
            // other tests.
            PwCoreModule.getInstance().setModuleHttpCacheTtl(0);
        }
        // The sender id came from the cache, yet registration still fails because the post cannot
        // reach the server.
        assertEquals(SENDER_ID, PwAlertsRegister.getGCMSenderID(app));
        assertFalse(PwAlertsRegister.hasRegistered(app));
        // A running server again, so tearDown has one to stop.
        server = new StubServer(new File("stubs/data"));
    }

    @Test
    public void registrationWithoutAConnectionAsksNoServer() throws Exception {
        // With no active network, the module is expected to log and stop before making any
        // request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PwCoreSession.start(app, PwAlertsModule.getInstance());
        waitFor(() -> ShadowLog.getLogsForTag("PwAlertsRegister").stream()
                .anyMatch(log -> log.msg.startsWith("There is no network connection")));

        assertFalse(PwAlertsRegister.hasRegistered(app));
        // Not even the settings are requested.
        assertTrue(server.requests("GET", "/s3/com.renvivex.colbr/config/gcmsettings.json").isEmpty());
    }

    /** GCM delivers a message as an ordered broadcast to the manifest's receiver. */
    private void deliver(String from) {
        // Sends an ordered broadcast with no required permission. Idling the main looper runs the
        // receiver before the assertions.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", from).putExtra(PwAlertExtras.KEY_ALERT, "New episode"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverStartsTheIntentServiceOnlyForTheSender() throws Exception {
        deliver(SENDER_ID);
        // Before registration, a message even from SENDER_ID starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        startAndRegister();
        deliver("1");
        // A sender other than the registered one is ignored as well.
        assertNull(shadowOf(app).getNextStartedService());

        deliver(SENDER_ID);
        Intent started = shadowOf(app).getNextStartedService();
        // Only now is the app's GCMIntentService started, and the alert text is passed through to
        // it.
        assertEquals("com.renvivex.colbr.GCMIntentService", started.getComponent().getClassName());
        assertEquals("New episode", started.getStringExtra(PwAlertExtras.KEY_ALERT));
    }

    @Test
    public void subscriptionsAreSavedAndReadBackWithTheirLocalState() throws Exception {
        startAndRegister();

        List<PwSubscription> groups = PwAlertsSubscriptions.getSubscriptionGroups(app);
        // The stub defines two groups, and the first child of the first group is news.breaking,
        // unsubscribed at the start.
        assertEquals(2, groups.size());
        PwSubscription breaking = groups.get(0).getChildren().get(0);
        assertEquals("news.breaking", breaking.getId());
        assertFalse(breaking.isSubscribed());

        breaking.setIsSubscribed(true);
        PwAlertsSubscriptions.saveSubscriptions(app, groups);

        JSONObject body = lastPost("/api/subscriptions");
        // Only subscribed ids are posted, along with the device token.
        assertEquals("[\"news.breaking\"]", body.getJSONArray("subscriptions").toString());
        assertEquals(PwAlertsRegister.deviceGCMToken(app), body.getString("deviceToken"));
        groups = PwAlertsSubscriptions.getSubscriptionGroups(app);
        assertTrue(groups.get(0).getChildren().get(0).isSubscribed());
        // Subscribing one child does not mark its group as subscribed.
        assertFalse(groups.get(0).isSubscribed());

        PwAlertsSubscriptions.clearSubscriptionLocalStore(app);
        groups = PwAlertsSubscriptions.getSubscriptionGroups(app);
        // Clearing the local store drops the saved state, so the child reads as unsubscribed
        // again.
        assertFalse(groups.get(0).getChildren().get(0).isSubscribed());
    }

    @Test
    public void subscriptionsAreNotSavedBeforeRegistration() throws Exception {
        PwSubscription subscription = new PwSubscription();
        subscription.setId("episodes");
        subscription.setIsSubscribed(true);

        PwAlertsSubscriptions.saveSubscriptions(app, java.util.Collections.singletonList(subscription));

        // With no registration, saving posts nothing.
        assertTrue(server.requests("POST", "/api/subscriptions").isEmpty());
    }

    /**
     * Builds the extras the way a pushed bundle would carry them, through parseExtra.
     */
    private static PwAlertExtras extras(String dataPushType, String pid) {
        Bundle bundle = new Bundle();
        bundle.putString(PwAlertExtras.KEY_DATA_PUSH_TYPE, dataPushType);
        bundle.putString(PwAlertExtras.KEY_DATA_PID, pid);
        PwAlertExtras extras = new PwAlertExtras();
        extras.parseExtra(bundle);
        return extras;
    }

    @Test
    public void extraDataIsFetchedByDataPushType() throws Exception {
        startAndRegister();

        // Push types 0 and 2 fetch extra data from the stub for the given pid; type 1 yields null.
        assertEquals("episode", PwAlertsIntentService.getExtraData(app, extras("0", "7")).getString("type"));
        assertNull(PwAlertsIntentService.getExtraData(app, extras("1", "7")));
        assertEquals("custom", PwAlertsIntentService.getExtraData(app, extras("2", "9")).getString("type"));
    }

    @Test
    public void positiveClickIsSentWithTheLocation() throws Exception {
        startAndRegister();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(40.76);
        location.setLongitude(-73.98);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Robolectric reports this fix as the network provider's last known location.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        PwAlertsRegister.sendPositiveClick(app, "7");

        // The click is sent in the background, so the test waits for the analytics post.
        waitFor(() -> !server.requests("POST", "/api/analytics").isEmpty());
        JSONObject body = lastPost("/api/analytics");
        assertEquals("7", body.getString("pid"));
        // Coordinates are compared within 0.001 to allow for rounding when doubles go through
        // JSON.
        assertEquals(40.76, body.getDouble("latitude"), 0.001);
        assertEquals(-73.98, body.getDouble("longitude"), 0.001);
    }
}
