package com.dorvofen.appkit.configuration.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration: where the store lists it, where feedback goes, and the oldest app
 * version still allowed to run.
 */
public class PWAppConfiguration {

    private final String mStoreURL;
    private final String mFeedbackSupportEmail;
    private final String mMinimumVersion;

    private PWAppConfiguration(JSONObject json) {
        mStoreURL = json.optString("storeURL", null);
        mFeedbackSupportEmail = json.optString("feedbackSupportEmail", null);
        mMinimumVersion = json.optString("minimumVersion", null);
    }

    public static PWAppConfiguration fromJson(String json) throws JSONException {
        return new PWAppConfiguration(new JSONObject(json));
    }

    public String getStoreURL() {
        return mStoreURL;
    }

    public String getFeedbackSupportEmail() {
        return mFeedbackSupportEmail;
    }

    public String getMinimumVersion() {
        return mMinimumVersion;
    }
}
