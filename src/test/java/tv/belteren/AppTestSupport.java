package tv.belteren;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import com.ixletec.fragmenttabstudy.base.AppMainTabActivity;
import com.mellator.android.uc.UpdateStore;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared by the tests and the start command: the local server, waiting on the app's threads, screens. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Starts the local server that stands in for the app's own (idempotent). */
    public static void startServer() throws Exception {
        localserver.LocalServer.start();
    }

    /** Runs the main looper and lets the app's worker threads run until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    /** Runs the main looper and the app's threads for the given time. */
    public static void idle(long ms) throws InterruptedException {
        waitFor(() -> false, ms);
    }

    /**
     * Launches the launcher activity that the manifest names and follows the app as a new user does
     * (Start on the questionnaire), letting it run meanwhile (see runUntil), up to the tab host.
     */
    public static Activity launchToTabs() throws Exception {
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        // The update feed was checked earlier today, so no update notice opens over the screens (StartTest has it).
        UpdateStore.setLastLoadedTime(app, System.currentTimeMillis());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String start = app.getString(R.string.label_start);
        while (!(activity instanceof AppMainTabActivity)) {
            Activity current = activity;
            if (!runUntil(() -> Shadows.shadowOf(current).peekNextStartedActivity() != null
                    || findText(current.getWindow().getDecorView(), start) != null, 15000)) {
                throw new AssertionError("stuck on " + current.getClass().getName());
            }
            if (Shadows.shadowOf(current).peekNextStartedActivity() == null) {
                findText(current.getWindow().getDecorView(), start).performClick();
            }
            activity = follow(current);
        }
        return activity;
    }

    /** Builds and shows the activity that the given one started last, or returns null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running services (one per class, as on a device) of the application they belong to. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Intent> servicesRun = new ArrayList<>();
    private static Application servicesOwner;
    private static int startId;

    /**
     * Does what the system does with the services the app started (Robolectric only records the
     * starts): creates each service once, hands it every start intent in order, and destroys it once
     * it has stopped itself. Returns the names of those that ran (servicesRun keeps their intents).
     */
    public static List<String> runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (servicesOwner != app) {
            services.clear();
            servicesRun.clear();
            servicesOwner = app;
        }
        List<String> ran = new ArrayList<>();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue;
            }
            destroyStoppedServices();
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            ran.add(name);
            servicesRun.add(intent);
        }
        destroyStoppedServices();
        return ran;
    }

    /** The start intents that runStartedServices has handled for the current application. */
    public static List<Intent> servicesRun() {
        return new ArrayList<>(servicesRun);
    }

    private static void destroyStoppedServices() {
        services.values().removeIf(c -> {
            if (Shadows.shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                return true;
            }
            return false;
        });
    }

    /**
     * Lets the app run as on a device until the condition holds: the main looper's clock moves
     * on (so delayed posts run) and started services run (see runStartedServices).
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        return waitFor(() -> {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            runStartedServices();
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** The visible TextView (or Button) under the view that shows the text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the visible TextViews (buttons included) under the view, one per line. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collectText(view, out);
        return out.toString();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    private static void clearEndedAnimations(View view) {
        if (view.getAnimation() != null && view.getAnimation().hasEnded()) {
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearEndedAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Draws the activity's window, and the dialogs showing over it, into a PNG file (needs @GraphicsMode(NATIVE) to show real pixels). */
    public static void savePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A view whose fill-after animation has ended draws blank on the host's canvas, where a
        // device shows the animation's end state: let the animations run out, then drop them.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        clearEndedAnimations(root);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // the dialogs showing over it, each centred on the dimmed screen as a device shows them
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.getWindow().getDecorView();
            if (!dialog.isShowing() || view.getWidth() == 0) {
                continue;
            }
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            if ((attrs.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (attrs.dimAmount * 255), 0, 0, 0));
            }
            canvas.save();
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
