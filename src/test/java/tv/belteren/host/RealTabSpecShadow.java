/*
 * Makes Robolectric run the framework's own TabSpec code for its tag, indicator and content
 * methods, so the specs that RealTabHostShadow adds carry real indicators and content. Each
 * override forwards to a @Direct reflector over the real TabSpec and returns what that call
 * returns, which keeps builder-style chaining intact.
 */
package tv.belteren.host;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TabHost;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Host adaptation for Robolectric: lets TabHost.TabSpec run its real code. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow extends ShadowTabHost.ShadowTabSpec {
    /**
     * The TabSpec instance being shadowed, injected by Robolectric.
     */
    @RealObject TabHost.TabSpec real;
    /**
     * Each overload of setIndicator and setContent is listed on its own, because Robolectric
     * matches a method by its exact parameter types.
     */
    @ForType(TabHost.TabSpec.class) interface R {
        @Direct String getTag();
        @Direct TabHost.TabSpec setIndicator(View v);
        @Direct TabHost.TabSpec setIndicator(CharSequence l);
        @Direct TabHost.TabSpec setIndicator(CharSequence l, Drawable d);
        @Direct TabHost.TabSpec setContent(Intent i);
        @Direct TabHost.TabSpec setContent(TabHost.TabContentFactory f);
        @Direct TabHost.TabSpec setContent(int id);
    }
    /**
     * Creates a new reflector on each call, bound to real.
     */
    R r() { return reflector(R.class, real); }
    @Implementation protected String getTag() { return r().getTag(); }
    /**
     * Returns the framework's result, so a chained call continues on the same real spec.
     */
    @Implementation protected TabHost.TabSpec setIndicator(View v) { return r().setIndicator(v); }
    @Implementation protected TabHost.TabSpec setIndicator(CharSequence l) { return r().setIndicator(l); }
    @Implementation protected TabHost.TabSpec setIndicator(CharSequence l, Drawable d) { return r().setIndicator(l, d); }
    @Implementation protected TabHost.TabSpec setContent(Intent i) { return r().setContent(i); }
    @Implementation protected TabHost.TabSpec setContent(TabHost.TabContentFactory f) { return r().setContent(f); }
    @Implementation protected TabHost.TabSpec setContent(int id) { return r().setContent(id); }
}
