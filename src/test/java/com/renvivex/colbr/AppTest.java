package com.renvivex.colbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvofen.alerts.PwAlertsRegister;
import com.dorvofen.alerts.models.PwAlertExtras;
import com.renvivex.colbr.activity.LaunchActivity;
import com.renvivex.colbr.core.AnalyticsManager;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.service.FeedSyncService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static StubServer server;

    /** Up before each test's App starts. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(new File("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersForAlertsAndAPushShowsANotification() throws Exception {
        TestWait.until(() -> PwAlertsRegister.hasRegistered(app));

        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", PwAlertsRegister.getGCMSenderID(app))
                .putExtra(PwAlertExtras.KEY_ALERT, "A new episode is up"), null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent message = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), message.getComponent().getClassName());

        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        service.onStartCommand(message, 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestWait.until(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new episode is up", shadowOf(notification).getContentText());
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void contentUpdatesAreScheduledHourly() {
        app.scheduleContentUpdates();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FeedSyncService.class.getName(), fetch.getComponent().getClassName());
    }

    @Test
    public void offlineFollowsTheConnection() {
        assertFalse(app.isOffline());
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(app.isOffline());
    }

    @Test
    public void sharesNameKnownApps() {
        assertEquals("Twitter", AnalyticsManager.getKnownAppName("com.twitter.android"));
        assertEquals("org.example.reader", AnalyticsManager.getKnownAppName("org.example.reader"));
    }
}
