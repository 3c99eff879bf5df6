/* Stand-in for the Facebook SDK's ShareVideo (the SDK is an AAR this build cannot use). */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo {
    final Uri localUrl;

    private ShareVideo(Uri localUrl) {
        this.localUrl = localUrl;
    }

    public static final class Builder {
        private Uri localUrl;

        public Builder setLocalUrl(Uri localUrl) {
            this.localUrl = localUrl;
            return this;
        }

        public ShareVideo build() {
            return new ShareVideo(localUrl);
        }
    }
}
