/*
 * Returns one DisplayManagerCompat per Context, cached in a WeakHashMap so an entry can go away
 * once its Context is garbage collected. On API 17 and above the instance holds the platform
 * DisplayManager, and below that it holds the WindowManager. Each subclass only stores that
 * service.
 */
package unnamed;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.WindowManager;

import java.util.WeakHashMap;

public abstract class DisplayManagerCompat {

    private static final WeakHashMap<Context, DisplayManagerCompat> instances =
            new WeakHashMap<Context, DisplayManagerCompat>();

    DisplayManagerCompat() {
    }

    public static DisplayManagerCompat getInstance(Context context) {
        // Locking the map makes the lookup and the insert one step, so concurrent callers with the
        // same Context get the same instance.
        synchronized (instances) {
            DisplayManagerCompat dmc = instances.get(context);
            if (dmc == null) {
                if (Build.VERSION.SDK_INT >= 17) {
                    // Subclasses get the application context, so the cached value does not
                    // strongly reference its key and cannot keep its own WeakHashMap entry alive.
                    dmc = new DisplayManagerJbMr1(context.getApplicationContext());
                } else {
                    dmc = new DisplayManagerBase(context.getApplicationContext());
                }
                instances.put(context, dmc);
            }
            return dmc;
        }
    }

    private static final class DisplayManagerBase extends DisplayManagerCompat {
        private final WindowManager windowManager;

        DisplayManagerBase(Context context) {
            windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }
    }

    private static final class DisplayManagerJbMr1 extends DisplayManagerCompat {
        private final DisplayManager displayManager;

        DisplayManagerJbMr1(Context context) {
            displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
        }
    }
}
