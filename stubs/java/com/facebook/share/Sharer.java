/* Stand-in for the Facebook SDK's Sharer (the SDK is an AAR this build cannot use). */
package com.facebook.share;

public interface Sharer {
    final class Result {
        public Result() {
        }
    }
}
