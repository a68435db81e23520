/*
 * Downloads a JSON object that maps section names to image URLs, stores each pair in App's
 * persistent image cache, then tells local listeners with ACTION_NOTIFY. The work runs on the
 * IntentService worker thread, with one request per started intent.
 */
package com.renvivex.colbr.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renvivex.colbr.R;
import com.renvivex.colbr.core.App;
import com.renvivex.colbr.util.PersistentCache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/**
 * Fetches the background image of each section (TheFeed, AudioListView, VideoListView,
 * AudioDetailView) into App's PersistentCache.
 */
public class MaaSCMESyncService extends IntentService {

    private static final String TAG = MaaSCMESyncService.class.getSimpleName();

    /**
     * Sent locally once the images are stored.
     */
    public static final String ACTION_NOTIFY = "service.maas.cme.ACTION_NOTIFY";

    public MaaSCMESyncService() {
        super(TAG);
    }

    /**
     * Each call queues one more sync, and IntentService runs queued intents one after another.
     */
    public static void syncBackgroundImages(Context context) {
        context.startService(new Intent(context, MaaSCMESyncService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String url = getString(R.string.background_images_url);
            Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
            if (!response.isSuccessful()) {
                throw new IOException(url + " answered " + response.code());
            }
            // The body is read whole as a string. Each top-level key is taken as a section and its
            // value as that section's image URL.
            JSONObject images = new JSONObject(response.body().string());
            PersistentCache cache = ((App) getApplication()).getPersistentImageCache();
            for (Iterator<String> sections = images.keys(); sections.hasNext(); ) {
                String section = sections.next();
                // Entries are saved one at a time, so a failure partway through leaves the earlier
                // sections stored but sends no broadcast.
                cache.saveImageURL(section, images.getString(section));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_NOTIFY));
        } catch (Exception e) {
            // No broadcast: the screens that asked would ask again.
            Log.e(TAG, "Background image sync failed", e);
        }
    }
}
