// Stand-in for the support library's DrawableWrapperApi14 (android.support.v4.graphics.drawable),
// the base of the unused DrawableWrapperApi19 copy in package unnamed. Members as used only: it
// draws the wrapped drawable in its own bounds and passes state, alpha, filter and tint on to it.
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

class DrawableWrapperApi14 extends Drawable implements WrappedDrawable, TintableDrawable {

    Drawable mDrawable;

    DrawableWrapperState mState;

    private boolean mMutated;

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
     * The state a copy made by mutate() starts from; subclasses return their own kind.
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
    public Drawable getWrappedDrawable() {
        return mDrawable;
    }

    @Override
    public void draw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mDrawable != null) {
            mDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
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

    @Override
    public boolean isStateful() {
        return mDrawable.isStateful();
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return mDrawable.setState(state);
    }

    @Override
    public void setTint(int tint) {
        mDrawable.setTint(tint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        mDrawable.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        mDrawable.setTintMode(tintMode);
    }

    @Override
    public ConstantState getConstantState() {
        if (mState != null && mDrawable != null && mDrawable.getConstantState() != null) {
            mState.mDrawableState = mDrawable.getConstantState();
            return mState;
        }
        return null;
    }

    @Override
    public Drawable mutate() {
        if (!mMutated && super.mutate() == this) {
            mState = mutateConstantState();
            if (mDrawable != null) {
                mDrawable = mDrawable.mutate();
            }
            mMutated = true;
        }
        return this;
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
