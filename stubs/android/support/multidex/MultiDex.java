// Stand-in for the support library's MultiDex under the name the code calls. From API 21 the
// platform loads every dex file of the app itself, so installing is nothing to do.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
    }
}
