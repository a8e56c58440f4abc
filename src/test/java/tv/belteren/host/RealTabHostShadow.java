/*
 * Makes Robolectric run the framework's own TabHost code for each method listed here. Every
 * @Implementation override calls the same method on a reflector built over the real TabHost, and
 * @Direct makes that call skip this shadow and reach the original body, so ShadowTabHost's
 * versions of these methods are never used. Methods not overridden here keep ShadowTabHost's
 * behaviour.
 */
package tv.belteren.host;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Host adaptation for Robolectric: lets TabHost run its real code (the default shadow keeps tabs out of the TabWidget). */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowTabHost {
    /**
     * The TabHost this shadow is attached to, injected by Robolectric; every reflector call below
     * targets it.
     */
    @RealObject TabHost real;
    @ForType(TabHost.class) interface R {
        @Direct TabHost.TabSpec newTabSpec(String tag);
        @Direct void addTab(TabHost.TabSpec spec);
        @Direct void setCurrentTab(int i);
        @Direct void setCurrentTabByTag(String t);
        @Direct int getCurrentTab();
        @Direct String getCurrentTabTag();
        @Direct void setOnTabChangedListener(TabHost.OnTabChangeListener l);
        @Direct View getCurrentView();
        @Direct TabWidget getTabWidget();
    }
    /**
     * Builds a new reflector for each call; it keeps no state of its own.
     */
    R r() { return reflector(R.class, real); }
    @Implementation protected TabHost.TabSpec newTabSpec(String tag) { return r().newTabSpec(tag); }
    @Implementation protected void addTab(TabHost.TabSpec spec) { r().addTab(spec); }
    @Implementation protected void setCurrentTab(int i) { r().setCurrentTab(i); }
    @Implementation protected void setCurrentTabByTag(String t) { r().setCurrentTabByTag(t); }
    @Implementation protected int getCurrentTab() { return r().getCurrentTab(); }
    @Implementation protected String getCurrentTabTag() { return r().getCurrentTabTag(); }
    @Implementation protected void setOnTabChangedListener(TabHost.OnTabChangeListener l) { r().setOnTabChangedListener(l); }
    @Implementation protected View getCurrentView() { return r().getCurrentView(); }
    @Implementation protected TabWidget getTabWidget() { return r().getTabWidget(); }
}
