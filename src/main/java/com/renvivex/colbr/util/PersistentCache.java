/*
 * Keeps image URLs keyed by image id in a private SharedPreferences file, so they outlive the
 * process; saving the same id again replaces the earlier URL.
 */
package com.renvivex.colbr.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistentCache {

    private static final String SHARED_PREFS = "persistent_images";

    private Context context;

    public PersistentCache(Context context) {
        this.context = context.getApplicationContext();
    }

    private SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public void saveImageURL(String imageId, String imageURL) {
        getSharedPreferences().edit().putString(imageId, imageURL).commit();
    }

    public String getImageURL(String imageId) {
        // Returns null when nothing has been saved for the id.
        return getSharedPreferences().getString(imageId, null);
    }

}
