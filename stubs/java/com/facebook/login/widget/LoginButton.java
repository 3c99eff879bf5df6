/*
 * Stand-in for the Facebook SDK's LoginButton (the SDK is an AAR this build cannot use).
 * A click starts the login Activity (ACTION_LOGIN, with the permissions and auth type) for result, request code
 * REQUEST_CODE, from its Activity. The host answers with the EXTRA_* below; CallbackManager reads them.
 */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {
    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final int REQUEST_CODE = 9100;
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_AUTH_TYPE = "auth_type";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ERROR = "error";

    private List<String> permissions = new ArrayList<String>();
    private String authType;

    public LoginButton(Context context) {
        super(context);
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    /** Starts the login Activity, on the main thread. */
    @Override
    public boolean performClick() {
        // super.performClick is never called, so an OnClickListener set on this button does not
        // run; the SDK's button also calls a listener set by the app.
        final Activity activity = (Activity) getContext();
        final Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions))
                .putExtra(EXTRA_AUTH_TYPE, authType);
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.startActivityForResult(intent, REQUEST_CODE);
            }
        });
        return true;
    }
}
