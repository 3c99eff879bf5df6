/* Stand-in for the Facebook SDK's LoginResult (the SDK is an AAR this build cannot use); nothing reads it here. */
package com.facebook.login;

public class LoginResult {
    public LoginResult() {
    }
}
