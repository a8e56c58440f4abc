package vn.dralevia.android.tv.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host adaptation for Robolectric, which has no home screen: enables each provider with its first
 * widget, keeps the RemoteViews each widget was last given and reads them as a launcher does, binding the list's RemoteViewsService for its
 * factory and taking the click intents (the framework applies list adapters and click templates
 * only inside a real widget host).
 */
@Implements(AppWidgetManager.class)
public class WidgetHostShadow extends ShadowAppWidgetManager {
    static final Map<Integer, RemoteViews> shown = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        shown.put(appWidgetId, views);
        super.updateAppWidget(appWidgetId, views);
    }

    /** A home screen sends APPWIDGET_ENABLED with the first widget of each provider (Robolectric: of the first provider only). */
    @Override
    public int[] createWidgets(Class<? extends AppWidgetProvider> provider, int layoutId, int howManyToCreate) {
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "isWidgetsEnabled",
                getAppWidgetIds(new ComponentName(RuntimeEnvironment.getApplication(), provider)).length > 0);
        return super.createWidgets(provider, layoutId, howManyToCreate);
    }

    /** The value of the named field of the views' action of the given kind on the view id, or null. */
    static <T> T action(RemoteViews views, String kind, int viewId, String field) {
        List<Object> actions = ReflectionHelpers.getField(views, "mActions");
        for (Object action : actions == null ? new ArrayList<>() : actions) {
            if (action.getClass().getSimpleName().equals(kind) && (int) ReflectionHelpers.getField(action, "mViewId") == viewId) {
                return ReflectionHelpers.getField(action, field);
            }
        }
        return null;
    }

    /** The list's factory, as the host gets it: the adapter intent's service is bound and asked for it. */
    static RemoteViewsService.RemoteViewsFactory factory(RemoteViews views, int listId) throws Exception {
        Intent intent = action(views, "SetRemoteViewsAdapterIntent", listId, "mIntent");
        Class<? extends RemoteViewsService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(RemoteViewsService.class);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(type, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** The intent a click on the view sends: its own PendingIntent, else a list row's fill-in intent. */
    static PendingIntent clickIntent(RemoteViews views, int viewId) {
        Object response = action(views, "SetOnClickResponse", viewId, "mResponse");
        return response == null ? null : ReflectionHelpers.getField(response, "mPendingIntent");
    }

    static Intent fillInIntent(RemoteViews row, int viewId) {
        Object response = action(row, "SetOnClickResponse", viewId, "mResponse");
        return response == null ? null : ReflectionHelpers.getField(response, "mFillIntent");
    }
}
