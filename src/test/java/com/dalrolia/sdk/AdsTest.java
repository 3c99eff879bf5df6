package com.dalrolia.sdk;

import static com.dalrolia.sdk.GosuTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalrolia.sdk.asyntasks.AsyncTaskEntryAuthorization;
import com.dalrolia.sdk.example.GameActivity;
import com.dalrolia.sdk.utils.GosuSDKConstant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 11 (ads) and 12 (floating button), through Gosu as the example game uses it. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private GameActivity game;
    /**
     * Filled in call order by the listener below; click and completed entries include status and
     * logo URL so those values are checked too.
     */
    private final List<String> heard = new ArrayList<String>();
    private final Gosu.OnGosuAdsListener listener = new Gosu.OnGosuAdsListener() {
        public void onGosuAdsLoaded(boolean isReady) { heard.add("loaded " + isReady); }
        public void onGosuAdsFailed(String mess) { heard.add("failed " + mess); }
        public void onGosuAdsClick(int status, String mess, String logoUrl) { heard.add("click " + status + " " + logoUrl); }
        public void onGosuAdsCompleted(int status, String mess, String logoUrl) { heard.add("completed " + status + " " + logoUrl); }
        public void onGosuAdsClose() { heard.add("close"); }
    };

    @Before
    public void setUp() {
        // These statics outlive a test: the cancel flag is set true by the denied-overlay test,
        // and a leftover token or FloatingView instance would let later checks pass on another
        // test's state.
        Gosu.mFloatingBtnCancelState = false;
        AsyncTaskEntryAuthorization.GosuAds_Token = "";
        FloatingView.instance = null;
        DialogGosuAds.floatingCallback = null;
        game = GosuTestSupport.launch("demo-game");
        GosuTestSupport.awaitLoginDialog();
        // Cleared after login so assertNull(dgGosuAds) sees only a dialog made by this test.
        gosu().dgGosuAds = null;
    }

    private static Gosu gosu() {
        return Gosu.getSharedInstance();
    }

    private void initAds() {
        gosu().initGosuAds("ad-id-1");
        // setUp emptied the token, so a non-empty one proves initGosuAds got a new token.
        await("ads token", () -> !AsyncTaskEntryAuthorization.GosuAds_Token.isEmpty());
    }

    private void load(String screen) {
        heard.clear();
        gosu().loadGosuAds(game, "reward", screen, listener);
        // Returns on the first callback, loaded true or loaded false; heard was cleared so earlier
        // callbacks don't count.
        await("ad answer", () -> !heard.isEmpty());
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Depth-first, first match wins; a text filter casts to TextView, so pass text only for
        // TextView types such as Button.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString())))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View floatingButton(FloatingView service) {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
        // Looks through the views added to the service's window manager for the TextView labelled
        // "Ads"; returns null once it has been removed.
        for (View view : wm.getViews())
            if (view instanceof TextView && "Ads".contentEquals(((TextView) view).getText()))
                return view;
        return null;
    }

    @Test
    public void rewardAdReachesListener() {
        initAds();
        load("main");
        assertEquals(Arrays.asList("loaded true"), heard);
        gosu().showGosuAds();
        DialogGosuAds dialog = gosu().dgGosuAds;
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        VideoView video = find(root, VideoView.class, null);
        ShadowVideoView shadowVideo = shadowOf(video);
        assertEquals("http://ads.vendor.example/media/ad-101.mp4", shadowVideo.getVideoURIString());
        // The video starts as soon as the dialog shows, then pauses and resumes with
        // gosuSDKOnPause and gosuSDKOnResume.
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        gosu().gosuSDKOnPause();
        assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());
        gosu().gosuSDKOnResume();
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());

        // Clicking the video opens the ad's click URL with ACTION_VIEW and reports click with
        // status 1.
        video.performClick();
        Intent opened = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://ads.vendor.example/click/ad-101", opened.getDataString());
        // The shadow video never plays to its end, so the completion listener is called by hand,
        // with null passed for the MediaPlayer.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        find(root, Button.class, "Close").performClick();
        assertFalse(dialog.isShowing());
        String logo = "http://ads.vendor.example/media/ad-101-logo.png";
        assertEquals(Arrays.asList("loaded true", "click 1 " + logo, "completed 1 " + logo, "close"), heard);
    }

    @Test
    public void floatingButtonShowsAdAndComesBack() {
        initAds();
        ShadowSettings.setCanDrawOverlays(true);
        gosu().showFloatingView();
        Intent started = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals(FloatingView.class.getName(), started.getComponent().getClassName());
        FloatingView service = Robolectric.buildService(FloatingView.class, started).create().get();
        assertSame(service, FloatingView.instance);
        View button = floatingButton(service);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Before any ad is loaded, a click neither hides the button nor makes a dialog.
        button.performClick();
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(gosu().dgGosuAds);

        load("floating");
        // Moves the shadow clock a second on, so this click does not come in the same instant as
        // the first.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        // The button hides while the ad shows and comes back when the dialog is closed.
        assertEquals(View.GONE, button.getVisibility());
        DialogGosuAds dialog = gosu().dgGosuAds;
        assertTrue(dialog.isShowing());
        find(dialog.getWindow().getDecorView(), Button.class, "Close").performClick();
        assertFalse(dialog.isShowing());
        assertTrue(heard.contains("close"));
        assertEquals(View.VISIBLE, button.getVisibility());

        // Removing detaches the button from the window manager and the service stops itself.
        gosu().removeFloatingView();
        assertNull(floatingButton(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void noAdForScreenLoadsFalse() {
        initAds();
        load("no-such-screen");
        // The backend has no ad for this screen: the listener hears loaded false and no dialog is
        // made.
        assertEquals(Arrays.asList("loaded false"), heard);
        assertNull(gosu().dgGosuAds);
    }

    @Test
    public void wrongOrMissingTokenLoadsFalse() {
        // No initAds yet, so the token is still empty from setUp; a wrong token after initAds
        // fails the same way.
        load("main");
        assertEquals(Arrays.asList("loaded false"), heard);
        initAds();
        AsyncTaskEntryAuthorization.GosuAds_Token = "bad";
        load("main");
        assertEquals(Arrays.asList("loaded false"), heard);
        assertNull(gosu().dgGosuAds);
    }

    @Test
    public void overlayDeniedShowsToastAndNoButton() {
        ShadowSettings.setCanDrawOverlays(false);
        gosu().showFloatingView();
        // Without overlay permission, showFloatingView asks for it with an activity for result
        // under FLOATING_RQ_CODE.
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(GosuSDKConstant.FLOATING_RQ_CODE, asked.requestCode);
        // A cancelled answer shows the toast, sets the cancel flag and starts no service; after
        // that, showFloatingView neither asks again nor makes a FloatingView.
        shadowOf(game).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals("You has denied permission draw to show floating button.", ShadowToast.getTextOfLatestToast());
        assertTrue(Gosu.mFloatingBtnCancelState);
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
        gosu().showFloatingView();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertNull(FloatingView.instance);
    }
}
