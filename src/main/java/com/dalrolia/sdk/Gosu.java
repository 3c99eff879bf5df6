/*
 * Gosu is a singleton facade that a game activity initializes once and then calls for login,
 * logout, Facebook sharing, Google Play in-app purchases, Firebase and AppsFlyer tracking, a
 * floating button and interstitial ads. Login fetches remote config over HTTP. On success it
 * stores game info, starts AppsFlyer, connects the billing client, registers the shop-result
 * receiver and shows the login dialog. A purchase runs from payment_iap through callInitIAP and a
 * server init request, then into Play's billing flow or an external shop app, and back through the
 * purchase listener, consumption and server verification to the game's listener. Fields such as
 * mIapInfo, iapDelegate, mIapProcessing, mLoadingDialog, billingClient and skuDetails carry one
 * purchase at a time across these asynchronous callbacks. The host must forward onActivityResult
 * and its pause, resume and destroy calls.
 */
package com.dalrolia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalrolia.sdk.asyntasks.AsncTaskDownload;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntry;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntryAuthorization;
import com.dalrolia.sdk.asyntasks.AsyncTaskEntryDelegate;
import com.dalrolia.sdk.object.GosuAdsObj;
import com.dalrolia.sdk.object.IAPInfo;
import com.dalrolia.sdk.utils.GosuSDKConstant;
import com.dalrolia.sdk.utils.GosuSDKUtils;
import com.dalrolia.sdk.utils.OtherService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Gosu {
    /**
     * Log tag shared by every billing-related log line in this class.
     */
    private static final String IAP_TAG = "IAP_Tag";
    /**
     * True from the moment a purchase is accepted until the delegate reports success or failure,
     * or until the shop app cannot be opened. While it is true, payment_iap ignores new requests.
     * It is static, so it is shared by every caller.
     */
    private static Boolean mIapProcessing = false;
    public static String SDK_TAG = "SDK_TAG";
    /**
     * Becomes true when the user refuses the overlay permission. showFloatingView then does
     * nothing until initialize resets it to false.
     */
    public static boolean mFloatingBtnCancelState;
    /**
     * Created lazily by getSharedInstance and returned to every later caller. The ad listener also
     * reaches back through it to show dialogs.
     */
    public static Gosu mGosu;
    public Activity mActivity;
    /**
     * Set once by initialize. checkInitialization throws while it is false, so most public methods
     * require initialize to have run first.
     */
    static boolean isInitialized;
    private static final Object lock = new Object();
    private String ClientID;
    private OtherService mService;
    private String http_result;
    private DialogMain mDialogMain;
    /**
     * Sent with the ads init request. initGosuAds replaces it with the caller's id, or with a
     * fixed default when that id is null.
     */
    private static String advertising_id = "";
    private ProgressDialog mLoadingDialog;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ShareDialog fbShareDialog;
    /**
     * Created in initialize. Share results only reach the registered FacebookCallback when the
     * host forwards onActivityResult, which passes them to this manager.
     */
    private CallbackManager fbShareCallbackManager = null;
    private BillingClient billingClient;
    /**
     * Filled asynchronously by queryProductDetails after billing connects, and null until then.
     * While it is null, getProductDetail finds nothing and a purchase fails with -1003 before the
     * Play flow opens.
     */
    private List<SkuDetails> skuDetails = null;

    /**
     * Receives every purchase result from Play after launchBillingFlow. OK with a non-null list
     * sends each purchase to handlePurchase. Each other known response code becomes an iapFail
     * carrying Play's own code and a localized message. Anything unmatched reports -6. When
     * iapDelegate is null, because no purchase was started here, failures are dropped silently.
     */
    private PurchasesUpdatedListener iapUpdateListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // OK with a null list fails this test and matches none of the branches below, so it
            // ends in the final else and is reported as -6.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // Handle an error caused by a user cancelling the purchase flow.
                String iap_error = "";
                // checkLanguage selects the English text when true and the Vietnamese text
                // otherwise. Every error branch in this class follows the same pattern.
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "You have cancelled the transaction.";
                } else {
                    iap_error = "Bạn đã huỷ giao dịch.";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.USER_CANCELED, iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, SERVICE UNAVAILABLE on your device. (error_code 2).";
                } else {
                    iap_error = "Lỗi, không tìm thấy dịch vụ trên Google Play. (error_code 2).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                            , iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, BILLING_UNAVAILABLE on your device. (error_code 3).";
                } else {
                    iap_error = "Lỗi BILLING_UNAVAILABLE, yêu cầu không được hỗ trợ. (error_code 3).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                            , iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, ITEM_UNAVAILABLE on your product. (error_code 4).";
                } else {
                    iap_error = "Lỗi ITEM_UNAVAILABLE, không tìm thấy item trên Google Play. (error_code 4).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                            , iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, DEVELOPER_ERROR. (error_code 5).";
                } else {
                    iap_error = "Lỗi DEVELOPER_ERROR, tham số không được hỗ trợ. (error_code 5).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.DEVELOPER_ERROR
                            , iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                //when you try continue buy IAP - when you not implement consumeAsync properly
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, ITEM_ALREADY_OWNED on your product. (error_code 7).";
                } else {
                    iap_error = "Lỗi ITEM_ALREADY_OWNED, item đã được mua. (error_code 7).";
                }
                // Consuming every history entry releases the owned item, so the next attempt with
                // the same SKU is not refused again with ITEM_ALREADY_OWNED.
                ClearPurchaseBuyError();
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                            , iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, ITEM_NOT_OWNED on your product. (error_code 8).";
                } else {
                    iap_error = "Lỗi ITEM_NOT_OWNED, item không thuộc quyền sở hữu của bạn. (error_code 8).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                            , iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, SERVICE DISCONNECTED on your device. (error_code -1).";
                } else {
                    iap_error = "Lỗi SERVICE DISCONNECTED, không kết nối đến dịch vụ trên Google Play. (error_code -1).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, iap_error, "");
                }
            } else if (billingResult.getResponseCode() ==
                    BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, FEATURE_NOT_SUPPORTED on your device. (error_code -2).";
                } else {
                    iap_error = "Lỗi FEATURE_NOT_SUPPORTED, tính năng không được hỗ trợ. (error_code -2).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, iap_error, "");
                }
            } else {
                // Fallback for every response code not listed above. It reports the SDK's own code
                // -6 instead of Play's code.
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "Error, ProductID invalid on Google Play. (error_code -6).";
                } else {
                    iap_error = "Lỗi, không tìm thấy ProductID trên Google Play. (error_code -6).";
                }
                if (iapDelegate != null) {
                    iapDelegate.iapFail(-6, iap_error, "");
                }
            }
        }
    };
    /**
     * Shared by every consumeAsync call. It only logs the outcome, so a failed consumption never
     * reaches the game's listener or changes the purchase result.
     */
    private ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String s) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(IAP_TAG, "renew item success!");
            } else {
                Log.d(IAP_TAG, "renew item fail!");
            }
        }
    };
    /**
     * Purchase token of the most recent purchased item. payment_iap resets it, and VerifyGApp
     * passes it to iapFail when building the verification request throws, so the game still
     * receives the token.
     */
    private String mIapToken = "";

    /**
     * The order currently being paid for, created by payment_iap. handlePurchase compares Play's
     * SKU against it, and the init and verify requests read order data from it.
     */
    private IAPInfo mIapInfo = null;
    /**
     * Replaced on every accepted payment_iap call. It wraps the game's listener and also clears
     * mIapProcessing and hides the loading dialog, so every end of a purchase must go through it.
     */
    private IAPInfo.OnIAPDelegate iapDelegate = null;

    /**
     * gosuAds
     */
    private Context mGosuAdsContext;
    /**
     * The ad type and screen below are sent as query values on the next type-1 ad request.
     * Whichever load method was called last sets them.
     */
    private String mGosuAdsType = "";
    private String mGosuAdsScreen = "";
    private OnGosuAdsListener mGosuAdsListener = null;
    /**
     * Built only when a type-1 ad request succeeds. The show methods and the pause and resume
     * hooks do nothing while it is null.
     */
    public DialogGosuAds dgGosuAds = null;

    /**
     * Double-checked creation under the class lock, so concurrent first callers still end up
     * sharing one instance.
     */
    public static Gosu getSharedInstance() {
        if (mGosu == null) {
            synchronized (Gosu.class) {
                if (mGosu == null) {
                    mGosu = new Gosu();
                }
            }
        }
        return mGosu;
    }

    /**
     * Every call replaces the activity, client id, service helper, Firebase instance and share
     * objects. It also stores the screen size in GosuSDKConstant, and it resets the
     * floating-button refusal, before the one-time flag is checked.
     */
    public void initialize(Activity activity, String clientID) {
        this.mActivity = activity;
        this.ClientID = clientID;
        mService = new OtherService(mActivity);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
        DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
        GosuSDKConstant.sizeWidth = dm.widthPixels;
        GosuSDKConstant.sizeHeight = dm.heightPixels;

        mFloatingBtnCancelState = false;
        fbShareCallbackManager = CallbackManager.Factory.create();
        fbShareDialog = new ShareDialog(mActivity);

        // The flag is tested and set under the class lock. A repeated call returns here, but the
        // fields above have already been reassigned to the new activity.
        synchronized (Gosu.class) {
            if (isInitialized) {
                return;
            }
            isInitialized = true;
        }
    }

    /**
     * INITIALIZE/LOGIN/LOGOUT
     */
    private static void checkInitialization() {
        if (!isInitialized) {
            throw new IllegalStateException("You must call Gosu.initialize() before using GosuSDK");
        }
    }

    /**
     * Fetches config with a GET built from the init params and the client id. Only code 1
     * continues with setup and the login dialog. Any other code shows the server message, and the
     * login listener is not called in that case.
     */
    public void showLogin(DialogLoginID.OnLoginListener onLoginListener) {
        checkInitialization();

        AsyncTaskEntryDelegate delegate = new AsyncTaskEntryDelegate() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                JSONObject message = null;
                try {
                    message = new JSONObject(response);
                    int code = message.getInt("code");
                    String sms = message.getString("message");

                    if (code == 1) { //Initialize true!!
                        // The AndroidVersion field holds JSON text inside a string, so it is
                        // trimmed and parsed a second time.
                        JSONObject mObjResult = new JSONObject(message.getString("AndroidVersion").trim());

                        //get game info
                        GosuSDKUtils.setGameInfoServer(mActivity, mObjResult);

                        /**
                         * INITIALIZE APP_FLY
                         */
                        AppsFlyerLib.getInstance().start(mActivity.getApplication(), GosuSDKConstant.af_dev_key);
                        // The billing connection and the shop-result receiver are set up only
                        // after config loads. A purchase started before this point finds
                        // billingClient null and fails with -1002.
                        initIAP(mActivity);
                        registerIapResultReceiver();

                        Log.d(SDK_TAG, "GOSU SDK initialization successful");
                        /**
                         * SHOW DIALOG MAIN
                         */
                        mDialogMain = new DialogMain(mActivity, onLoginListener);
                        if (!mDialogMain.isShowing())
                            mDialogMain.showDialog();
                        // Install tracking is sent only while the stored installed flag is false,
                        // which keeps it to the first run that reaches this point.
                        if (!GosuSDKUtils.getFlagInstalled(mActivity) && mService != null)
                            mService.gosuTrackingInstallUser();

                        Log.d(SDK_TAG, "GOSU SDK call method showLogin");
                        // App-open tracking is posted to the UI thread with empty category, action
                        // and label.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                gosuTrackingAppOpen("", "", "");
                            }
                        });
                    } else {
                        // A non-1 code shows the server message in a blocking dialog and does not
                        // notify onLoginListener.
                        showConfirmDialog("GOSU SDK Error Initialize!", sms);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON or a missing code, message or AndroidVersion field ends here
                    // and reports a login failure.
                    onLoginListener.onLoginFailed();
                }

            }

            @Override
            public void onFailure(int requestCode, String response) {
                onLoginListener.onLoginFailed();
            }
        };
        AsyncTaskEntry mAsync = new AsyncTaskEntry(delegate);
        mAsync.setContentType("application/json");
        mAsync.executeGet(1, "https://pay.vendor.example/api/config?" + GosuSDKUtils.getInitParams(mActivity, ClientID), "");
    }

    /**
     * Removes the floating button, logs out of Facebook and calls the server log-off. Only a
     * successful server reply clears the stored access token and reports success. Google sign-out
     * below runs whatever the server answers.
     */
    public void logOut(final DialogLoginID.OnLogoutListener onLogoutListener) {
        checkInitialization();

        removeFloatingView();
        GosuSDKConstant.isShowDialogLogin = true;
        LoginManager.getInstance().logOut();
        AsyncTaskEntryDelegate delegate = new AsyncTaskEntryDelegate() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                //delete access_token
                GosuSDKUtils.saveAccessToken(mActivity, "");
                onLogoutListener.onLogoutSuccessful();
            }

            @Override
            public void onFailure(int requestCode, String response) {
                onLogoutListener.onLogoutFailed();
            }
        };
        AsyncTaskEntry mAsync = new AsyncTaskEntry(delegate);
        mAsync.executeGet(1, "https://id.vendor.example/Account/LogOff?" + GosuSDKUtils.getLogoutparam(mActivity), "");

        // Google sign-out uses a client built with default sign-in options plus email. Its result
        // task is not observed, and any exception is ignored.
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);
            mGoogleSignInClient.signOut();
        } catch (Exception e) {
        }
    }

    /**
     * TRACKING
     */
    public void gosuTrackingAppOpen(String objectCategory, String action, String label) {
        // Needs initialize first because mService is created there; this method does not call
        // checkInitialization.
        mService.gosuTrackingAppOpen(objectCategory, action, label);
    }

    /**
     * FACEBOOK SHARE
     */
    public void sharePhotoToFacebook(Bitmap bitmap, FacebookCallback<Sharer.Result> shareCallback) {
        checkInitialization();
        try {
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                SharePhoto sharePhoto = new SharePhoto.Builder()
                        .setBitmap(bitmap)
                        .build();

                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(sharePhoto)
                        .build();

                if (fbShareDialog != null) {
                    fbShareDialog.registerCallback(fbShareCallbackManager, shareCallback);
                    fbShareDialog.show(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The link is parsed with Uri.parse before the canShow check. Any exception thrown while
     * building or showing the dialog is only printed.
     */
    public void shareLinkToFacebook(String link, FacebookCallback<Sharer.Result> shareCallback) {
        checkInitialization();
        try {
            Uri linkValue = Uri.parse(link);
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(linkValue)
                        .build();
                if (fbShareDialog != null) {
                    fbShareDialog.registerCallback(fbShareCallbackManager, shareCallback);
                    fbShareDialog.show(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a video by its local Uri. As with the other shares, the callback runs only after the
     * host forwards onActivityResult.
     */
    public void shareVideoToFacebook(Uri videoUri, FacebookCallback<Sharer.Result> shareCallback) {
        checkInitialization();
        try {
            if (ShareDialog.canShow(ShareVideoContent.class)) {
                ShareVideo shareVideo = new ShareVideo.Builder()
                        .setLocalUrl(videoUri)
                        .build();

                ShareVideoContent content = new ShareVideoContent.Builder()
                        .setVideo(shareVideo)
                        .build();

                if (fbShareDialog != null) {
                    fbShareDialog.registerCallback(fbShareCallbackManager, shareCallback);
                    fbShareDialog.show(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void InviteFacebook() {
    }

    /**
     * IAP
     */
    private void initIAP(final Context context) {
        try {
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(context)
                        .setListener(iapUpdateListener)
                        .enablePendingPurchases()
                        .build();
            }
            if (!billingClient.isReady()) {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The product ids come from GosuSDKConstant.iap_product_ids, so only
                            // those SKUs can later be found by getProductDetail.
                            queryProductDetails(GosuSDKConstant.iap_product_ids);
                            ClearPurchaseBuyError();
                        } else {
                            Log.d(IAP_TAG, billingResult.getDebugMessage());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        initIAP(context);
                    }
                });
            }
        } catch (Exception ex) {
            Log.d(IAP_TAG, ex.getMessage());
        }
    }

    /**
     * An empty or null list logs and returns, which leaves skuDetails null. Otherwise an async
     * INAPP query runs, and its reply replaces the whole cache even when the reply carries an
     * error and a null list.
     */
    private void queryProductDetails(List<String> listSKUs) {
        if (listSKUs == null || listSKUs.size() == 0) {
            Log.d(IAP_TAG, "List product ids is empty, please check file properties again.");
            return;
        }

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(listSKUs)
                .setType(BillingClient.SkuType.INAPP);
        if (billingClient != null) {
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            skuDetails = skuDetailsList;
                        }
                    });
        } else {
            Log.d(IAP_TAG, "IAP client is null");
        }
    }

    /**
     * Returns the cached list as it is. It can be null before the query has answered or when the
     * query failed.
     */
    public List<SkuDetails> getAllProductDetails() {
        checkInitialization();
        return skuDetails;
    }

    /**
     * Linear search that ignores case and returns the first match. For example, "gem_100" matches
     * a cached "Gem_100". It returns null when the cache is null or nothing matches.
     */
    private SkuDetails getProductDetail(String skuID) {
        SkuDetails skuDetailResult = null;
        try {
            if (skuDetails != null) {
                for (SkuDetails item : skuDetails) {
                    if (item.getSku().equalsIgnoreCase(skuID)) {
                        skuDetailResult = item;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skuDetailResult;
    }

    /**
     * Only a PURCHASED purchase whose SKU equals the current order's SKU exactly (case-sensitive)
     * is consumed and verified. PENDING reports -7. Every other case, including a PURCHASED
     * purchase for a different SKU, reports -1003.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getSku().equals(mIapInfo.getSku())) {
            String orderId = purchase.getOrderId();
            mIapToken = purchase.getPurchaseToken();
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(mIapToken)
                            .build();
            // Consumption is fired without waiting. Clearing history and server verification run
            // straight after, so the verification result does not depend on whether consumption
            // succeeded.
            billingClient.consumeAsync(consumeParams, consumeListener);
            ClearPurchaseBuyError();
            VerifyGApp(mIapToken, orderId);
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            String iap_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                iap_error = "Transaction is pending. (error_code -7).";
            } else {
                iap_error = "Giao dịch đang chờ được xử lý. (error_code -7).";
            }
            if (iapDelegate != null) {
                iapDelegate.iapFail(-7, iap_error, "");
            }
        } else {
            String iap_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                iap_error = "Can't payment with Google Play. (error_code -1003).";
            } else {
                iap_error = "Không thể thanh toán với Google Play. (error_code -1003).";
            }
            if (iapDelegate != null) {
                iapDelegate.iapFail(-1003, iap_error, "");
            }
        }
    }

    /**
     * Queries the in-app purchase history and issues both a consume and an acknowledge for every
     * record, ignoring their results. It runs after billing connects, after a successful purchase
     * and on ITEM_ALREADY_OWNED.
     */
    private void ClearPurchaseBuyError() {
        if (billingClient != null) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                    new PurchaseHistoryResponseListener() {
                        public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                              List<PurchaseHistoryRecord> purchasesList) {
                            if (purchasesList != null)
                                for (PurchaseHistoryRecord purchase : purchasesList) {
                                    ConsumeParams consumeParams =
                                            ConsumeParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.consumeAsync(consumeParams, consumeListener);

                                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                                            AcknowledgePurchaseParams.newBuilder()
                                                    .setPurchaseToken(purchase.getPurchaseToken())
                                                    .build();
                                    billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                                            new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                }
                                            });
                                }
                        }
                    }
            );
        }
    }

    /**
     * Validates the arguments, then starts the purchase. Each failing check overwrites errorMsg,
     * so only the last failure is shown. For example, a null listener plus an empty money shows
     * the Amount message. userName must match the logged-in GosuSDKConstant.username, ignoring
     * case. orderInfor may be empty but not null.
     */
    public void payment_iap(final Context context, String userName, String strSKU, String server,
                            String orderID, String orderInfor, String money,
                            String extraInfo, String character, OnPaymentIAPListener listener) {
        checkInitialization();
        String errorMsg = "";
        try {
            mIapToken = "";
            Boolean isSuccess = true;
            if (listener == null) {
                errorMsg = GosuSDKUtils.checkLanguage() ? "Value's OnPaymentIAPListener invalid." : "OnPaymentIAPListener không hợp lệ";
                isSuccess = false;
            }
            if (strSKU == null || strSKU.length() == 0) {
                errorMsg = GosuSDKUtils.checkLanguage() ? "Value's SKU (productID) invalid." : "SKU (productID) không hợp lệ";
                isSuccess = false;
            }
            if (orderID == null || orderID.length() == 0) {
                errorMsg = GosuSDKUtils.checkLanguage() ? "Value's OrderId invalid." : "OrderId không hợp lệ.";
                isSuccess = false;
            }
            if (orderInfor == null) {
                errorMsg = GosuSDKUtils.checkLanguage() ? "Value's OrderInfor invalid." : "OrderInfo không hợp lệ.";
                isSuccess = false;
            }
            if (money == null || money.length() == 0) {
                errorMsg = GosuSDKUtils.checkLanguage() ? "Value's Amount invalid." : "Amount không hợp lệ";
                isSuccess = false;
            }
            if (userName == null || userName.length() == 0 || !userName.equalsIgnoreCase(GosuSDKConstant.username)) {
                errorMsg = GosuSDKUtils.checkLanguage() ? "Value's UserName invalid." : "UserName không hợp lệ";
                isSuccess = false;
            }
            if (isSuccess == false) {
                showConfirmDialog("Error!", errorMsg);
            } else {
                // A request arriving while another purchase is in progress is dropped without any
                // callback or dialog.
                if (!mIapProcessing) {
                    mIapProcessing = true;
                    // Every purchase outcome passes through this wrapper, which forwards to the
                    // game listener, frees the in-progress flag and closes the loading dialog
                    // opened with the same context.
                    iapDelegate = new IAPInfo.OnIAPDelegate() {
                        @Override
                        public void iapSuccess(String message) {
                            listener.onPaymentSuccessful(message);
                            mIapProcessing = false;
                            showLoadingDialog(context, false);
                        }

                        @Override
                        public void iapFail(int code, String message, String transactionId) {
                            listener.onPaymentFailed(message, code, transactionId);
                            mIapProcessing = false;
                            showLoadingDialog(context, false);
                        }
                    };
                    mIapInfo = new IAPInfo();
                    mIapInfo.initWithData(orderID, orderInfor, server, money, strSKU, extraInfo, character);
                    // The loading dialog stays up, and swallows the back key, until the delegate
                    // reports success or failure.
                    showLoadingDialog(context, true);
                    callInitIAP();
                }
            }
        } catch (Exception ex) {
            Log.d("ERROR SDK: ", ex.getMessage());
            errorMsg = GosuSDKUtils.checkLanguage() ? "Error, can't call payment. (error_code -1001)" : "Lỗi, Không thể tiến hành thanh toán. (error_code -1001)";
            showConfirmDialog("Error!", errorMsg);
        }
    }

    /**
     * Builds the init payload for the server from mIapInfo and the SDK constants. Any exception,
     * including a failed MD5 or encoding, reports -1004 through the delegate.
     */
    private void callInitIAP() {
        try {
            String UserName = GosuSDKConstant.username;
            String ClientID = GosuSDKConstant.client_id;
            String ServiceID = GosuSDKConstant.service_id;
            String orderId = mIapInfo.getOrderID();
            String orderInfo = mIapInfo.getOrderInfo();
            String strSKU = mIapInfo.getSku();
            String PaymentMethod = "android";
            String server = mIapInfo.getServer();
            String money = mIapInfo.getAmount();
            String extraInfo = mIapInfo.getExtraInfo();
            String character = mIapInfo.getCharacter();

            //calculator signature
            String strHash = ClientID + ServiceID + orderId + money + PaymentMethod + GosuSDKConstant.service_key;
            String Signature = GosuSDKUtils.MD5(strHash);
            String Platform = GosuSDKConstant.platform;
            String PackageName = GosuSDKUtils.getGamePackage(mActivity);

            // Only non-empty values are URL-encoded before they are placed inside the JSON. Null
            // and empty values are left as they are.
            if (orderInfo != null && orderInfo.length() > 0)
                orderInfo = URLEncoder.encode(orderInfo, "UTF-8");
            if (extraInfo != null && extraInfo.length() > 0)
                extraInfo = URLEncoder.encode(extraInfo, "UTF-8");
            if (character != null && character.length() > 0)
                character = URLEncoder.encode(character, "UTF-8");
            JSONObject json = new JSONObject();
            json.put("UserName", UserName);
            json.put("ClientID", ClientID);
            json.put("ServiceID", ServiceID);
            json.put("OrderID", orderId);
            json.put("OrderInfo", orderInfo);
            json.put("PaymentMethod", PaymentMethod);
            json.put("RedirectUrl", "");
            json.put("Signature", Signature);
            json.put("ProductId", strSKU);
            json.put("PackageName", PackageName);
            json.put("Server", server);
            json.put("Amount", money);
            json.put("Platform", Platform);
            json.put("ExtraInfo", extraInfo);
            json.put("Character", character);

            // The JSON text is Base64-encoded with Android's DEFAULT flags, and the request body
            // is the form field Data followed by that text.
            String encoded = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
            StringBuilder result = new StringBuilder();
            result.append("Data=");
            result.append(encoded);
            callInitIAPAsyncTask(result.toString());
        } catch (Exception e) {
            e.printStackTrace();
            String iap_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                iap_error = "Payment invaild (error_code -1004), please contact customer service for assistance.";
            } else {
                iap_error = "Thanh toán không hợp lệ (error_code -1004), vui lòng liên hệ nhóm hỗ trợ.";
            }
            iapDelegate.iapFail(-1004, iap_error, "");
        }
    }

    /**
     * When status_kame is 1, the purchase goes to the external shop app and the server init
     * request and Play flow are skipped. Otherwise the server must accept the order before Play's
     * billing flow opens.
     */
    private void callInitIAPAsyncTask(String data) {
        if (GosuSDKConstant.status_kame == 1) {
            payWithKameShop();
        } else {
            AsyncTaskEntryDelegate delegate = new AsyncTaskEntryDelegate() {
                @Override
                public void onStart(int requestCode) {
                }

                @Override
                public void onSuccess(int requestCode, String response) {
                    JSONObject message = null;
                    try {
                        message = new JSONObject(response);
                        int code = message.getInt("code");
                        // Code 1 opens Play's purchase sheet for the cached SKU. The result then
                        // arrives later in iapUpdateListener, not here. A missing billing client
                        // reports -1002, and a SKU absent from the cache reports -1003.
                        if (code == 1) {
                            final SkuDetails productDetail = getProductDetail(mIapInfo.getSku());
                            if (billingClient == null) {
                                String iap_error = "";
                                if (GosuSDKUtils.checkLanguage()) {
                                    iap_error = "IAP not setup.";
                                } else {
                                    iap_error = "IAP trên thiết bị không khả dụng, vui lòng kiểm tài khoản Google.";
                                }
                                iapDelegate.iapFail(-1002, iap_error, "");
                            } else if (productDetail == null) {
                                String iap_error = "";
                                if (GosuSDKUtils.checkLanguage()) {
                                    iap_error = "Can not load item.";
                                } else {
                                    iap_error = "Không tìm thấy mã sản phẩm, vui lòng kiểm tra lại.";
                                }
                                iapDelegate.iapFail(-1003, iap_error, "");
                            } else {
                                // Retrieve a value for "skuDetails" by calling querySkuDetailsAsync().
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(productDetail)
                                        .build();
                                billingClient.launchBillingFlow(mActivity, flowParams);
                            }
                        } else {
                            String iap_error = "";
                            if (GosuSDKUtils.checkLanguage()) {
                                iap_error = ", Can not init in-app purchase, please try again.";
                            } else {
                                iap_error = ", không thể tiến hành khởi tạo giao dịch, vui lòng thử lại.";
                            }
                            // The server code is used both as the error code and as the message
                            // prefix. For example, code 3 yields "3, Can not init in-app purchase,
                            // please try again.".
                            iapDelegate.iapFail(code, code + iap_error, "");
                        }
                    } catch (JSONException e) {
                        String iap_error = "";
                        if (GosuSDKUtils.checkLanguage()) {
                            // An unparsable reply or a missing code field reports -99. A transport
                            // failure reports -100 in onFailure below.
                            iap_error = "-99, Can't connect to server, please try again.";
                        } else {
                            iap_error = "-99, không thể kết nối đến hệ thống máy chủ, vui lòng thử lại sau.";
                        }
                        iapDelegate.iapFail(-99, iap_error, "");
                    }
                }

                @Override
                public void onFailure(int requestCode, String response) {
                    String iap_error = "";
                    if (GosuSDKUtils.checkLanguage()) {
                        iap_error = "-100, Can't connect to server, please try again.";
                    } else {
                        iap_error = "-100, không thể kết nối đến hệ thống máy chủ, vui lòng thử lại sau.";
                    }
                    iapDelegate.iapFail(-100, iap_error, "");
                }
            };
            AsyncTaskEntry mAsync = new AsyncTaskEntry(delegate);
            mAsync.executePost(0, "https://pay.vendor.example/API/IAPinit", data);
        }
    }

    /**
     * When the shop app can be opened, the SKU is mapped to the shop's SKU and an intent carrying
     * the order extras is started. The result returns later through iapResultReceiver. When the
     * app cannot be opened, the loading state is cleared and the user is offered a download; the
     * game listener receives no callback on that path.
     */
    private void payWithKameShop() {
        boolean open = GosuSDKUtils.isKameOpen(mActivity, GosuSDKConstant.package_name);
        if (open) {
            String skuNew = GosuSDKUtils.getSkuKame(mIapInfo.getSku());
            if (TextUtils.isEmpty(skuNew)) {
                // An empty mapped SKU fails with -2002 before any intent is sent. The delegate
                // also clears the in-progress flag and closes the dialog.
                iapDelegate.iapFail(-2002, "Sku Kame not map with sdk origin", "");
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mIapProcessing = false;
                    mLoadingDialog.dismiss();
                }
            } else {
                Intent intent = new Intent(GosuSDKConstant.intent);
                intent.putExtra("mOrderId", mIapInfo.getOrderID());
                intent.putExtra("mOrderInfor", mIapInfo.getOrderInfo());
                intent.putExtra("mServer", mIapInfo.getServer());
                intent.putExtra("mAmount", mIapInfo.getAmount());
                intent.putExtra("mIapSku", skuNew);
                intent.putExtra("mCharacter", mIapInfo.getCharacter());
                intent.putExtra("mExtraInfo", mIapInfo.getExtraInfo());
                intent.putExtra("mUserName", GosuSDKConstant.username);
                intent.putExtra("packageName", mActivity.getApplication().getPackageName());

                mActivity.startActivity(intent);
            }
        } else {
            if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mIapProcessing = false;
                mLoadingDialog.dismiss();
            }
            new AlertDialog.Builder(mActivity)
                    .setMessage("Are you sure you want install shop game?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Downloads the file named by GosuSDKConstant.kame_filename from
                            // GosuSDKConstant.kame_download, then opens the system package
                            // installer on it. A failed download does nothing.
                            AsncTaskDownload asncTaskDownload = new AsncTaskDownload(GosuSDKConstant.kame_filename, new AsncTaskDownload.AsyncTasDownloadDelegate() {
                                @Override
                                public void onSuccess(File file) {
                                    Intent install = new Intent(Intent.ACTION_VIEW);
                                    // From Android N, file Uris cannot be handed to another app,
                                    // so a FileProvider content Uri is used together with a read
                                    // grant. The authority package_name + ".provider" must match a
                                    // provider declared in the manifest.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Uri contentUri = FileProvider.getUriForFile(mActivity,
                                                GosuSDKConstant.package_name + ".provider",
                                                file);
                                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        install.setDataAndType(contentUri,
                                                "application/vnd.android.package-archive");
                                    } else {
                                        install.setDataAndType(Uri.fromFile(file),
                                                "application/vnd.android.package-archive");
                                    }
                                    mActivity.startActivity(install);
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
                            asncTaskDownload.execute(GosuSDKConstant.kame_download);

                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
        }

    }

    /**
     * KAME SHOP RESULT
     */
    private void registerIapResultReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(mActivity.getApplication().getPackageName() + ".completed");
        mActivity.registerReceiver(iapResultReceiver, filter);
    }

    /**
     * type "fail" reports 2411 with the shop's message, "success" reports success, and anything
     * else reports 2412. Unlike the Play path, no server verification or AppsFlyer purchase event
     * is sent here.
     */
    BroadcastReceiver iapResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String type = intent.getStringExtra("type");
            if (type.equals("fail")) {
                iapDelegate.iapFail(2411, message, "");
            } else if (type.equals("success")) {
                iapDelegate.iapSuccess(message);
            } else {
                iapDelegate.iapFail(2412, "ERROR!!!!", "");
            }
        }
    };

    /**
     * VERIFY
     */
    private void VerifyGApp(String token, String transactionID) {
        try {
            String ClientID = GosuSDKConstant.client_id;
            String ServiceID = GosuSDKConstant.service_id;
            String GGServiceEmail = GosuSDKConstant.ggservice_email;
            String orderID = mIapInfo.getOrderID();

            String strHash = ClientID + ServiceID + orderID + GosuSDKConstant.service_key + GGServiceEmail + transactionID;
            String Signature = GosuSDKUtils.MD5(strHash);

            JSONObject json = new JSONObject();
            json.put("ClientID", ClientID);
            json.put("ServiceID", ServiceID);
            json.put("OrderID", orderID);
            json.put("Signature", Signature);
            json.put("Token", token);
            json.put("TransactionID", transactionID);
            json.put("GGServiceEmail", GGServiceEmail);

            String encoded = Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT);
            StringBuilder result = new StringBuilder();
            result.append("Data=");
            result.append(encoded);
            callVerifyIAPAsyncTask(result.toString());
        } catch (NoSuchAlgorithmException e) {
            String iap_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                iap_error = "Payment invaild (error_code -1006), please contact customer service for assistance.";
            } else {
                iap_error = "Thanh toán không hợp lệ (error_code -1006), vui lòng liên hệ nhóm hỗ trợ.";
            }
            iapDelegate.iapFail(-1006, iap_error, mIapToken);
        } catch (UnsupportedEncodingException e) {
            String iap_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                iap_error = "Payment invaild (error_code -1007), please contact customer service for assistance.";
            } else {
                iap_error = "Thanh toán không hợp lệ (error_code -1007), vui lòng liên hệ nhóm hỗ trợ.";
            }
            iapDelegate.iapFail(-1007, iap_error, mIapToken);
        } catch (Exception e) {
            String iap_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                iap_error = "Payment invaild (error_code -1008), please contact customer service for assistance.";
            } else {
                iap_error = "Thanh toán không hợp lệ (error_code -1008), vui lòng liên hệ nhóm hỗ trợ.";
            }
            iapDelegate.iapFail(-1008, iap_error, mIapToken);
        }

    }

    /**
     * Code 1 reports success and then logs an AppsFlyer purchase event. Any other code, or a parse
     * or network failure, reports failure with an empty token, even though the item may already
     * have been consumed.
     */
    private void callVerifyIAPAsyncTask(String data) {
        AsyncTaskEntryDelegate delegate = new AsyncTaskEntryDelegate() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                JSONObject message = null;
                try {
                    message = new JSONObject(response);
                    int code = message.getInt("code");
                    if (code == 1) {
                        String iap_error = "";
                        if (GosuSDKUtils.checkLanguage()) {
                            iap_error = "Congratulation, You have paid success on Google Play.";
                        } else {
                            iap_error = "Chúc mừng, bạn đã thanh toán thành công trên Google Play.";
                        }
                        iapDelegate.iapSuccess(iap_error);
                        // The AppsFlyer event uses the game's order id as content id, orderInfo as
                        // content type and the amount as revenue. The delegate has already cleared
                        // the in-progress flag before this runs.
                        trackIAPEventAF(mActivity, mIapInfo.getOrderID(),
                                mIapInfo.getOrderInfo(), mIapInfo.getAmount());
                    } else {
                        String iap_error = "";
                        if (GosuSDKUtils.checkLanguage()) {
                            iap_error = ", Can not verify on Google Payment, please try again.";
                        } else {
                            iap_error = ", không thể kiểm tra hoá đơn trên cổng thanh toán của Google, vui lòng thử lại.";
                        }
                        iapDelegate.iapFail(code, code + iap_error, "");
                    }
                } catch (JSONException e) {
                    String iap_error = "";
                    if (GosuSDKUtils.checkLanguage()) {
                        iap_error = "-99, Can't connect to server, please try again.";
                    } else {
                        iap_error = "-99, không thể kết nối đến hệ thống máy chủ, vui lòng thử lại sau.";
                    }
                    iapDelegate.iapFail(-99, iap_error, "");
                }
            }

            @Override
            public void onFailure(int requestCode, String response) {
                String iap_error = "";
                if (GosuSDKUtils.checkLanguage()) {
                    iap_error = "-100, Can't connect to server, please try again.";
                } else {
                    iap_error = "-100, không thể kết nối đến hệ thống máy chủ, vui lòng thử lại sau.";
                }
                iapDelegate.iapFail(-100, iap_error, "");
            }
        };
        AsyncTaskEntry mAsync = new AsyncTaskEntry(delegate);
        mAsync.executePost(0, "https://pay.vendor.example/API/VerifyGAppV3", data);
    }

    /**
     * TRACKING
     */
    public void trackingEventOnFirebase(String eventName, String params) {
        checkInitialization();

        try {
            Bundle bundle = new Bundle();
            JSONObject jsonObject = new JSONObject(params);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String field = keys.next();
                String value = jsonObject.getString(field);
                bundle.putString(field, value);
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Subscription finishes asynchronously, and exactly one of the listener methods runs. The
     * failure path passes the exception message, which may be null.
     */
    public void firebaseSubscribeToTopic(String topic, final OnFirebaseTopicListener listener) {
        checkInitialization();

        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        listener.onSuccessful("Subscribe Topic Success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        listener.onFailed(e.getMessage());
                    }
                });
    }

    public void firebaseUnSubscribeToTopic(String topic, final OnFirebaseTopicListener listener) {
        checkInitialization();

        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        listener.onSuccessful("UnSubscribe Topic Success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        listener.onFailed(e.getMessage());
                    }
                });
    }

    /**
     * Logs Firebase's standard LOGIN event with the given id and name as item parameters.
     */
    public void trackingLoginOnFirebase(String item_id, String item_name) {
        checkInitialization();

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    public void trackingScreenOnFirebase(Activity activity, String screenName, String screenClass) {
        // These three setters skip checkInitialization but use mFirebaseAnalytics, which
        // initialize creates, so they must run after it.
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, screenClass);
    }

    public void setUserPropertiesOnFirebase(String name, String value) {
        mFirebaseAnalytics.setUserProperty(name, value);
    }

    public void setUserIdOnFirebase(String id) {
        mFirebaseAnalytics.setUserId(id);
    }

    /**
     * TRACKING AF
     */
    public void startTrackingAF(Application context) {
        try {
            AppsFlyerLib.getInstance().start(context, GosuSDKConstant.af_dev_key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackUninstallAF(Context context, String token) {
        try {
            // Passes the push token to AppsFlyer for uninstall tracking. Errors are printed and
            // otherwise ignored.
            AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs an AppsFlyer purchase event. The currency is always "VND", and revenue is passed as the
     * caller's string without conversion.
     */
    public void trackIAPEventAF(Context context, String contentID, String contentType, String revenue) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.REVENUE, revenue);
            eventValues.put(AFInAppEventParameterName.CONTENT_ID, contentID);
            eventValues.put(AFInAppEventParameterName.CONTENT_TYPE, contentType);
            eventValues.put(AFInAppEventParameterName.CURRENCY, "VND");
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.PURCHASE, eventValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackEventAF(Context context, String eventAF, Map<String, Object> eventValues) {
        checkInitialization();
        try {
            AppsFlyerLib.getInstance().logEvent(context, eventAF, eventValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The login and registration events share one shape: user id, content and the game id as
     * description. Only the event type differs.
     */
    public void trackLoginEventAF(Context context, String userId, String content) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userId);
            eventValues.put(AFInAppEventParameterName.CONTENT, content);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.LOGIN, eventValues);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void trackingRegisEventAF(Context context, String userId, String content) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, userId);
            eventValues.put(AFInAppEventParameterName.CONTENT, content);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.COMPLETE_REGISTRATION, eventValues);
        } catch (Exception ex) {
        }
    }

    /**
     * Unlike the login event, this and the following events take the user id and name from
     * GosuSDKConstant, which hold the last logged-in user's values.
     */
    public void trackingTurialCompletedEventAF(Context context) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GosuSDKConstant.response_userid);
            eventValues.put(AFInAppEventParameterName.CONTENT, GosuSDKConstant.username);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.TUTORIAL_COMPLETION, eventValues);
        } catch (Exception ex) {
        }
    }

    public void trackingLevelArchiveEventAF(Context context, String level) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GosuSDKConstant.response_userid);
            eventValues.put(AFInAppEventParameterName.CONTENT, GosuSDKConstant.username);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            eventValues.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.LEVEL_ACHIEVED, eventValues);
        } catch (Exception ex) {
        }
    }

    public void trackingArchiveUnlockEventAF(Context context, String level) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GosuSDKConstant.response_userid);
            eventValues.put(AFInAppEventParameterName.CONTENT, GosuSDKConstant.username);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            eventValues.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.ACHIEVEMENT_UNLOCKED, eventValues);
        } catch (Exception ex) {
        }
    }

    /**
     * The argument is sent under the LEVEL key, with the same user fields as the level and
     * achievement events.
     */
    public void trackingSpentCreditEventAF(Context context, String level) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GosuSDKConstant.response_userid);
            eventValues.put(AFInAppEventParameterName.CONTENT, GosuSDKConstant.username);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            eventValues.put(AFInAppEventParameterName.LEVEL, level);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.SPENT_CREDITS, eventValues);
        } catch (Exception ex) {
        }
    }

    public void trackingStartTrialEventAF(Context context) {
        checkInitialization();
        try {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put(AFInAppEventParameterName.CUSTOMER_USER_ID, GosuSDKConstant.response_userid);
            eventValues.put(AFInAppEventParameterName.CONTENT, GosuSDKConstant.username);
            eventValues.put(AFInAppEventParameterName.DESCRIPTION, GosuSDKConstant.game_id);
            AppsFlyerLib.getInstance().logEvent(context, AFInAppEventType.START_TRIAL, eventValues);
        } catch (Exception ex) {
        }
    }

    /**
     * Expects {"event": name, "params": {...}}, for example {"event":"x","params":{"a":1}} logs
     * event x with a="1". Only JSONException is caught, so a missing key ends the call with a log
     * line.
     */
    public void trackingStartTrialEventCustomAF(Context context, String params) {
        checkInitialization();
        try {
            JSONObject json = new JSONObject(params);
            String event = json.getString("event");
            Map<String, Object> eventValues = new HashMap<String, Object>();

            JSONObject jsonParams = json.getJSONObject("params");
            Iterator<String> keys = jsonParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                eventValues.put(key, jsonParams.getString(key));
            }
            AppsFlyerLib.getInstance().logEvent(context, event, eventValues);
        } catch (JSONException ex) {
            Log.d(SDK_TAG, ex.getMessage());
        }
    }

    /**
     * Floating Button
     */
    public void showFloatingView() {
        try {
            if (!mFloatingBtnCancelState) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mActivity.getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + mActivity.getPackageName()));
                    mActivity.startActivityForResult(intent, GosuSDKConstant.FLOATING_RQ_CODE);
                } else {
                    startFloatingWidgetService();
                }
            }
        } catch (Exception ex) {
        }
    }

    private void startFloatingWidgetService() {
        try {
            mActivity.startService(new Intent(mActivity, FloatingView.class));
        } catch (Exception ex) {
        }
    }

    public void removeFloatingView() {
        try {
            if (FloatingView.instance != null)
                FloatingView.instance.removeFloating();
        } catch (Exception ex) {
        }
    }

    /**
     * The host must forward its onActivityResult here. When permission is granted the service
     * starts. Otherwise a toast appears and the refusal flag stops later showFloatingView calls
     * until initialize runs again.
     */
    public void checkResultForFloatingView(int requestCode, int resultCode, Intent data) {
        if (requestCode == GosuSDKConstant.FLOATING_RQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && Settings.canDrawOverlays(mActivity.getApplicationContext())) {
                startFloatingWidgetService();
            } else {
                String text = "";
                if (GosuSDKUtils.checkLanguage()) {
                    text = "You has denied permission draw to show floating button.";
                } else {
                    text = "Bạn đã từ chối cấp quyền hiển thị nút floating.";
                }
                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
                mFloatingBtnCancelState = true;
            }
        }
    }

    /**
     * GosuAds
     */
    public void initGosuAds(String advertisingID) {
        try {
            advertising_id = "012345_NA";
            if (advertisingID != null)
                advertising_id = advertisingID;
            connectToServerAds(0);
        } catch (Exception ex) {

        }
    }

    /**
     * Stores the request parameters and listener in shared fields, so the most recent caller wins,
     * then requests an interstitial. The result arrives through onGosuAdsLoaded.
     */
    public void loadGosuAds(Context context, String gosuAdsType, String gosuAdsScreen, OnGosuAdsListener gosuAdsListener) {
        mGosuAdsContext = context;
        mGosuAdsType = gosuAdsType;
        mGosuAdsScreen = gosuAdsScreen;
        mGosuAdsListener = gosuAdsListener;
        connectToServerAds(1);
    }

    /**
     * Does nothing when no ad has been loaded. An exception while showing is reported as a failure
     * with "(err -1)".
     */
    public void showGosuAds() {
        try {
            if (dgGosuAds != null)
                dgGosuAds.showDialogReward();
        } catch (Exception ex) {
            String ads_error = "";
            if (GosuSDKUtils.checkLanguage()) {
                ads_error = "Can't show reward video, please try again.";
            } else {
                ads_error = "Không thể hiển thị video tặng thưởng, vui lòng thử lại sau.";
            }
            mGosuAdsListener.onGosuAdsFailed(ads_error + " (err -1)");
        }
    }

    /**
     * Stores the floating-button callback in DialogGosuAds' static field before showing, so the
     * dialog can report back to FloatingView.
     */
    public void showGosuAdsForFloating(FloatingView.FloatingCallbackListener floatingListener) {
        try {
            if (dgGosuAds != null) {
                DialogGosuAds.floatingCallback = floatingListener;
                dgGosuAds.showDialogReward();
            }
        } catch (Exception ex) {
            mGosuAdsListener.onGosuAdsFailed("Can't show reward video, please try again (err -1).");
        }
    }

    /**
     * Loads an ad with a listener that shows confirm dialogs on the UI thread. Closing an ad
     * immediately loads the next one and brings the floating button back when it exists and was
     * not refused.
     */
    private void loadGosuAdsForFloating(Context context, String gosuAdsType, String gosuAdsScreen) {
        mGosuAdsContext = context;
        mGosuAdsType = gosuAdsType;
        mGosuAdsScreen = gosuAdsScreen;
        mGosuAdsListener = new OnGosuAdsListener() {
            @Override
            public void onGosuAdsClick(int code, String message, String logoUrl) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGosu.showConfirmDialog("GosuAds Click!", message);
                    }
                });
            }

            @Override
            public void onGosuAdsLoaded(boolean isReady) {
            }

            @Override
            public void onGosuAdsClose() {
                loadGosuAdsForFloating(context, gosuAdsType, gosuAdsScreen);

                if (FloatingView.instance != null && !mFloatingBtnCancelState) {
                    showFloatingView();
                }
            }

            @Override
            public void onGosuAdsFailed(String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGosu.showConfirmDialog("GosuAds Fail!", message);
                    }
                });
            }

            @Override
            public void onGosuAdsCompleted(int code, String message, String logoUrl) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mGosu.showConfirmDialog("GosuAds Finish!", message);
                    }
                });
            }
        };
        connectToServerAds(1);
    }

    /**
     * Type 0 posts the init request and stores the token. Type 1 fetches an interstitial through
     * the authorized task and builds dgGosuAds. Only type 1 reports through the listener; init
     * failures stay silent.
     */
    private void connectToServerAds(final int type) {
        AsyncTaskEntryDelegate mDelegateGosuAds = new AsyncTaskEntryDelegate() {
            @Override
            public void onStart(int requestCode) {
            }

            @Override
            public void onSuccess(int requestCode, String response) {
                try {
                    // A null reply or the literal "-1" counts as no ad. For type 1 this reports
                    // onGosuAdsLoaded(false) and stops before any JSON parsing.
                    if (response == null || response.equalsIgnoreCase("-1")) {
                        if (type == 1 && mGosuAdsListener != null) {
                            mGosuAdsListener.onGosuAdsLoaded(false);
                        }
                        return;
                    }
                    JSONObject jsonObject = new JSONObject(response);
                    boolean success = jsonObject.getBoolean("success");
                    if (success) {
                        switch (type) {
                            case 0:
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data != null) {
                                    AsyncTaskEntryAuthorization.GosuAds_Token = data.getString("token");
                                }
                                break;
                            case 1:
                                JSONObject jsonAds = jsonObject.getJSONObject("data");
                                if (jsonAds != null) {
                                    GosuAdsObj mGosuAdsObj = new GosuAdsObj(jsonAds);
                                    // The dialog is built with the context and listener stored by
                                    // the most recent load call, and it replaces any ad loaded
                                    // earlier.
                                    dgGosuAds = new DialogGosuAds(mGosuAdsContext, mGosuAdsObj, mGosuAdsListener);
                                    mGosuAdsListener.onGosuAdsLoaded(true);
                                } else {
                                    mGosuAdsListener.onGosuAdsLoaded(false);
                                }
                                break;
                        }
                    } else {
                        if (type == 1)
                            mGosuAdsListener.onGosuAdsLoaded(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (type == 1)
                        mGosuAdsListener.onGosuAdsLoaded(false);
                }
            }

            @Override
            public void onFailure(int requestCode, String response) {
                if (type == 1)
                    mGosuAdsListener.onGosuAdsLoaded(false);
            }
        };
        switch (type) {
            case 0:
                AsyncTaskEntry mAsyntGosuAds = new AsyncTaskEntry(mDelegateGosuAds);

                DisplayMetrics metrics = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int heightDisplay = metrics.heightPixels;
                int widthDisplay = metrics.widthPixels;
                // The size is sent as width by height in pixels, for example "1080x2340" for a
                // portrait phone.
                String _screen_size = widthDisplay + "x" + heightDisplay;

                // Any orientation other than portrait, including undefined, is reported as
                // "landscape".
                String _screen_orientation = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
                String _device_code = GosuSDKUtils.getDeviceName();
                try {
                    _device_code = URLEncoder.encode(_device_code, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                StringBuilder strParams = new StringBuilder();
                strParams.append("app_key=");
                strParams.append(GosuSDKConstant.gosuads_appkey);
                strParams.append("&app_signature=");
                strParams.append(GosuSDKConstant.gosuads_appsignature);
                strParams.append("&advertising_id=");
                strParams.append(advertising_id);
                strParams.append("&screen_size=");
                strParams.append(_screen_size);
                strParams.append("&screen_orientation=");
                strParams.append(_screen_orientation);
                strParams.append("&device_code=");
                strParams.append(_device_code);
                mAsyntGosuAds.executePost(type, "http://ads.vendor.example/api/mobileSDK/init?", strParams.toString());


                break;
            case 1:
                AsyncTaskEntryAuthorization mAsyntAuthorization = new AsyncTaskEntryAuthorization(mDelegateGosuAds);
                // The type and screen values are joined into the query as they are, without URL
                // encoding.
                String str_where = "?type=" + mGosuAdsType + "&screen=" + mGosuAdsScreen;
                mAsyntAuthorization.executeGet(type, "http://ads.vendor.example/api/mobileSDK/interstitial" + str_where, "");
                break;
        }
    }

    /**
     * ON PAUSE / ON RESUME / ON DESTROY
     */
    public void gosuSDKOnPause() {
        // Forwards pause and resume to the loaded ad dialog so its playback follows the activity.
        // Resume also sets isShowDialogLogin back to true.
        if (dgGosuAds != null)
            dgGosuAds.onPause();
    }

    public void gosuSDKOnResume() {
        GosuSDKConstant.isShowDialogLogin = true;
        if (dgGosuAds != null)
            dgGosuAds.onResume();
    }

    /**
     * Cleans up the floating view and ends a ready billing connection. billingClient is not set to
     * null, so a later initIAP reuses it and reconnects.
     */
    public void gosuSDKOnDestroy() {
        if (FloatingView.instance != null)
            FloatingView.instance.onDestroy();
        if ((billingClient != null) && (billingClient.isReady()))
            billingClient.endConnection();
    }

    /**
     * ON ACTIVITY RESULT
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host activity must call this from its own onActivityResult, or Facebook share and
        // login callbacks never fire.
        if (fbShareCallbackManager != null)
            fbShareCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (mDialogMain != null)
            mDialogMain.checkFBCallbackManagerResult(requestCode, resultCode, data);
    }

    /**
     * DIALOG
     */
    public void showConfirmDialog(String title, String mess) {
        // Shows a light-themed dialog that can't be dismissed with back or an outside tap. Its
        // single button simply closes it, with the label chosen by checkLanguage.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setIcon(0);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(mess)
                .setPositiveButton(GosuSDKUtils.checkLanguage() ? "Close" : "Đóng",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        alertDialogBuilder.show();
    }

    /**
     * Passing true always creates a new dialog and replaces the stored reference. Passing false
     * dismisses only the most recent one.
     */
    public void showLoadingDialog(Context context, boolean value) {
        if (value) {
            mLoadingDialog = new ProgressDialog(context);
            mLoadingDialog.setIcon(0);
            mLoadingDialog.setMessage("Loading...");
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Consuming the back key's release stops the dialog from being cancelled, so
                    // it stays until the purchase flow closes it. The key press itself is not
                    // consumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        return true;
                    }
                    return false;
                }
            });
            mLoadingDialog.show();
        } else {
            if (mLoadingDialog != null)
                mLoadingDialog.dismiss();
        }
    }

    /**
     * INTERFACES
     */
    public interface OnPaymentIAPListener {
        void onPaymentSuccessful(String result);

        void onPaymentFailed(String errString, int code, String token);
    }

    /**
     * Callback for topic subscribe and unsubscribe. Exactly one method runs per request.
     */
    public interface OnFirebaseTopicListener {
        void onSuccessful(String result);

        void onFailed(String errString);
    }

    /**
     * Callback for ad loading and display. onGosuAdsLoaded(false) covers a missing reply, a "-1"
     * reply, success false, malformed JSON and network failure alike.
     */
    public interface OnGosuAdsListener {
        void onGosuAdsLoaded(boolean isReady);

        void onGosuAdsFailed(String mess);

        void onGosuAdsClick(int status, String mess, String logoUrl);

        void onGosuAdsCompleted(int status, String mess, String logoUrl);

        void onGosuAdsClose();
    }

}
