// Stand-in for the support library's MultiDexApplication under the name the code calls; an
// android.app.Application (the platform loads all dex files from API 21, see MultiDex).
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
