/*
 * Drives one guest login end to end. GosuTestSupport launches GameActivity and waits for the first
 * login dialog. The test then prints and clicks that dialog's views by id, waits until the newest
 * dialog is a DialogSecurity and presses its first button if it is on screen. Finally it waits for
 * GameActivity.log to gain the line written by loginListener.
 */
package com.dalrolia.sdk.example;

import android.app.Dialog;
import android.widget.Button;

import com.dalrolia.sdk.DialogSecurity;
import com.dalrolia.sdk.GosuTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric: starts the stand-in backend, launches the example game, prints the login dialog's
 * buttons, presses "Play as Guest" and prints what the game's listener was told.
 * Run: mvn -q test -Dtest=ExampleLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() {
        GameActivity game = GosuTestSupport.launch(GameActivity.CLIENT_ID);
        Dialog login = GosuTestSupport.awaitLoginDialog();
        for (int id = 1; id <= 4; id++)
            System.out.println("login dialog button: " + ((Button) login.findViewById(id)).getText());

        login.findViewById(4).performClick();
        GosuTestSupport.await("the security step", () -> ShadowDialog.getLatestDialog() instanceof DialogSecurity);
        Dialog security = ShadowDialog.getLatestDialog();
        // DialogSecurity.show() skips the notice when SmsStatus is not 0 and calls goOn at once,
        // which dismisses the dialog and tells the listener, so there may be nothing here to
        // press.
        if (security.isShowing()) {
            Button goOn = GosuTestSupport.firstButton(security);
            System.out.println("security notice, pressing: " + goOn.getText());
            goOn.performClick();
        }
        GosuTestSupport.await("the game's listener", () -> !game.log.isEmpty());
        System.out.println("the game's listener was told: " + game.log);
    }
}
