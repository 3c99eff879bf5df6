/* Stand-in for the Facebook SDK's FacebookCallback (the SDK is an AAR this build cannot use). */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
