package tv.belteren.host;

import android.content.ComponentName;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host adaptation for Robolectric: a device parcels the intent of each service start, so changing
 * the intent afterwards (TvAlarmReceiver and TvSystemReceiver retarget one intent with setClass)
 * leaves the start as it was; Robolectric keeps the caller's object, so take a copy here.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ParcelingContextShadow extends ShadowContextImpl {
    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return super.startService(new Intent(service));
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(new Intent(service));
    }
}
