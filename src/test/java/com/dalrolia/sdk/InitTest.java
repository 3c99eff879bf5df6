package com.dalrolia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Button;

import com.dalrolia.sdk.example.GameActivity;
import com.dalrolia.sdk.standin.StandInBackend;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Test
    public void initializeShowsTheLoginDialogWithTheGameInfo() {
        GosuTestSupport.launch(GameActivity.CLIENT_ID);
        DialogMain login = GosuTestSupport.awaitLoginDialog();

        String[] texts = new String[4];
        // The login dialog's buttons carry the ids 1 to 4, in the order Facebook, Google, ID,
        // guest; id 4 is the guest button clicked in later tests.
        for (int id = 1; id <= 4; id++)
            texts[id - 1] = ((Button) login.findViewById(id)).getText().toString();
        assertEquals(Arrays.asList("Login with Facebook", "Login with Google", "Login with ID", "Play as Guest"),
                Arrays.asList(texts));
        // These constants are filled from the config the backend returns for this client id.
        assertEquals("1001", GosuSDKConstant.service_id);
        assertEquals(GameActivity.CLIENT_ID, GosuSDKConstant.client_id);
        assertEquals(Arrays.asList("gem_100", "gem_500"), GosuSDKConstant.iap_product_ids);
    }

    @Test
    public void guestLoginReachesTheGame() {
        GameActivity game = GosuTestSupport.launch(GameActivity.CLIENT_ID);
        DialogMain login = GosuTestSupport.awaitLoginDialog();

        // Counted before the click, since the backend keeps requests from earlier tests; exactly
        // one more registration must follow.
        int guests = StandInBackend.requests("/Account/RegisterForMobile").size();
        login.findViewById(4).performClick();
        GosuTestSupport.await("the security step", () -> ShadowDialog.getLatestDialog() instanceof DialogSecurity);
        Dialog security = ShadowDialog.getLatestDialog();
        assertTrue("a guest has no phone: the notice shows", security.isShowing());
        // A guest account has no phone, so the security notice shows and its first button leads on
        // to the game's listener.
        GosuTestSupport.firstButton(security).performClick();
        GosuTestSupport.await("the game's listener", () -> !game.log.isEmpty());

        String token = GosuSDKUtils.getAccessToken(game);
        assertTrue(token.length() > 0);
        // The game logs "login", the user id and the user name, the name here being a generated
        // guest name.
        assertEquals("login " + GosuSDKConstant.response_userid + " " + GosuSDKConstant.username, game.log.get(0));
        assertTrue(GosuSDKConstant.username.startsWith("guest"));
        assertTrue(GosuSDKConstant.isGuest);
        assertEquals(guests + 1, StandInBackend.requests("/Account/RegisterForMobile").size());
    }

    @Test
    public void aRefusedGuestRegistrationShowsTheError() {
        // The backend refuses guest registration for "closed-game".
        GameActivity game = GosuTestSupport.launch("closed-game");
        DialogMain login = GosuTestSupport.awaitLoginDialog();

        login.findViewById(4).performClick();
        // ProgressDialog is a subclass of AlertDialog, so the loading dialog is skipped to reach
        // the error.
        GosuTestSupport.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Play as guest fail, please try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(login.isShowing());
        assertTrue(game.log.isEmpty());
        // Every dialog shown so far is checked, so a ProgressDialog still open would fail.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertTrue("the loading dialog is gone", !(d instanceof ProgressDialog) || !d.isShowing());
    }

    @Test
    public void aFailedConfigRequestTellsTheGame() {
        String data = System.getProperty("standin.data");
        // A data path with no files makes the config request fail; finally restores the property
        // so later tests get their config.
        System.setProperty("standin.data", data + "/missing");
        try {
            GameActivity game = GosuTestSupport.launch(GameActivity.CLIENT_ID);
            GosuTestSupport.await("the game's listener", () -> !game.log.isEmpty());
            // The list's toString of its one entry.
            assertEquals("[login failed]", game.log.toString());
        } finally {
            System.setProperty("standin.data", data);
        }
    }

    @Test
    public void anyCallBeforeInitializeThrows() {
        // Cleared by hand, as no launch runs in this test; a login call and a product call both
        // throw IllegalStateException.
        Gosu.isInitialized = false;
        assertThrows(IllegalStateException.class, () -> Gosu.getSharedInstance().showLogin(null));
        assertThrows(IllegalStateException.class, () -> Gosu.getSharedInstance().getAllProductDetails());
    }

    @Test
    public void anUnknownClientIdShowsTheServersMessage() {
        GosuTestSupport.launch("no-such-game");
        GosuTestSupport.await("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // An unknown client id gets an error alert whose message includes the id, and no login
        // dialog follows.
        assertEquals("GOSU SDK Error Initialize!", shadowOf(error).getTitle().toString());
        assertTrue(shadowOf(error).getMessage().toString().contains("no-such-game"));
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof DialogMain));
    }
}
