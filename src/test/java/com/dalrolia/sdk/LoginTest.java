/*
 * Drives each login path of the SDK through the example game: Facebook and Google, whose
 * activities the test answers itself, login by ID, a saved token, and logout. setUp signs out of
 * Facebook and Google, resets SmsStatus and relaunches the game signed out; tests then click
 * dialog views by id, answer activities for result, and wait for the game's log, where each
 * successful login adds one "login" entry.
 */
package com.dalrolia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dalrolia.sdk.example.GameActivity;
import com.dalrolia.sdk.standin.StandInBackend;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private GameActivity game;

    @Before
    public void signedOutEverywhere() {
        LoginManager.getInstance().logOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        GosuSDKConstant.SmsStatus = 0;
        game = GosuTestSupport.launch(GameActivity.CLIENT_ID);
    }

    private static Dialog awaitDialog(Class<? extends Dialog> type) {
        // Only the latest dialog counts, and it must be showing, so a dialog left from an earlier
        // step does not satisfy the wait.
        GosuTestSupport.await(type.getSimpleName(), () -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks a view of the dialog a while after the last click (OnSingleClickListener drops quick ones). */
    private static void click(Dialog dialog, int id) {
        // Two seconds on the main looper's clock, which also runs the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        dialog.findViewById(id).performClick();
    }

    /** The message of the error dialog showing, or null. */
    private static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog, a subclass of AlertDialog, is excluded so a loading dialog never reads
        // as an error; a dismissed dialog also gives null.
        return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
    }

    private static void awaitAlert(String message) {
        GosuTestSupport.await(message, () -> message.equals(alert()));
    }

    /** The host's part: answers the Activity the SDK started for result. */
    private void answer(String action, int resultCode, Intent result) {
        IntentForResult[] started = new IntentForResult[1];
        // A one-slot array lets the lambda keep the IntentForResult it took off the queue while
        // polling.
        GosuTestSupport.await(action, () -> (started[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
        assertEquals(action, started[0].intent.getAction());
        // The result is delivered to the game activity for that started intent, as though the
        // started activity had returned.
        shadowOf(game).receiveResult(started[0].intent, resultCode, result);
    }

    /** The security step (its notice clicked through when it shows), then the game's listener. */
    private void awaitLogin(int logged) {
        // logged is the log size before the login: either a new entry appears, or the security
        // notice shows and its first button is clicked before waiting again.
        GosuTestSupport.await("the security step", () -> game.log.size() > logged
                || ShadowDialog.getLatestDialog() instanceof DialogSecurity && ShadowDialog.getLatestDialog().isShowing());
        if (game.log.size() == logged)
            GosuTestSupport.firstButton(ShadowDialog.getLatestDialog()).performClick();
        GosuTestSupport.await("the game's listener", () -> game.log.size() > logged);
    }

    private void loginWithFacebook(DialogMain login, String fbId) {
        click(login, 1);
        // The Facebook answer carries the user id, name and email; the SDK names the user fb_ plus
        // the id.
        answer(LoginButton.ACTION_LOGIN, Activity.RESULT_OK, new Intent().putExtra(LoginButton.EXTRA_USER_ID, fbId)
                .putExtra(LoginButton.EXTRA_NAME, "Test User").putExtra(LoginButton.EXTRA_EMAIL, fbId + "@fb.example"));
        awaitLogin(game.log.size());
    }

    private void loginWithGoogle(DialogMain login, String email) {
        click(login, 2);
        // The Google answer carries an account id and the email the SDK sends to
        // /account/CheckLoginGoogle.
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "g-" + email).putExtra(GoogleSignIn.EXTRA_ACCOUNT_EMAIL, email));
        awaitLogin(game.log.size());
    }

    private String lastLog() {
        return game.log.get(game.log.size() - 1);
    }

    @Test
    public void facebookLoginReachesTheGame_cancelAndErrorDoNot() {
        DialogMain login = (DialogMain) awaitDialog(DialogMain.class);
        click(login, 1);
        // A plain cancel ends quietly; a cancel carrying an error extra shows that text after a
        // fixed prefix.
        answer(LoginButton.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        click(login, 1);
        answer(LoginButton.ACTION_LOGIN, Activity.RESULT_CANCELED, new Intent().putExtra(LoginButton.EXTRA_ERROR, "No network"));
        awaitAlert("Can't login with facebook. No network");
        assertTrue(game.log.isEmpty());

        loginWithFacebook(login, "7001");
        assertEquals("login " + GosuSDKConstant.response_userid + " fb_7001", lastLog());
        // Neither cancel logged anything, so the one entry is the Facebook login.
        assertEquals(1, game.log.size());
    }

    @Test
    public void googleLoginReachesTheGame() {
        loginWithGoogle((DialogMain) awaitDialog(DialogMain.class), "player@gmail.example");
        assertEquals("login " + GosuSDKConstant.response_userid + " player@gmail.example", lastLog());
        List<String> emails = new ArrayList<>();
        StandInBackend.requests("/account/CheckLoginGoogle").forEach(p -> emails.add(p.get("email")));
        // The last CheckLoginGoogle request the backend saw carried the account's email.
        assertEquals("player@gmail.example", emails.get(emails.size() - 1));
    }

    @Test
    public void googleCancelReturnsQuietly_anAccountWithoutEmailShowsTheError() {
        DialogMain login = (DialogMain) awaitDialog(DialogMain.class);
        int checks = StandInBackend.requests("/account/CheckLoginGoogle").size();
        click(login, 2);
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_CANCELED, null);
        // Runs what the cancel posted, then checks that no error alert shows and the login dialog
        // stays open.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alert());
        assertTrue(login.isShowing());

        click(login, 2);
        // An account without an email shows the error and sends no CheckLoginGoogle request, which
        // the unchanged count proves.
        answer(GoogleSignIn.ACTION_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "g-1"));
        awaitAlert("Can't sigin with Google, please try again.");
        assertEquals(checks, StandInBackend.requests("/account/CheckLoginGoogle").size());
        assertTrue(game.log.isEmpty());
    }

    @Test
    public void idLoginReachesTheGameWithoutTheNoticeForASecuredAccount() {
        click(awaitDialog(DialogMain.class), 3);
        // In the ID dialog, id 1 is the user name, 2 the password, 3 the login button and 4 back.
        Dialog id = awaitDialog(DialogLoginID.class);
        ((EditText) id.findViewById(1)).setText("player.secure");
        ((EditText) id.findViewById(2)).setText("secret-1");
        click(id, 3);
        GosuTestSupport.await("the game's listener", () -> !game.log.isEmpty());
        assertEquals("login " + GosuSDKConstant.response_userid + " player.secure", lastLog());
        // player.secure is a secured account, so login reaches the game with no security notice.
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof DialogSecurity));
    }

    @Test
    public void idLoginTellsAnEmptyFieldAndAWrongPassword_backReturnsToTheLoginDialog() {
        click(awaitDialog(DialogMain.class), 3);
        Dialog id = awaitDialog(DialogLoginID.class);
        int sent = StandInBackend.requests("/auth/login").size();
        ((EditText) id.findViewById(1)).setText("player.open");
        click(id, 3);
        awaitAlert("Please enter your user name and password.");
        // The empty-field check happens before sending: no /auth/login request is added.
        assertEquals(sent, StandInBackend.requests("/auth/login").size());

        ((EditText) id.findViewById(2)).setText("wrong");
        click(id, 3);
        awaitAlert("Wrong user name or password.");
        // A rejected password saves no token.
        assertEquals("", GosuSDKUtils.getAccessToken(game));

        click(id, 4);
        awaitDialog(DialogMain.class);
        assertTrue(game.log.isEmpty());
    }

    @Test
    public void savedTokenLogsInAgain_anExpiredOneShowsTheLoginDialog() {
        loginWithGoogle((DialogMain) awaitDialog(DialogMain.class), "saved@gmail.example");
        String user = lastLog();

        int refreshes = StandInBackend.requests("/auth/freshtoken").size();
        Gosu.mGosu.showLogin(game.loginListener);
        // A saved token logs in without the dialog after one /auth/freshtoken request;
        // awaitLogin(1) waits past the single entry already logged.
        awaitLogin(1);
        assertEquals(user, lastLog());
        assertEquals(refreshes + 1, StandInBackend.requests("/auth/freshtoken").size());

        GosuSDKUtils.saveAccessToken(game, "expired-token");
        // With a token the backend won't refresh, the login dialog shows, the token is cleared and
        // nothing is logged.
        Gosu.mGosu.showLogin(game.loginListener);
        awaitDialog(DialogMain.class);
        assertEquals("", GosuSDKUtils.getAccessToken(game));
        assertEquals(2, game.log.size());
    }

    @Test
    public void logOutDropsTheTokenAndSignsOutOfFacebookAndGoogle() {
        DialogMain login = (DialogMain) awaitDialog(DialogMain.class);
        loginWithFacebook(login, "7002");
        // Two logins in one dialog leave two log entries, so the logout makes the third.
        loginWithGoogle(login, "leaver@gmail.example");
        String token = GosuSDKUtils.getAccessToken(game);

        Gosu.mGosu.logOut(new DialogLoginID.OnLogoutListener() {
            public void onLogoutSuccessful() {
                game.log("logout");
            }

            public void onLogoutFailed() {
                game.log("logout failed");
            }
        });
        GosuTestSupport.await("the logout", () -> game.log.size() == 3);
        assertEquals("logout", lastLog());
        assertEquals("", GosuSDKUtils.getAccessToken(game));
        List<Map<String, String>> logoffs = StandInBackend.requests("/Account/LogOff");
        // The LogOff request carries the token held before logout.
        assertEquals(token, logoffs.get(logoffs.size() - 1).get("access_token"));
        // Logout also ends the Facebook and Google sessions.
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(GoogleSignIn.getLastSignedInAccount(game));
    }
}
