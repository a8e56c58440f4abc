// Stand-in for Twitter Kit's DefaultLogger under the short name the code calls (c), handed to the
// config builder (p.a.a(c)). Nothing in this stand-in logs.
package com.twitter.sdk.android.core;

public class c {
}
