package tv.belteren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;
import com.mellator.android.uc.NotificationActivity;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the local server and the launcher activity that the manifest names,
 * follows each activity it starts as a new user would (pressing Start on the questionnaire), prints each
 * activity and the texts on its screen and in its dialogs (closing each dialog as a user who read it), and saves
 * the last screen to target/start-tab&lt;N&gt;.png.
 * {@code mvn -B test -Dtest=StartApp [-Dtab=N]} picks the tab shown (0-5) by tapping it in the tab bar.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.startServer();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        String start = context.getString(R.string.label_start);
        while (true) {
            final Activity current = activity;
            AppTestSupport.waitFor(() -> runServices() && (Shadows.shadowOf(current).peekNextStartedActivity() != null
                    || AppTestSupport.findText(current.getWindow().getDecorView(), start) != null), 15000);
            System.out.println("== " + activity.getClass().getName());
            System.out.print(AppTestSupport.screenText(activity.getWindow().getDecorView()));
            printDialogs();
            TextView button = AppTestSupport.findText(activity.getWindow().getDecorView(), start);
            if (Shadows.shadowOf(activity).peekNextStartedActivity() == null && button != null) {
                System.out.println("-- press " + button.getText());
                button.performClick();
            }
            Activity next = AppTestSupport.follow(activity);
            if (next instanceof NotificationActivity) {
                // The update notice opens over the screens in a task of its own; a user who has read it closes it.
                System.out.println("== " + next.getClass().getName());
                System.out.print(AppTestSupport.screenText(next.getWindow().getDecorView()));
                next.finish();
                continue;
            }
            if (next == null) {
                break;
            }
            activity = next;
        }
        AppTestSupport.waitFor(() -> !runServices(), 4000);
        printDialogs();
        int tab = Integer.getInteger("tab", -1);
        TabHost tabs = activity.findViewById(android.R.id.tabhost);
        if (tabs != null && tab >= 0) {
            tabs.getTabWidget().getChildTabViewAt(tab).performClick();
            AppTestSupport.waitFor(() -> !runServices(), 3000);
            System.out.println("== tab " + tab);
            System.out.print(AppTestSupport.screenText(activity.getWindow().getDecorView()));
            printDialogs();
        }
        File png = new File("target/start-tab" + (tabs != null ? tabs.getCurrentTab() : "") + ".png");
        AppTestSupport.savePng(activity, png);
        System.out.println("== saved " + png.getAbsolutePath());
    }

    /** Prints the texts of the dialogs showing; a user who has read them closes them. */
    private static void printDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog");
                System.out.print(AppTestSupport.screenText(dialog.getWindow().getDecorView()));
                dialog.dismiss();
            }
        }
    }

    /** Runs the services the app started and prints their names; true. */
    private static boolean runServices() {
        for (String service : AppTestSupport.runStartedServices()) {
            System.out.println("-- service " + service);
        }
        return true;
    }
}
