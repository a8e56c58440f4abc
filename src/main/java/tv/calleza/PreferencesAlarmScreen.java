package tv.calleza;

import android.os.Bundle;

import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;

/**
 * Alarm notification settings, opened from the alarm list and keyword screens. The settings are
 * AlarmPrefFragment, which this screen shows as the root of the alarm tab (tab 2) of the tab host.
 */
public class PreferencesAlarmScreen extends AppMainTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("tab_selected", 2).putExtra("alarm_selected", 2);
        super.onCreate(savedInstanceState);
    }
}
