/*
 * Checks that Gosu's tracking calls reach their destinations. Firebase and AppsFlyer calls are
 * read back from the static logged lists of FirebaseAnalytics and AppsFlyerLib. Topic and share
 * results come through listeners, and vendor tracking through the requests StandInBackend recorded
 * on /api/tracking. Every test gets a fresh username from nanoTime before the game launches. The
 * backend's request log keeps every request in the JVM, so filtering by that name picks out only
 * this test's requests.
 */
package com.dalrolia.sdk;

import static com.dalrolia.sdk.GosuTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.dalrolia.sdk.example.GameActivity;
import com.dalrolia.sdk.standin.StandInBackend;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 13 (Firebase), 14 (AppsFlyer), 15 (vendor tracking) and 16 (Facebook share), through Gosu. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private GameActivity game;
    private final Gosu gosu = Gosu.getSharedInstance();
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        // Set before launch, so the tracking sent during the game's start already carries this
        // test's name.
        GosuSDKConstant.username = "tracker-" + System.nanoTime();
        game = GosuTestSupport.launch(GameActivity.CLIENT_ID);
        GosuTestSupport.awaitLoginDialog();
    }

    @Test
    public void firebaseEventsArriveWithTheirParams() {
        List<String> logged = FirebaseAnalytics.logged;
        gosu.trackingEventOnFirebase("level_up", "{\"level\":\"5\",\"hero\":\"mage\"}");
        // The expected text lists the params in alphabetical key order (hero, level), not in their
        // JSON order.
        assertEquals("logEvent level_up {hero=mage, level=5}", logged.get(logged.size() - 1));
        int before = logged.size();
        // Truncated JSON must add no entry to the log, and the test expects no exception to reach
        // it.
        gosu.trackingEventOnFirebase("level_up", "{\"level\":");
        assertEquals("malformed params log nothing", before, logged.size());
        gosu.trackingLoginOnFirebase("u1", "Player");
        gosu.setUserIdOnFirebase("u1");
        // trackingLoginOnFirebase logs a login event with the id as item_id and the name as
        // item_name. setUserIdOnFirebase then logs last, so the two are the final two entries.
        assertEquals("logEvent login {item_id=u1, item_name=Player}", logged.get(logged.size() - 2));
        assertEquals("setUserId u1", logged.get(logged.size() - 1));
    }

    @Test
    public void topicSubscriptionsAreToldToTheListener() {
        Gosu.OnFirebaseTopicListener topics = new Gosu.OnFirebaseTopicListener() {
            public void onSuccessful(String result) { heard.add(result); }
            public void onFailed(String errString) { heard.add("failed " + errString); }
        };
        gosu.firebaseSubscribeToTopic("news_vi", topics);
        // Subscription results arrive asynchronously, so the test waits for the count rather than
        // reading it straight away.
        await("the subscription", () -> heard.size() == 1);
        assertEquals("Subscribe Topic Success", heard.get(0));
        // A name containing a space and "!" is expected to be refused through onFailed, with a
        // message beginning "Invalid topic name".
        gosu.firebaseSubscribeToTopic("bad topic!", topics);
        await("the refusal", () -> heard.size() == 2);
        assertTrue(heard.get(1), heard.get(1).startsWith("failed Invalid topic name"));
    }

    @Test
    public void appsFlyerEventsArriveWithTheirValues() {
        List<String> logged = AppsFlyerLib.logged;
        // The game's start is expected to have already started AppsFlyer with "af-demo-key".
        assertTrue(logged.contains("start af-demo-key"));
        // The JSON carries the event name under "event" and its values under "params". The number
        // 12 is logged as given.
        gosu.trackingStartTrialEventCustomAF(game, "{\"event\":\"boss_killed\",\"params\":{\"boss\":\"dragon\",\"turns\":12}}");
        assertEquals("logEvent boss_killed {boss=dragon, turns=12}", logged.get(logged.size() - 1));
        int before = logged.size();
        // With no "event" key, no entry is logged.
        gosu.trackingStartTrialEventCustomAF(game, "{\"params\":{\"boss\":\"dragon\"}}");
        assertEquals("an event without a name logs nothing", before, logged.size());
        gosu.trackLoginEventAF(game, "u1", "Player");
        // Besides the id and name, the login event carries description=demo.
        assertEquals("logEvent login {content=Player, customer_user_id=u1, description=demo}",
                logged.get(logged.size() - 1));
    }

    /** The tracking requests of this type from the user. */
    private static List<Map<String, String>> tracked(String type, String user) {
        // Keeps the recorded /api/tracking requests whose "type" and "user_name" fields match.
        // StandInBackend fills these fields from form pairs or from a Base64 JSON "Data=" body.
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> request : StandInBackend.requests("/api/tracking"))
            if (type.equals(request.get("type")) && user.equals(request.get("user_name")))
                found.add(request);
        return found;
    }

    @Test
    public void appOpenAndTheFirstRunInstallReachTheBackend() {
        String user = GosuSDKConstant.username;
        // The launch is expected to send exactly one "open" and to set the installed flag, and the
        // test waits for both.
        await("the start's open and install", () -> tracked("open", user).size() == 1 && GosuSDKUtils.getFlagInstalled(game));
        // The second "open" should carry category, action and label as given here, together with
        // the game's client_id, service_id and game_id.
        gosu.gosuTrackingAppOpen("menu", "tap", "main");
        await("the app open", () -> tracked("open", user).size() == 2);
        Map<String, String> open = tracked("open", user).get(1);
        assertEquals("menu tap main demo-game 1001 demo", open.get("category") + " " + open.get("action") + " "
                + open.get("label") + " " + open.get("client_id") + " " + open.get("service_id") + " " + open.get("game_id"));

        // Showing the login again counts as another start and sends a third "open".
        gosu.showLogin(game.loginListener);
        await("the second start's open", () -> tracked("open", user).size() == 3);
        // The installed flag was already set, so no second "install" request is sent.
        assertEquals(1, tracked("install", user).size());
    }

    @Test
    public void aLinkShareReachesTheCallback() {
        gosu.shareLinkToFacebook("https://demo-game.example/news", new FacebookCallback<Sharer.Result>() {
            public void onSuccess(Sharer.Result result) { heard.add("shared"); }
            public void onCancel() { heard.add("cancel"); }
            public void onError(FacebookException error) { heard.add("error " + error.getMessage()); }
        });
        // The share result arrives asynchronously. The list must then hold only "shared", so
        // neither onCancel nor onError may have fired.
        await("the share result", () -> !heard.isEmpty());
        assertEquals("[shared]", heard.toString());
    }
}
