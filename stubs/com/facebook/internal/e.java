// Stand-in for the Facebook SDK's CallbackManagerImpl under the short name the code calls
// (internal.e). The stand-in login button and share dialog answer their callbacks directly and
// start no activity, so no activity result is ever the SDK's: a(...) reports false.
package com.facebook.internal;

import android.content.Intent;

public class e implements com.facebook.e {

    @Override
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
