/* Stand-in for the Facebook SDK's ShareContent, the base of what ShareDialog shows (the SDK is an AAR this build cannot use). */
package com.facebook.share.model;

public abstract class ShareContent {
    ShareContent() {
    }

    /** Whether the content has what it shares. */
    public abstract boolean isComplete();
}
