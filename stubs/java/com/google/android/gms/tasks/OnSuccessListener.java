/* Stand-in for Google Play services' OnSuccessListener (an AAR this build cannot use). */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
