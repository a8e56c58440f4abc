/*
 * Produces a per-device identifier and reports whether the screen is in landscape. The identifier
 * is the Android ID when it passes StringValidator.isValid. Otherwise it is a value computed once
 * and cached in the default shared preferences. That cached value is the telephony device id when
 * READ_PHONE_STATE is granted, else the Android ID, else the Wi-Fi MAC address.
 */
package vn.dralevia.android.tv.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import unnamed.StringValidator;

public final class DeviceUtils
{
  public static String getStoredDeviceId(Context context)
  {
    // Once a non-empty id is stored, it is returned directly, so the hardware lookups run only
    // until a value has been saved.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String deviceId = preferences.getString("prefKeyDiviceIDV3", "");
    if ((deviceId.equals("")) && (deviceId.length() == 0))
    {
      String macAddress = ((WifiManager)context.getSystemService("wifi")).getConnectionInfo().getMacAddress();
      String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
      TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");
      // 0 is PackageManager.PERMISSION_GRANTED. Without that permission the telephony id is not
      // queried.
      if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0)
        deviceId = telephonyManager.getDeviceId();
      else
        deviceId = "";
      new StringBuilder().append(deviceId).append(macAddress);
      // No device id: fall back to the Android ID, then to the MAC address
      if ((deviceId == null) || (deviceId.length() <= 0))
      {
        if ((androidId != null) && (androidId.length() > 0))
          deviceId = androidId;
        else
          deviceId = macAddress;
      }
      // commit() writes synchronously, so the id is persisted before the method returns.
      preferences.edit().putString("prefKeyDiviceIDV3", deviceId).commit();
    }
    return deviceId;
  }

  public static String getDeviceIdentifier(Context context)
  {
    String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
    return ((androidId == null) || (!StringValidator.isValid(androidId))) ? getStoredDeviceId(context) : androidId;
  }

  public static Boolean isLandscape(Context context)
  {
    int orientation = context.getResources().getConfiguration().orientation;
    new StringBuilder().append(orientation);
    // 2 is Configuration.ORIENTATION_LANDSCAPE. Portrait and undefined orientations return false.
    if (orientation == 2)
      return Boolean.valueOf(true);
    return Boolean.valueOf(false);
  }
}
