// Stand-in for the Facebook SDK's ShareDialog under the short names the code calls (share.widget.c):
// new c(Activity); a(CallbackManager, FacebookCallback) = registerCallback; a(content, mode) =
// canShow; b(content, mode) = show; nested c_2 = Mode. Sharing is a plain local stand-in: show()
// opens a dialog with the link and hashtag; "Share" reports the share as done to the callback's
// success (with a share.c.a), "Cancel" (or back) to its cancel. No network.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.facebook.h;
import com.facebook.share.model.ShareContent;

public class c {

    /** Mode. */
    public enum c_2 {
        NATIVE
    }

    private final Activity activity;
    private h callback;

    public c(Activity activity) {
        this.activity = activity;
    }

    public void a(com.facebook.e callbackManager, h callback) {
        this.callback = callback;
    }

    /** canShow: the local dialog can always show. */
    public boolean a(ShareContent content, c_2 mode) {
        return content != null;
    }

    public void b(ShareContent content, c_2 mode) {
        StringBuilder message = new StringBuilder();
        if (content.getContentUrl() != null) {
            message.append(content.getContentUrl());
        }
        if (content.getShareHashtag() != null && content.getShareHashtag().getHashtag() != null) {
            message.append('\n').append(content.getShareHashtag().getHashtag());
        }
        new AlertDialog.Builder(activity)
                .setTitle("Share")
                .setMessage(message)
                .setPositiveButton("Share", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.a((Object) new com.facebook.share.c.a());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            callback.a();
                        }
                    }
                })
                .show();
    }
}
