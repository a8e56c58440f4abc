/*
 * Builds a device identifier prefixed with "Android" by trying three sources in turn and returning
 * the first usable one.
 */
package vn.dralevia.android.tv.common;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public final class DeviceIdHelper {

    /**
     * Tries the telephony device id first, then Settings.Secure ANDROID_ID; each is used only when
     * non-null and non-empty. The Wi-Fi MAC address is the last source and is prefixed even when
     * it is null, which gives the text "Androidnull" by Java string concatenation.
     */
    public static String getDeviceId2(final Context context) {
    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = tm.getDeviceId();
        } catch (SecurityException e) {
            // Telephony id not available to this app; fall back below
        }
        if (deviceId != null && deviceId.length() > 0) {
            return "Android" + deviceId;
        } else {
            // No IMEI. Try ANDROID_ID
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (deviceId != null && deviceId.length() > 0) {
                return "Android" + deviceId;
            } else {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                deviceId = wifiInfo.getMacAddress();
                return "Android" + deviceId;
            }
        }
    }

}
