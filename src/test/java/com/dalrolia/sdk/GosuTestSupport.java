/*
 * Helpers shared by the Robolectric tests: launch starts the backend and the example game signed
 * out, await pumps the main looper until a condition holds, and firstButton finds a dialog's first
 * Button. Tests call launch first, then await the dialog or listener call they expect.
 */
package com.dalrolia.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalrolia.sdk.example.GameActivity;
import com.dalrolia.sdk.standin.StandInBackend;
import com.dalrolia.sdk.utils.GosuSDKUtils;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the stand-in backend, the example game, and waiting on the main looper. */
public final class GosuTestSupport {
    private GosuTestSupport() {
    }

    /** Starts the stand-in backend, clears the saved login, and launches the example game with this client id. */
    public static GameActivity launch(String clientId) {
        StandInBackend.start();
        // An empty saved token makes the game start signed out, so login begins from the login
        // dialog.
        GosuSDKUtils.saveAccessToken(RuntimeEnvironment.getApplication(), "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra(GameActivity.EXTRA_CLIENT_ID, clientId);
        // setup() takes the activity through create, start and resume, so the game's own start-up
        // code has run when this returns.
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /** Waits for the login dialog that showLogin shows once the config has come. */
    public static DialogMain awaitLoginDialog() {
        await("the login dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogMain
                && ShadowDialog.getLatestDialog().isShowing());
        return (DialogMain) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(String what, BooleanSupplier condition) {
        // Measured on the wall clock, not the shadow clock, so the ten seconds pass even when
        // nothing moves Robolectric's time.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task already posted to the main looper before each check, so callbacks
            // posted from other threads get handled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("timed out waiting for " + what);
            try {
                // A short real sleep gives other threads time to post their work before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first Button in a dialog's views. */
    public static Button firstButton(Dialog dialog) {
        return firstButton(dialog.getWindow().getDecorView());
    }

    private static Button firstButton(View view) {
        if (view instanceof Button)
            return (Button) view;
        // The loop condition skips views that aren't ViewGroups; the search is depth-first and the
        // first Button wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button b = firstButton(((ViewGroup) view).getChildAt(i));
            if (b != null)
                return b;
        }
        return null;
    }
}
