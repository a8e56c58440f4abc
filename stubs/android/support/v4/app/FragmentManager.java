// Stand-in for the support library's FragmentManager, as returned by
// FragmentActivity.getSupportFragmentManager() / b(); hands on to the activity's
// android.app.FragmentManager. a() = beginTransaction.
package android.support.v4.app;

public class FragmentManager {

    private final FragmentActivity activity;

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    android.app.FragmentManager platform() {
        return activity.getFragmentManager();
    }

    /** beginTransaction(): the transaction puts its fragments into the activity's fragment container. */
    public m a() {
        return new m(platform().beginTransaction(), activity.fragmentContainerId());
    }

    public android.app.Fragment findFragmentByTag(String tag) {
        return platform().findFragmentByTag(tag);
    }
}
