// Stand-in for the support library's FragmentActivity under the name the code calls; an
// android.app.Activity whose fragment manager hands on to the platform's. b() is the short name of
// getSupportFragmentManager().
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /**
     * Name of the id resource (in the app's package) of the view group that transaction m puts
     * its fragments into: the layout carries a FrameLayout android:id="@+id/realtabcontent".
     */
    public static final String CONTAINER_ID_NAME = "realtabcontent";

    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(this);
        }
        return supportFragmentManager;
    }

    public FragmentManager b() {
        return getSupportFragmentManager();
    }

    /**
     * The container of m.a(Fragment): R.id.realtabcontent of the app, found by name; a layout
     * without it gets the TabHost's content frame, android.R.id.tabcontent.
     */
    int fragmentContainerId() {
        int id = getResources().getIdentifier(CONTAINER_ID_NAME, "id", getPackageName());
        return id != 0 ? id : android.R.id.tabcontent;
    }
}
