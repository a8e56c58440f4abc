// Stand-in for the support library's pre-API-19 drawable wrapper (DrawableWrapperApi14), under the
// name the unused DrawableCompat copy in package unnamed uses: new DrawableWrapper(Drawable).
package unnamed;

import android.graphics.drawable.Drawable;

class DrawableWrapper extends DrawableWrapperApi14 {

    DrawableWrapper(Drawable drawable) {
        super(drawable);
    }
}
