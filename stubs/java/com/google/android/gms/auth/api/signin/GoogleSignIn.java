/*
 * Stand-in for Google sign-in's GoogleSignIn (Play services, an AAR this build cannot use).
 * The sign-in Activity (ACTION_SIGN_IN) is the host's: its result carries the account in the EXTRA_ACCOUNT_* extras;
 * one without an account is a cancelled sign-in (status 12501). The last account is kept until signOut().
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.standin.SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "request_email";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ACCOUNT_EMAIL = "account_email";
    /** The status of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Kept only in memory, so it is null after the process restarts, unlike Play services, which
     * stores the signed-in account.
     */
    private static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastAccount = account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_ID);
        if (id == null)
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(EXTRA_ACCOUNT_EMAIL));
        setLastSignedInAccount(account);
        return Task.forResult(account);
    }
}
