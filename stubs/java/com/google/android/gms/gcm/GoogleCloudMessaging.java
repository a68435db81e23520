/*
 * Stand-in for Google Cloud Messaging (Play services' push service, not served here). It hands
 * out a new token for each registration and reads a message's type from its intent, as GCM does;
 * it reaches no server. Like GCM, its blocking calls refuse the main thread (MAIN_THREAD).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final Context context;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Registers the app for the given senders and returns its registration token. */
    public String register(String... senderIds) throws IOException {
        checkNotMainThread();
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        registrationId = context.getPackageName() + ":" + String.join(",", senderIds) + ":" + UUID.randomUUID();
        return registrationId;
    }

    /** Drops the registration; the token is no longer valid. */
    public void unregister() throws IOException {
        checkNotMainThread();
        registrationId = null;
    }

    private static void checkNotMainThread() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
    }

    /** The type of a received message: its "message_type" extra, a plain message when none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
