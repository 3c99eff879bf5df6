/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging, an AAR this build cannot use).
 * Topic (un)subscriptions succeed for a valid topic name and fail with a message for an invalid one.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return topicTask("subscribe", topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return topicTask("unsubscribe", topic);
    }

    private static Task<Void> topicTask(String what, String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            String message = "Invalid topic name: \"" + topic + "\" does not match the allowed format "
                    + TOPIC.pattern() + ".";
            Log.w(TAG, what + " failed: " + message);
            return Task.forException(new IllegalArgumentException(message));
        }
        Log.i(TAG, what + " " + topic);
        // A valid topic succeeds at once with no server call, while the real task completes only
        // after the request reaches the server.
        return Task.forResult(null);
    }
}
