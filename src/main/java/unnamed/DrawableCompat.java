/*
 * Gives callers one static entry point for Drawable features that depend on the Android version.
 * The class picks one implementation once, when it loads, and every public method except
 * jumpToCurrentState and unwrap forwards to it. The implementations form a chain:
 * DrawableCompatBaseImpl, then Api17Impl, Api19Impl, Api21Impl and Api23Impl, and each subclass
 * overrides only what its platform level can do directly. Below those levels a call does nothing,
 * returns a default, or reaches the drawable through TintableDrawable. wrap and unwrap work as a
 * pair: wrap may put a wrapper around a drawable, and unwrap removes one level of wrapper.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.util.AttributeSet;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class DrawableCompat {
    /**
     * Set once in the static block and shared by every call. Swapping it changes behaviour for the
     * whole process.
     */
    static DrawableCompatBaseImpl IMPL;

    static {
        // The highest threshold that matches wins. For example, SDK 22 gets Api21Impl and SDK 18
        // gets Api17Impl.
        if (Build.VERSION.SDK_INT >= 23) {
            IMPL = new Api23Impl();
        } else if (Build.VERSION.SDK_INT >= 21) {
            IMPL = new Api21Impl();
        } else if (Build.VERSION.SDK_INT >= 19) {
            IMPL = new Api19Impl();
        } else if (Build.VERSION.SDK_INT >= 17) {
            IMPL = new Api17Impl();
        } else {
            IMPL = new DrawableCompatBaseImpl();
        }
    }

    /**
     * Calls the drawable directly at every level, without going through IMPL.
     */
    public static void jumpToCurrentState(Drawable drawable) {
        drawable.jumpToCurrentState();
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        IMPL.setHotspot(drawable, x, y);
    }

    /**
     * Below SDK 21 only a TintableDrawable takes the tint, and any other drawable is left
     * unchanged. Calling wrap first gives a drawable that can take it.
     */
    public static void setTint2(Drawable drawable, int tint) {
        IMPL.setTint3(drawable, tint);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        IMPL.setHotspotBounds(drawable, left, top, right, bottom);
    }

    public static void setTintList2(Drawable drawable, ColorStateList tint) {
        IMPL.setTintList3(drawable, tint);
    }

    /**
     * Does nothing below SDK 21.
     */
    public static void applyTheme(Drawable drawable, Resources.Theme t) {
        IMPL.applyTheme(drawable, t);
    }

    /**
     * Below SDK 21 the theme t is dropped and the three-argument Drawable.inflate is used instead.
     */
    public static void inflate(Drawable drawable, Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme t) throws XmlPullParserException, IOException {
        IMPL.inflate(drawable, res, parser, attrs, t);
    }

    public static void setTintMode2(Drawable drawable, PorterDuff.Mode tintMode) {
        IMPL.setTintMode3(drawable, tintMode);
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        IMPL.setAutoMirrored(drawable, mirrored);
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return IMPL.isAutoMirrored(drawable);
    }

    /**
     * Returns whether the direction was applied. Below SDK 17 the result is false, and on 17 to 22
     * it depends on the reflective call succeeding.
     */
    public static boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
        return IMPL.setLayoutDirection(drawable, layoutDirection);
    }

    /**
     * Below SDK 19 this returns 0 whatever alpha the drawable really has.
     */
    public static int getAlpha(Drawable drawable) {
        return IMPL.getAlpha(drawable);
    }

    public static boolean canApplyTheme(Drawable drawable) {
        return IMPL.canApplyTheme(drawable);
    }

    /**
     * Below SDK 21 this returns null even when a filter is set.
     */
    public static ColorFilter getColorFilter(Drawable drawable) {
        return IMPL.getColorFilter(drawable);
    }

    public static void clearColorFilter(Drawable drawable) {
        IMPL.clearColorFilter(drawable);
    }

    /**
     * On SDK 23 and above the same drawable comes back. On 21 and 22 a non-tintable drawable comes
     * back inside a DrawableWrapperApi21.
     */
    public static Drawable wrap(Drawable drawable) {
        return IMPL.wrap(drawable);
    }

    /**
     * Removes only one level of wrapping. The cast is unchecked, so a wrong T shows up as a
     * ClassCastException where the caller uses the result.
     */
    public static <T extends Drawable> T unwrap(Drawable drawable) {
        if (drawable instanceof WrappedDrawable) {
            return (T) ((WrappedDrawable) drawable).getWrappedDrawable();
        }
        return (T) drawable;
    }

    public static int getLayoutDirection(Drawable drawable) {
        return IMPL.getLayoutDirection(drawable);
    }

    /**
     * Reaches Drawable's layout-direction methods through reflection. Each Method is looked up at
     * most once and cached in static fields shared by all instances. The Checked flags stop the
     * lookup from being tried again after it failed.
     */
    static class Api17Impl extends DrawableCompatBaseImpl {
        private static Method setLayoutDirectionMethod;
        private static boolean setLayoutDirectionChecked;
        private static Method getLayoutDirectionMethod;
        private static boolean getLayoutDirectionChecked;

        Api17Impl() {
        }

        @Override
        public int getLayoutDirection(Drawable drawable) {
            // The flag is set even when the lookup threw NoSuchMethodException, so later calls
            // skip straight to the fallback.
            if (!getLayoutDirectionChecked) {
                try {
                    getLayoutDirectionMethod = Drawable.class.getDeclaredMethod("getLayoutDirection", new Class[0]);
                    getLayoutDirectionMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
                getLayoutDirectionChecked = true;
            }
            if (getLayoutDirectionMethod != null) {
                try {
                    return ((Integer) getLayoutDirectionMethod.invoke(drawable, new Object[0])).intValue();
                } catch (Exception e) {
                    // Any failure during the call clears the cached Method. The flag stays true,
                    // so every later call returns 0 without trying the lookup again.
                    getLayoutDirectionMethod = null;
                }
            }
            return 0;
        }

        @Override
        public boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            if (!setLayoutDirectionChecked) {
                try {
                    setLayoutDirectionMethod = Drawable.class.getDeclaredMethod("setLayoutDirection", new Class[]{Integer.TYPE});
                    setLayoutDirectionMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                }
                setLayoutDirectionChecked = true;
            }
            if (setLayoutDirectionMethod != null) {
                try {
                    // The boxed Integer is unboxed by reflection to match the int parameter that
                    // was looked up with Integer.TYPE.
                    setLayoutDirectionMethod.invoke(drawable, new Object[]{Integer.valueOf(layoutDirection)});
                    return true;
                } catch (Exception e) {
                    setLayoutDirectionMethod = null;
                }
            }
            // Reached when the method is missing or the call failed. It tells the caller the
            // direction was not applied.
            return false;
        }
    }

    /**
     * Adds native auto-mirroring and alpha. wrap uses DrawableWrapperApi19 at this level.
     */
    static class Api19Impl extends Api17Impl {
        Api19Impl() {
        }

        @Override
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
            drawable.setAutoMirrored(mirrored);
        }

        @Override
        public boolean isAutoMirrored(Drawable drawable) {
            return drawable.isAutoMirrored();
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            // A TintableDrawable is returned unchanged, so wrapping it again adds no second layer.
            return drawable instanceof TintableDrawable ? drawable : new DrawableWrapperApi19(drawable);
        }

        @Override
        public int getAlpha(Drawable drawable) {
            return drawable.getAlpha();
        }
    }

    /**
     * Adds native hotspot, tint, theme and colour-filter calls on top of the behaviour inherited
     * from Api19Impl.
     */
    static class Api21Impl extends Api19Impl {
        Api21Impl() {
        }

        @Override
        public void setHotspot(Drawable drawable, float x, float y) {
            drawable.setHotspot(x, y);
        }

        @Override
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            drawable.setHotspotBounds(left, top, right, bottom);
        }

        @Override
        public void setTintList3(Drawable drawable, ColorStateList tint) {
            drawable.setTintList(tint);
        }

        @Override
        public void applyTheme(Drawable drawable, Resources.Theme t) {
            drawable.applyTheme(t);
        }

        @Override
        public void inflate(Drawable drawable, Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme t) throws IOException, XmlPullParserException {
            drawable.inflate(res, parser, attrs, t);
        }

        @Override
        public void setTintMode3(Drawable drawable, PorterDuff.Mode tintMode) {
            drawable.setTintMode(tintMode);
        }

        @Override
        public void setTint3(Drawable drawable, int tint) {
            drawable.setTint(tint);
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            return drawable instanceof TintableDrawable ? drawable : new DrawableWrapperApi21(drawable);
        }

        @Override
        public boolean canApplyTheme(Drawable drawable) {
            return drawable.canApplyTheme();
        }

        @Override
        public ColorFilter getColorFilter(Drawable drawable) {
            return drawable.getColorFilter();
        }

        @Override
        public void clearColorFilter(Drawable drawable) {
            // The drawable clears its own filter first, through the base method. The recursive
            // calls then go through this override, so each nested level clears itself and then
            // descends into its own children.
            super.clearColorFilter(drawable);
            // Also clear the filter on wrapped and contained child drawables
            if (drawable instanceof InsetDrawable) {
                clearColorFilter(((InsetDrawable) drawable).getDrawable());
            } else if (drawable instanceof WrappedDrawable) {
                clearColorFilter(((WrappedDrawable) drawable).getWrappedDrawable());
            } else if (drawable instanceof DrawableContainer) {
                // Children come from the container's constant state. A null state or a null child
                // is skipped.
                DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) ((DrawableContainer) drawable)
                        .getConstantState();
                if (state != null) {
                    int childCount = state.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        Drawable child = state.getChild(i);
                        if (child != null) {
                            clearColorFilter(child);
                        }
                    }
                }
            }
        }
    }

    /**
     * Layout direction is called natively, with no reflection. wrap hands back its input
     * unchanged, and clearColorFilter clears only the given drawable without visiting its
     * children.
     */
    static class Api23Impl extends Api21Impl {
        Api23Impl() {
        }

        @Override
        public int getLayoutDirection(Drawable drawable) {
            return drawable.getLayoutDirection();
        }

        @Override
        public boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            return drawable.setLayoutDirection(layoutDirection);
        }

        @Override
        public Drawable wrap(Drawable drawable) {
            return drawable;
        }

        @Override
        public void clearColorFilter(Drawable drawable) {
            drawable.clearColorFilter();
        }
    }

    /**
     * Used below SDK 17 and as the fallback for every method a subclass does not override.
     * Hotspot, theme and auto-mirror calls do nothing here. Getters return 0, false or null.
     */
    static class DrawableCompatBaseImpl {
        DrawableCompatBaseImpl() {
        }

        public void setHotspot(Drawable drawable, float x, float y) {
        }

        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        }

        public void setTintList3(Drawable drawable, ColorStateList tint) {
            if (drawable instanceof TintableDrawable) {
                ((TintableDrawable) drawable).setTintList(tint);
            }
        }

        public void applyTheme(Drawable drawable, Resources.Theme t) {
        }

        public void inflate(Drawable drawable, Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme t) throws IOException, XmlPullParserException {
            // The theme argument is ignored at this level.
            drawable.inflate(res, parser, attrs);
        }

        public void setTintMode3(Drawable drawable, PorterDuff.Mode tintMode) {
            if (drawable instanceof TintableDrawable) {
                ((TintableDrawable) drawable).setTintMode(tintMode);
            }
        }

        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
        }

        public boolean isAutoMirrored(Drawable drawable) {
            return false;
        }

        public void setTint3(Drawable drawable, int tint) {
            if (drawable instanceof TintableDrawable) {
                ((TintableDrawable) drawable).setTint(tint);
            }
        }

        public boolean setLayoutDirection(Drawable drawable, int layoutDirection) {
            return false;
        }

        public Drawable wrap(Drawable drawable) {
            // A drawable that is not a TintableDrawable is put inside a DrawableWrapper so that
            // the tint methods above can reach it.
            return drawable instanceof TintableDrawable ? drawable : new DrawableWrapper(drawable);
        }

        public int getAlpha(Drawable drawable) {
            return 0;
        }

        public boolean canApplyTheme(Drawable drawable) {
            return false;
        }

        public ColorFilter getColorFilter(Drawable drawable) {
            return null;
        }

        public void clearColorFilter(Drawable drawable) {
            drawable.clearColorFilter();
        }

        public int getLayoutDirection(Drawable drawable) {
            return 0;
        }
    }
}
