// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), written for this
// build. It sends nothing anywhere: each event and user property is written to logcat under the tag
// "FirebaseAnalytics". Only the members the app calls are here.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    /** Standard event names. */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    /** Standard parameter names. */
    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String PROMOTION_NAME = "promotion_name";
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /** params may be null. */
    public void logEvent(String name, Bundle params) {
        StringBuilder sb = new StringBuilder("event ").append(name);
        if (params != null) {
            for (String key : params.keySet()) {
                sb.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, sb.toString());
    }

    /** A null value clears the property. */
    public void setUserProperty(String name, String value) {
        Log.i(TAG, "user property " + name + (value == null ? " cleared" : "=" + value));
    }
}
