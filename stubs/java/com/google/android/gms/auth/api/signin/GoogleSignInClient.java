/* Stand-in for Google sign-in's GoogleSignInClient (Play services, an AAR this build cannot use). */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The sign-in Activity's intent; the host answers with GoogleSignIn.EXTRA_ACCOUNT_ID / EXTRA_ACCOUNT_EMAIL. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.requestEmail);
    }

    public Task<Void> signOut() {
        // Only forgets the kept account, and the returned task is already complete.
        GoogleSignIn.setLastSignedInAccount(null);
        return Task.forResult(null);
    }
}
