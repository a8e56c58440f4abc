/*
 * Saves each refreshed Firebase Instance ID token into the app's default shared preferences under
 * the notification settings key, so other code can read the current token later without asking
 * Firebase.
 */
package tv.calleza;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores the refreshed Firebase Instance ID token
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = preference.edit();

        // commit writes synchronously, so the token is stored before this callback returns.
        editor.putString("prefKeySettingNotification", refreshedToken).commit();
    }
}
