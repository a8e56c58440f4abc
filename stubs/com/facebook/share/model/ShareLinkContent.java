// Stand-in for the Facebook SDK's ShareLinkContent, with its builder under the short names the
// code calls: new ShareLinkContent.a().a(Uri) content url, .a(ShareHashtag) hashtag, .a() build.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {

    ShareLinkContent(Uri contentUrl, ShareHashtag shareHashtag) {
        super(contentUrl, shareHashtag);
    }

    public static class a {
        private Uri contentUrl;
        private ShareHashtag shareHashtag;

        public a a(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public a a(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public ShareLinkContent a() {
            return new ShareLinkContent(contentUrl, shareHashtag);
        }
    }
}
