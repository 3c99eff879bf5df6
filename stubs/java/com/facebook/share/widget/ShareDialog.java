/*
 * Stand-in for the Facebook SDK's ShareDialog (the SDK is an AAR this build cannot use).
 * There is no Facebook app to share through: show() hands the registered callback, on the main thread, a success
 * for content that has what it shares, an error otherwise.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public class ShareDialog {
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    /** Every content type can be shown here. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(final ShareContent content) {
        final FacebookCallback<Sharer.Result> cb = callback;
        if (cb == null)
            return;
        // No dialog or Facebook app is opened, so the callback gets its result at once, and
        // without a registered callback show() does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (content.isComplete())
                    cb.onSuccess(new Sharer.Result());
                else
                    cb.onError(new FacebookException("Nothing to share in " + content.getClass().getSimpleName()));
            }
        });
    }
}
