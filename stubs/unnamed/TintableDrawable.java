// Stand-in for the support library's TintableDrawable interface (android.support.v4.graphics.drawable),
// under the name the unused DrawableCompat copy in package unnamed uses. Members as used only.
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * A drawable that takes a tint itself.
 */
public interface TintableDrawable {

    void setTint(int tint);

    void setTintList(ColorStateList tint);

    void setTintMode(PorterDuff.Mode tintMode);
}
