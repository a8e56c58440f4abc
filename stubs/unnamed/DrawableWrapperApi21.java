// Stand-in for the support library's DrawableWrapperApi21 (android.support.v4.graphics.drawable),
// used by the unused DrawableCompat copy in package unnamed: new DrawableWrapperApi21(Drawable).
package unnamed;

import android.graphics.drawable.Drawable;

class DrawableWrapperApi21 extends DrawableWrapperApi19 {

    DrawableWrapperApi21(Drawable drawable) {
        super(drawable);
    }
}
