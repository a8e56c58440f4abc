// Stand-in for the Facebook SDK's CallbackManager under the short name the code calls (e):
// a(requestCode, resultCode, data) = onActivityResult, true when the result was the SDK's.
package com.facebook;

import android.content.Intent;

public interface e {

    boolean a(int requestCode, int resultCode, Intent data);
}
