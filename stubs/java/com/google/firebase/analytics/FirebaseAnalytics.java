/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, an AAR this build cannot use).
 * It writes what it is given to the log and keeps it, one readable line each, in `logged` for tests.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    /** What was logged, e.g. "logEvent login {item_id=1, item_name=a}". */
    public static final List<String> logged = new ArrayList<String>();

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
    }

    public static final class Event {
        public static final String LOGIN = "login";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Any event name and parameters are recorded, sorted by key through the TreeMap, whereas the
     * library checks names and parameter limits.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<String, Object>();
        if (params != null)
            for (String key : params.keySet())
                values.put(key, params.get(key));
        record("logEvent " + name + " " + values);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        record("setCurrentScreen " + screenName + " " + screenClassOverride);
    }

    public void setUserProperty(String name, String value) {
        record("setUserProperty " + name + "=" + value);
    }

    public void setUserId(String id) {
        record("setUserId " + id);
    }

    private static void record(String line) {
        Log.i(TAG, line);
        logged.add(line);
    }
}
