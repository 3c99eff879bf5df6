/*
 * A minimal host Activity. onCreate hands Gosu a client id, taken from the launching Intent's
 * client_id extra or CLIENT_ID when that extra is absent, and asks for the login with
 * loginListener, whose two callbacks each append one line to log. The lifecycle overrides pass
 * pause, resume, destroy and activity results on to the Gosu shared instance, so that instance
 * must be initialized before any of them runs.
 */
package com.dalrolia.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrolia.sdk.DialogLoginID;
import com.dalrolia.sdk.Gosu;

import java.util.ArrayList;
import java.util.List;

/** A game's Activity as the SDK expects it: initialize, show the login, forward the Activity's events. */
public class GameActivity extends Activity {
    public static final String CLIENT_ID = "demo-game";
    public static final String EXTRA_CLIENT_ID = "client_id";
    private static final String TAG = "GameActivity";

    /** What the SDK told the game, one line each. */
    public final List<String> log = new ArrayList<String>();

    /**
     * Both callbacks go through log(String), so each result reaches the Android log and also the
     * list that ExampleLauncher polls.
     */
    public final DialogLoginID.OnLoginListener loginListener = new DialogLoginID.OnLoginListener() {
        @Override
        public void onLoginSuccessful(String userID, String userName, String accessToken) {
            log("login " + userID + " " + userName);
        }

        @Override
        public void onLoginFailed() {
            log("login failed");
        }
    };

    public void log(String line) {
        Log.i(TAG, line);
        log.add(line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        Gosu.getSharedInstance().initialize(this, clientId == null ? CLIENT_ID : clientId);
        Gosu.getSharedInstance().showLogin(loginListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Gosu.getSharedInstance().onActivityResult(requestCode, resultCode, data);
        // Every result goes to both Gosu handlers unfiltered, whatever its request code.
        Gosu.getSharedInstance().checkResultForFloatingView(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Gosu.getSharedInstance().gosuSDKOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Gosu.getSharedInstance().gosuSDKOnResume();
    }

    @Override
    protected void onDestroy() {
        Gosu.getSharedInstance().gosuSDKOnDestroy();
        super.onDestroy();
    }
}
