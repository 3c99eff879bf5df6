/*
 * Stand-in for the Facebook SDK's CallbackManager (the SDK is an AAR this build cannot use).
 * It takes the result of the login Activity that LoginButton starts (request code LoginButton.REQUEST_CODE) and hands
 * it to the login callback; a result that comes before a callback is registered is kept and handed on registration.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;
    private boolean pending;
    private int pendingResultCode;
    private Intent pendingData;

    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginButton.REQUEST_CODE)
            return false;
        FacebookCallback<LoginResult> callback;
        synchronized (this) {
            callback = loginCallback;
            // Only the latest early result is kept until a callback registers; the SDK's
            // CallbackManager does not hold results that arrive before a callback is registered.
            pending = callback == null;
            pendingResultCode = resultCode;
            pendingData = data;
        }
        if (callback != null)
            deliver(callback, resultCode, data);
        return true;
    }

    /** Called by LoginButton.registerCallback, on any thread. */
    public void registerLoginCallback(final FacebookCallback<LoginResult> callback) {
        final int resultCode;
        final Intent data;
        synchronized (this) {
            loginCallback = callback;
            if (!pending)
                return;
            pending = false;
            resultCode = pendingResultCode;
            data = pendingData;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                deliver(callback, resultCode, data);
            }
        });
    }

    private static void deliver(FacebookCallback<LoginResult> callback, int resultCode, Intent data) {
        if (data != null && data.hasExtra(LoginButton.EXTRA_ERROR)) {
            callback.onError(new FacebookException(data.getStringExtra(LoginButton.EXTRA_ERROR)));
        } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(LoginButton.EXTRA_USER_ID)) {
            JSONObject profile = new JSONObject();
            try {
                profile.put("id", data.getStringExtra(LoginButton.EXTRA_USER_ID));
                profile.putOpt("name", data.getStringExtra(LoginButton.EXTRA_NAME));
                profile.putOpt("email", data.getStringExtra(LoginButton.EXTRA_EMAIL));
            } catch (JSONException e) {
                callback.onError(new FacebookException(e.getMessage()));
                return;
            }
            AccessToken token = new AccessToken(UUID.randomUUID().toString(), profile);
            AccessToken.setCurrentAccessToken(token);
            // This LoginResult is empty, unlike the SDK's, which carries the new AccessToken and
            // the granted permissions.
            callback.onSuccess(new LoginResult());
        } else {
            callback.onCancel();
        }
    }
}
