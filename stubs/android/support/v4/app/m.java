// Stand-in for the support library's FragmentTransaction under the short name the code calls (m);
// hands on to android.app.FragmentTransaction. No container id is passed by the callers: the
// transaction uses the id the FragmentActivity supplies (see FragmentActivity.fragmentContainerId()).
package android.support.v4.app;

public class m {

    private final android.app.FragmentTransaction transaction;
    private final int containerId;

    m(android.app.FragmentTransaction transaction, int containerId) {
        this.transaction = transaction;
        this.containerId = containerId;
    }

    /** setCustomAnimations(enter, exit): tween animations, played by Fragment.onCreateAnimator. */
    public m a(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    /** Puts the fragment into the container, replacing what is there. */
    public m a(Fragment fragment) {
        transaction.replace(containerId, fragment);
        return this;
    }

    /** show(fragment) for a fragment already in the container. */
    public m c(Fragment fragment) {
        transaction.show(fragment);
        return this;
    }

    /** show(fragment), right after a(fragment). */
    public m e(Fragment fragment) {
        transaction.show(fragment);
        return this;
    }

    /**
     * Commit (after a pop). The callers do not tell commit() from commitAllowingStateLoss(), so
     * both b() and c() commit without the state-loss check and a late push or pop still applies.
     */
    public int b() {
        return transaction.commitAllowingStateLoss();
    }

    /** Commit (after a push); see b(). */
    public int c() {
        return transaction.commitAllowingStateLoss();
    }
}
