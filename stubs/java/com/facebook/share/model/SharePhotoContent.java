/* Stand-in for the Facebook SDK's SharePhotoContent (the SDK is an AAR this build cannot use). */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {
    private final List<SharePhoto> photos;

    private SharePhotoContent(List<SharePhoto> photos) {
        this.photos = photos;
    }

    @Override
    public boolean isComplete() {
        for (SharePhoto photo : photos)
            if (photo.bitmap == null)
                return false;
        return !photos.isEmpty();
    }

    public static final class Builder {
        private final List<SharePhoto> photos = new ArrayList<SharePhoto>();

        /**
         * A null photo is added here, while the Facebook SDK's addPhoto skips null.
         */
        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(new ArrayList<SharePhoto>(photos));
        }
    }
}
