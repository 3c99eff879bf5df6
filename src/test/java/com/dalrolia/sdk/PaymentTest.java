/*
 * Drives the Gosu in-app payment path under Robolectric. Each test launches the example
 * GameActivity, waits for the login dialog and the product list, and calls payment_iap. It then
 * checks what reaches the shared listener, the alert dialogs, the started intents or the requests
 * that StandInBackend recorded. Each listener callback appends one "success …" or "failed <code>
 * <message>" string to heard, and pay() waits until a new entry arrives. The tests also set static
 * fields on GosuSDKConstant (username, service_key, status_kame), which the SDK reads when it
 * handles a payment.
 */
package com.dalrolia.sdk;

import static com.dalrolia.sdk.GosuTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.dalrolia.sdk.example.GameActivity;
import com.dalrolia.sdk.standin.StandInBackend;
import com.dalrolia.sdk.utils.GosuSDKConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 8 (in-app purchase), 9 (product details) and 10 (alternate shop), through Gosu as the example game uses it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The shop-path test installs this package name into Robolectric's package manager, and the
     * intent action it expects begins with the same name.
     */
    private static final String SHOP = "com.dalrolia.shop";
    private GameActivity game;
    /**
     * Holds one entry per listener callback, in arrival order. JUnit 4 builds a new test object
     * for each test method, so every test starts with this list empty.
     */
    private final List<String> heard = new ArrayList<String>();
    private final Gosu.OnPaymentIAPListener listener = new Gosu.OnPaymentIAPListener() {
        public void onPaymentSuccessful(String result) { heard.add("success " + result); }
        // The token argument is dropped, so no test can check it.
        public void onPaymentFailed(String errString, int code, String token) { heard.add("failed " + code + " " + errString); }
    };

    @Before
    public void setUp() {
        // The steps must run in this order: launch the game, wait for the login dialog, then wait
        // for a non-null product list. Tests that read or buy products therefore start only after
        // the list has loaded.
        game = GosuTestSupport.launch(GameActivity.CLIENT_ID);
        GosuTestSupport.awaitLoginDialog();
        await("the product details", () -> Gosu.getSharedInstance().getAllProductDetails() != null);
        // Set after launch. A payment_iap call whose user differs from this value is refused with
        // "Value's UserName invalid.", as paymentErrorsAreToldAsWritten shows.
        GosuSDKConstant.username = "player1";
    }

    /**
     * Notes the size of heard before the call and returns the first entry added after it. The
     * result is this purchase's first callback, even if earlier tests or later callbacks also
     * wrote entries.
     */
    private String pay(String user, String sku, String orderId) {
        int before = heard.size();
        // The amount argument "20000" is the value the shop test later finds in the mAmount extra.
        Gosu.getSharedInstance().payment_iap(game, user, sku, "s1", orderId, "100 gems", "20000", "x", "hero", listener);
        await("the payment result", () -> heard.size() > before);
        return heard.get(before);
    }

    private static String lastAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aPurchaseIsUnpaidUnlessTheStorePaysThenItIsVerified() {
        // With no payNextFlow call, the test expects the purchase to fail with BillingClient's
        // USER_CANCELED code and a message beginning "You have cancelled".
        assertTrue(pay("player1", "gem_100", "o-unpaid").startsWith(
                "failed " + BillingClient.BillingResponseCode.USER_CANCELED + " You have cancelled"));

        // After this call the test expects the next purchase flow to be paid.
        BillingClient.payNextFlow();
        // The nanoTime suffix keeps the order id unique. StandInBackend's request log is static
        // and keeps every request made in the JVM, so the id is what ties the last entry to this
        // run.
        String orderId = "o-paid-" + System.nanoTime();
        assertEquals("success Congratulation, You have paid success on Google Play.", pay("player1", "gem_100", orderId));
        // requests() lowercases the path, so this mixed-case path finds what the SDK posted. The
        // list is oldest first, which makes its last entry this purchase's verification.
        List<Map<String, String>> verified = StandInBackend.requests("/API/VerifyGAppV3");
        Map<String, String> last = verified.get(verified.size() - 1);
        assertEquals(orderId, last.get("OrderID"));
        // StandInBackend only answers that TransactionID is part of the signed text. The test
        // itself requires both TransactionID and Token to be non-empty.
        assertTrue(last.get("TransactionID").length() > 0 && last.get("Token").length() > 0);
    }

    @Test
    public void productDetailsListTheConfiguredProducts() {
        List<String> skus = new ArrayList<String>();
        for (SkuDetails details : Gosu.getSharedInstance().getAllProductDetails())
            skus.add(details.getSku());
        // The test expects exactly these two SKUs, in this order.
        assertEquals(Arrays.asList("gem_100", "gem_500"), skus);
    }

    @Test
    public void paymentErrorsAreToldAsWritten() {
        Gosu gosu = Gosu.getSharedInstance();
        // Each alert is read straight after its call without awaiting, so the test expects the
        // dialog to be up before payment_iap returns. The three checks are an empty SKU, an empty
        // order id and a user who is not GosuSDKConstant.username.
        gosu.payment_iap(game, "player1", "", "s1", "o1", "info", "20000", "x", "hero", listener);
        assertEquals("Value's SKU (productID) invalid.", lastAlert());
        gosu.payment_iap(game, "player1", "gem_100", "s1", "", "info", "20000", "x", "hero", listener);
        assertEquals("Value's OrderId invalid.", lastAlert());
        gosu.payment_iap(game, "someone-else", "gem_100", "s1", "o1", "info", "20000", "x", "hero", listener);
        assertEquals("Value's UserName invalid.", lastAlert());
        // Refused input shows only an alert and calls no listener method.
        assertTrue(heard.isEmpty());

        // gem_999 is not among the loaded products, and the test expects the listener to report
        // -1003.
        assertEquals("failed -1003 Can not load item.", pay("player1", "gem_999", "o-unknown"));

        // StandInBackend rebuilds the IAPinit signature as the MD5 of ClientID, ServiceID,
        // OrderID, Amount, "android" and its own service_key. It answers code -2 when that MD5
        // differs from the one sent. A wrong key on this side makes that check fail.
        String key = GosuSDKConstant.service_key;
        GosuSDKConstant.service_key = "not-the-key";
        try {
            assertEquals("failed -2 -2, Can not init in-app purchase, please try again.",
                    pay("player1", "gem_100", "o-badsign"));
        } finally {
            // service_key is static and outlives this test, so it is restored even when the
            // assertion fails. Without this, later purchases in the same JVM would fail the
            // signature check.
            GosuSDKConstant.service_key = key;
        }
    }

    @Test
    public void theInstalledShopGetsTheOrderAndItsBroadcastReachesTheGame() {
        // With status_kame set to 1, the test expects payment_iap to hand the order to the shop
        // app rather than start the store purchase.
        GosuSDKConstant.status_kame = 1;
        PackageInfo shop = new PackageInfo();
        shop.packageName = SHOP;
        // Registers SHOP as installed, so the SDK finds the shop and sends it the order.
        shadowOf(game.getPackageManager()).installPackage(shop);

        Gosu.getSharedInstance().payment_iap(game, "player1", "gem_100", "s1", "o-shop", "100 gems", "20000", "x",
                "hero", listener);
        // The intent is read without awaiting, so the test expects it to be started before
        // payment_iap returns. getNextStartedActivity also removes it from the queue.
        Intent order = shadowOf(game).getNextStartedActivity();
        assertEquals("com.dalrolia.shop.PAY", order.getAction());
        assertEquals("o-shop", order.getStringExtra("mOrderId"));
        // The shop receives "shop_gem_100" for gem_100. gem_500 has no such mapping, which is the
        // failure the test expects at "o-unmapped".
        assertEquals("shop_gem_100", order.getStringExtra("mIapSku"));
        assertEquals("20000", order.getStringExtra("mAmount"));
        assertEquals("player1", order.getStringExtra("mUserName"));
        assertEquals(game.getPackageName(), order.getStringExtra("packageName"));
        // The shop's reply comes back as a broadcast, and a "success" type reaches
        // onPaymentSuccessful with the message unchanged.
        shopAnswers("success", "paid in shop");
        assertEquals(Arrays.asList("success paid in shop"), heard);

        assertEquals("failed -2002 Sku Kame not map with sdk origin", pay("player1", "gem_500", "o-unmapped"));

        Gosu.getSharedInstance().payment_iap(game, "player1", "gem_100", "s1", "o-shop2", "100 gems", "20000", "x",
                "hero", listener);
        // A "fail" reply is expected to reach onPaymentFailed with code 2411 and the shop's
        // message.
        shopAnswers("fail", "card declined");
        assertEquals("failed 2411 card declined", heard.get(heard.size() - 1));
    }

    private void shopAnswers(String type, String message) {
        int before = heard.size();
        // The action is the game's package name plus ".completed", with extras "type" and
        // "message", which is the form the tests expect the game to listen for.
        game.sendBroadcast(new Intent(game.getPackageName() + ".completed").putExtra("type", type)
                .putExtra("message", message));
        await("the shop's answer", () -> heard.size() > before);
    }

    @Test
    public void withoutTheShopItIsDownloadedAndInstalled() {
        // SHOP is not installed in this test, so the SDK is expected to ask before installing the
        // shop.
        GosuSDKConstant.status_kame = 1;
        Gosu.getSharedInstance().payment_iap(game, "player1", "gem_100", "s1", "o-noshop", "100 gems", "20000", "x",
                "hero", listener);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want install shop game?", lastAlert());
        // Confirming starts the download. The install intent comes later, which is why the next
        // step waits for it.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await("the install intent", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent install = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through a content URI under the com.dalrolia.shop.provider authority,
        // with the MIME type for Android packages.
        assertEquals("content://com.dalrolia.shop.provider/Download/shop-game.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "shop-game.apk");
        // StandInBackend serves /download/<name> from the standin.data directory. Equal sizes show
        // that the whole file reached the public Downloads folder.
        assertEquals(new File(System.getProperty("standin.data"), "shop-game.apk").length(), apk.length());
        // No listener callback fires while the shop is being installed.
        assertTrue(heard.isEmpty());
    }
}
