// Stand-in for the support library's FragmentManager, as returned by
// FragmentActivity.getSupportFragmentManager(); hands on to the activity's
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {

    private final FragmentActivity activity;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    android.app.FragmentManager platform() {
        return activity.getFragmentManager();
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(platform().beginTransaction());
    }

    public android.app.Fragment findFragmentByTag(String tag) {
        return platform().findFragmentByTag(tag);
    }
}
