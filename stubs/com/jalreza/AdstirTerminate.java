// Stand-in for the AdStir ad SDK's terminate call under the short name the code calls (a), made in
// onDestroy. Ads show nothing here, so there is nothing attached to the activity to release.
package com.jalreza;

import android.content.Context;

public class AdstirTerminate {

    public static void a(Context context) {
    }
}
