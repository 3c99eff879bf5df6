/*
 * Stand-in for AppsFlyer's AppsFlyerLib (com.appsflyer:af-android-sdk, an AAR this build cannot use).
 * It writes what it is given to the log and keeps it, one readable line each, in `logged` for tests.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static AppsFlyerLib instance;
    /** What was logged, e.g. "start <devKey>", "logEvent login {content=a, ...}". */
    public static final List<String> logged = new ArrayList<String>();

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null)
            instance = new AppsFlyerLib();
        return instance;
    }

    public void start(Application application, String devKey) {
        record("start " + devKey);
    }

    public void updateServerUninstallToken(Context context, String token) {
        record("updateServerUninstallToken " + token);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // A null map throws here, although AppsFlyer accepts null event values.
        record("logEvent " + eventName + " " + new TreeMap<String, Object>(eventValues));
    }

    private static void record(String line) {
        Log.i(TAG, line);
        logged.add(line);
    }
}
