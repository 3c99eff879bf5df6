/*
 * Stand-in for the Facebook SDK's AccessToken (the SDK is an AAR this build cannot use).
 * A token keeps the profile (id, name, e-mail) of the login it was made from; GraphRequest answers from it.
 */
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {
    private static AccessToken current;

    final String token;
    final JSONObject profile;

    AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // Kept in memory only; the SDK also caches the token and broadcasts changes.
        current = accessToken;
    }
}
