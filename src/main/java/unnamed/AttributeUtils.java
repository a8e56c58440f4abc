/*
 * Reads typed values from a TypedArray only when the XML parser shows the attribute written in the
 * android namespace, and otherwise returns the caller's default, 0 or null. Each getter checks
 * presence through hasAttribute and then reads the TypedArray at the given index, so the attribute
 * name and the index must refer to the same attribute. obtainStyledAttributes builds that array,
 * from the theme when one is given.
 */
package unnamed;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParser;

public final class AttributeUtils {
  public static float getFloatAttribute(final TypedArray ta, final XmlPullParser parser, final String attr, final int idx, final float defValue) {
    final float result;
    if (hasAttribute(parser, attr)) {
      result = ta.getFloat(idx, defValue);
    } else {
      result = defValue;
    }
    return result;
  }
  
  /**
   * An absent attribute gives 0, which Android never uses as a valid resource id.
   */
  public static int getResourceIdAttribute(final TypedArray ta, final XmlPullParser parser, final String attr, final int idx) {
    final int result;
    if (hasAttribute(parser, attr)) {
      result = ta.getResourceId(idx, 0);
    } else {
      result = 0;
    }
    return result;
  }

  public static int getIntAttribute(final TypedArray ta, final XmlPullParser parser, final String attr, final int idx, final int defValue) {
    final int result;
    if (hasAttribute(parser, attr)) {
      result = ta.getInt(idx, defValue);
    } else {
      result = defValue;
    }
    return result;
  }

  /**
   * Without a theme, Resources.obtainAttributes is used, so theme attribute references are not
   * resolved; with a theme, both default-style arguments are 0, so no default style fills in
   * values.
   */
  public static TypedArray obtainStyledAttributes(final Resources res, final Resources.Theme theme, final AttributeSet attrs, final int[] attributes) {
    final TypedArray ta;
    if (theme == null) {
      ta = res.obtainAttributes(attrs, attributes);
    } else {
      ta = theme.obtainStyledAttributes(attrs, attributes, 0, 0);
    }
    return ta;
  }

  /**
   * Unlike the other getters this takes no index and peeks at index 0, returning null when the
   * attribute is absent.
   */
  public static TypedValue peekValue(final TypedArray ta, final XmlPullParser parser, final String attr) {
    final TypedValue result;
    if (hasAttribute(parser, attr)) {
      result = ta.peekValue(0);
    } else {
      result = null;
    }
    return result;
  }

  public static boolean getBooleanAttribute(final TypedArray ta, final XmlPullParser parser, final String attr, final int idx, final boolean defValue) {
    final boolean result;
    if (hasAttribute(parser, attr)) {
      result = ta.getBoolean(idx, defValue);
    } else {
      result = defValue;
    }
    return result;
  }

  /**
   * The lookup is by namespace and local name, so an attribute in another namespace or without the
   * android prefix counts as absent even if the TypedArray holds a value for it.
   */
  public static boolean hasAttribute(final XmlPullParser parser, final String name) {
    final String value = parser.getAttributeValue("http://schemas.android.com/apk/res/android", name);
    return value != null;
  }


  public static int getColorAttribute(final TypedArray ta, final XmlPullParser parser, final String attr, final int idx, final int defValue) {
    final int result;
    if (hasAttribute(parser, attr)) {
      result = ta.getColor(idx, defValue);
    } else {
      result = defValue;
    }
    return result;
  }

  public static String getStringAttribute(final TypedArray ta, final XmlPullParser parser, final String attr, final int idx) {
    final String result;
    if (hasAttribute(parser, attr)) {
      result = ta.getString(idx);
    } else {
      result = null;
    }
    return result;
  }
}
