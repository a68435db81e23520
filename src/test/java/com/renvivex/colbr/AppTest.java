/*
 * Runs the real App under Robolectric against one StubServer that serves stubs/data for the whole
 * class. The push test waits for alert registration and hands a GCM receive intent straight to
 * GCMIntentService. It then checks that the notification it posts carries the alert text and opens
 * LaunchActivity. The other test schedules content updates and inspects the repeating alarm that
 * starts FeedSyncService.
 */
package com.renvivex.colbr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dorvofen.alerts.PwAlertsRegister;
import com.dorvofen.alerts.models.PwAlertExtras;
import com.renvivex.colbr.activity.LaunchActivity;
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

    /**
     * The cast holds because Robolectric builds the application class that the manifest names.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersForAlertsAndAPushShowsANotification() throws Exception {
        // Registration finishes off the main thread, so the test waits for it before delivering a
        // message.
        TestWait.until(() -> PwAlertsRegister.hasRegistered(app));

        // GCM's message as the manifest's receiver hands it on (PwAlertsTest covers the receiver).
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", PwAlertsRegister.getGCMSenderID(app))
                .putExtra(PwAlertExtras.KEY_ALERT, "A new episode is up");
        // setupService creates the service, and onStartCommand is then called directly with the
        // message and start id 1.
        GCMIntentService service = Robolectric.setupService(GCMIntentService.class);
        service.onStartCommand(message, 0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted asynchronously, so the test waits until exactly one is
        // present.
        TestWait.until(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new episode is up", shadowOf(notification).getContentText());
        // The notification's content intent must open the launcher activity.
        assertEquals(LaunchActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void contentUpdatesAreScheduledHourly() {
        // Called directly, so the alarm checked below is the one this call sets.
        app.scheduleContentUpdates();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        // The alarm repeats every hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The alarm's PendingIntent targets the feed sync service.
        Intent fetch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FeedSyncService.class.getName(), fetch.getComponent().getClassName());
    }
}
