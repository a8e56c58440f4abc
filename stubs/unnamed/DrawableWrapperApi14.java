// Stand-in for the support library's DrawableWrapperApi14 (android.support.v4.graphics.drawable),
// the base of the unused DrawableWrapperApi19 copy in package unnamed. Members as the subclasses
// need them only: it holds the wrapped drawable and its state, and draws the wrapped drawable.
package unnamed;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

class DrawableWrapperApi14 extends Drawable {

    Drawable mDrawable;

    DrawableWrapperState mState;

    DrawableWrapperApi14(Drawable drawable) {
        mState = mutateConstantState();
        mDrawable = drawable;
    }

    DrawableWrapperApi14(DrawableWrapperState state, Resources resources) {
        mState = state;
        if (state != null && state.mDrawableState != null) {
            mDrawable = state.mDrawableState.newDrawable(resources);
        }
    }

    /**
     * The state a copy starts from; subclasses return their own kind.
     */
    DrawableWrapperState mutateConstantState() {
        return new DrawableWrapperState(mState) {
            @Override
            public Drawable newDrawable(Resources res) {
                return new DrawableWrapperApi14(this, res);
            }
        };
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mDrawable.getOpacity();
    }

    /**
     * The shared state: the wrapped drawable's own constant state, from which a copy is made.
     */
    abstract static class DrawableWrapperState extends Drawable.ConstantState {

        Drawable.ConstantState mDrawableState;

        DrawableWrapperState(DrawableWrapperState orig) {
            if (orig != null) {
                mDrawableState = orig.mDrawableState;
            }
        }

        @Override
        public Drawable newDrawable() {
            return newDrawable(null);
        }

        @Override
        public abstract Drawable newDrawable(Resources res);

        @Override
        public int getChangingConfigurations() {
            return mDrawableState != null ? mDrawableState.getChangingConfigurations() : 0;
        }
    }
}
