// Stand-in for the support library's DialogFragment under the name the code calls; hands on to
// android.app.DialogFragment. show() also takes the manager that getSupportFragmentManager() returns.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.platform(), tag);
    }
}
