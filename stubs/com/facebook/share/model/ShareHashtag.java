// Stand-in for the Facebook SDK's ShareHashtag, with its builder under the short names the code
// calls: new ShareHashtag.a().a(String) hashtag, .a() build.
package com.facebook.share.model;

public final class ShareHashtag {

    private final String hashtag;

    ShareHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getHashtag() {
        return hashtag;
    }

    public static class a {
        private String hashtag;

        public a a(String hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareHashtag a() {
            return new ShareHashtag(hashtag);
        }
    }
}
