/*
 * Turns each alert the app receives into a system notification that shows the alert's text and
 * opens LaunchActivity when tapped. Deleted or undelivered alerts are only logged.
 */
package com.renvivex.colbr;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dorvofen.alerts.PwAlertsIntentService;
import com.dorvofen.alerts.models.PwAlertExtras;
import com.renvivex.colbr.activity.LaunchActivity;

/**
 * Shows each push alert as a notification that opens the app.
 */
public class GCMIntentService extends PwAlertsIntentService {

    private static final String TAG = "GCMIntentService";
    /**
     * A single fixed id, so each new alert replaces the earlier notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = 7001;

    public GCMIntentService() {
        super(TAG);
    }

    @Override
    public void onMessage(Context context, PwAlertExtras extras) {
        // NEW_TASK is needed because the notification starts the activity from outside any task.
        Intent open = new Intent(context, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras; auto-cancel removes the notification once tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_notification_24)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(extras.getAlert())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public void onDelete(Context context, Intent intent) {
        Log.i(TAG, "Pending alerts were deleted on the server");
    }

    @Override
    public void onError(Context context, Intent intent) {
        Log.e(TAG, "An alert could not be delivered");
    }
}
