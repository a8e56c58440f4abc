/*
 * Drawable wrapper for API 19 that forwards the auto-mirroring getter and setter to the wrapped
 * mDrawable. Its mutated constant state creates new DrawableWrapperApi19 instances, so drawables
 * made from that state keep this forwarding.
 */
package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class DrawableWrapperApi19 extends DrawableWrapperApi14 {

    DrawableWrapperApi19(Drawable drawable) {
        super(drawable);
    }

    DrawableWrapperApi19(DrawableWrapperState state, Resources resources) {
        super(state, resources);
    }

    @Override
    public boolean isAutoMirrored() {
        return mDrawable.isAutoMirrored();
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        mDrawable.setAutoMirrored(mirrored);
    }

    @Override
    DrawableWrapperState mutateConstantState() {
        // Wraps a copy of mState whose newDrawable recreates this class.
        return new DrawableWrapperStateKitKat(mState);
    }

    private static final class DrawableWrapperStateKitKat extends DrawableWrapperState {

        DrawableWrapperStateKitKat(DrawableWrapperState orig) {
            super(orig);
        }

        @Override
        public final Drawable newDrawable(Resources res) {
            return new DrawableWrapperApi19(this, res);
        }
    }
}
