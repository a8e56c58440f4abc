// Stand-in for the Facebook SDK's Sharer.Result under the short name the code calls (share.c.a):
// what the share dialog's callback succeeds with. The share here is local, so there is no post id.
package com.facebook.share.c;

public class a {
}
