// Stand-in for the support library's FragmentTransaction; hands on to android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {

    private final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    /** setCustomAnimations(enter, exit): tween animations, played by Fragment.onCreateAnimator. */
    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        transaction.setCustomAnimations(enter, exit);
        return this;
    }

    /** Puts the fragment into the container, replacing what is there. */
    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment);
        return this;
    }

    /** show(fragment): for a fragment already in the container, or right after replace(). */
    public FragmentTransaction show(Fragment fragment) {
        transaction.show(fragment);
        return this;
    }

    /**
     * The callers commit after a push and after a pop alike, without telling commit() from
     * commitAllowingStateLoss(): every commit goes without the state-loss check, so a late push or pop
     * still applies.
     */
    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }
}
