// Stand-in for the support library's WrappedDrawable interface (android.support.v4.graphics.drawable),
// under the name the unused DrawableCompat copy in package unnamed uses. Members as used only.
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * A drawable that wraps another one.
 */
public interface WrappedDrawable {

    Drawable getWrappedDrawable();
}
