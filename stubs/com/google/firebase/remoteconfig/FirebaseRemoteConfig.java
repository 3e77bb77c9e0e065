// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), written
// for this build. There is no config server: setDefaultsAsync reads the app's defaults file
// (res/xml, <defaultsMap><entry><key/><value/></entry>...</defaultsMap>) through the app's Resources,
// and every getter serves those defaults. fetchAndActivate completes at once and activates nothing.
// Only the members the app calls are here.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.elvotia.app.MainApplication;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static final String TAG = "FirebaseRemoteConfig";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Replaces the defaults with the entries of the given XML resource. The file is read before this
     * returns; the task is already complete (failed if the file cannot be read).
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // getInstance() takes no Context, so the app's own application object supplies the Resources.
        Context context = MainApplication.Companion.get();
        if (context == null) {
            return Tasks.forException(new IllegalStateException("the application is not created yet"));
        }
        Map<String, String> parsed = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String key = null;
            String value = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        parsed.put(key.trim(), value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot read the defaults resource " + resourceId, e);
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        synchronized (this) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        Log.i(TAG, "defaults set: " + parsed.size() + " entries");
        return Tasks.forResult(null);
    }

    /** No server to fetch from: completes at once with false (no new values were activated). */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(Boolean.FALSE);
    }

    /** "" when the key has no value. */
    public synchronized String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /** 0 when the key has no value or the value is not a whole number. */
    public long getLong(String key) {
        String value = getString(key).trim();
        if (value.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, "value of " + key + " is not a number: " + value);
            return 0L;
        }
    }

    /** true for "true", "1", "yes" or "on" (any case); false otherwise, also when the key has no value. */
    public boolean getBoolean(String key) {
        String value = getString(key).trim().toLowerCase(java.util.Locale.ROOT);
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
