/* Stand-in for the Facebook SDK's FacebookException (the SDK is an AAR this build cannot use). */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
