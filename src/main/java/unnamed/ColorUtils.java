/*
 * Color math on packed ARGB ints: relative luminance, contrast ratio, source-over alpha
 * compositing, RGB to HSL, and a search for the lowest alpha that still meets a contrast target.
 * calculateContrast composites a translucent foreground onto an opaque background before comparing
 * luminances, and findMinAlphaForContrast calls it repeatedly during a binary search. Luminance
 * work reuses a per-thread scratch array.
 */
package unnamed;

import android.graphics.Color;

public final class ColorUtils {

  /**
   * Each thread gets its own three-element buffer, created on first use, so luminance calls avoid
   * allocating without sharing state across threads.
   */
  private static final ThreadLocal sTempDouble3Array = new ThreadLocal();

  /**
   * Alpha is ignored; the result is Y divided by 100, from 0 to 1, e.g. white gives 100 × (0.2126
   * + 0.7152 + 0.0722) = 100, so 1.0, and black gives 0.
   */
  private static double calculateLuminance(int color) {
    double xyz[] = (double[]) sTempDouble3Array.get();
    if (xyz == null) {
      xyz = new double[3];
      sTempDouble3Array.set(xyz);
    }
    int r = Color.red(color);
    int g = Color.green(color);
    int b = Color.blue(color);
    if (xyz.length != 3)
      throw new IllegalArgumentException("outXyz must have a length of 3.");
    // sRGB channels to linear values, then to XYZ; Y is the relative luminance
    double sr = (double) r / 255D;
    // Channels at or above 0.04045 go through the gamma curve and darker ones stay linear, e.g.
    // red 10 is 10/255 ≈ 0.0392, giving 0.0392/12.92 ≈ 0.00304.
    sr = sr >= 0.040449999999999998D ? Math.pow((sr + 0.055D) / 1.0549999999999999D, 2.4D) : sr / 12.92D;
    double sg = (double) g / 255D;
    sg = sg >= 0.040449999999999998D ? Math.pow((sg + 0.055D) / 1.0549999999999999D, 2.4D) : sg / 12.92D;
    double sb = (double) b / 255D;
    sb = sb >= 0.040449999999999998D ? Math.pow((sb + 0.055D) / 1.0549999999999999D, 2.4D) : sb / 12.92D;
    xyz[0] = 100D * (0.41239999999999999D * sr + 0.35759999999999997D * sg + 0.18049999999999999D * sb);
    xyz[1] = 100D * (0.21260000000000001D * sr + 0.71519999999999995D * sg + 0.072200000000000006D * sb);
    xyz[2] = 100D * (0.019300000000000001D * sr + 0.11919999999999999D * sg + 0.95049999999999999D * sb);
    return xyz[1] / 100D;
  }

  private static float clampFloat(float v, float max) {
    float result;
    if (v < 0.0F)
      result = 0.0F;
    else if (v > max)
      result = max;
    else
      result = v;
    return result;
  }

  /**
   * Source-over: a = 255 − (255 − bgA)(255 − fgA)/255 with integer division, so an opaque
   * background always yields 255 and two fully transparent colors yield 0.
   */
  public static int compositeColors(int foreground, int background) {
    int bgAlpha = Color.alpha(background);
    int fgAlpha = Color.alpha(foreground);
    int a = 255 - (255 - bgAlpha) * (255 - fgAlpha) / 255;
    int r = blendChannel(Color.red(foreground), fgAlpha, Color.red(background), bgAlpha, a);
    int g = blendChannel(Color.green(foreground), fgAlpha, Color.green(background), bgAlpha, a);
    int b = blendChannel(Color.blue(foreground), fgAlpha, Color.blue(background), bgAlpha, a);
    return Color.argb(a, r, g, b);
  }

  /**
   * Returns −1 when even the fully opaque foreground misses the target; a translucent background
   * throws.
   */
  public static int findMinAlphaForContrast(int foreground, int background, float contrastMinimum) {
    int maxAlpha = 255;
    if (Color.alpha(background) != maxAlpha) {
      throw new IllegalArgumentException((new StringBuilder()).append("background can not be translucent: #").append(Integer.toHexString(background)).toString());
    }

    int testForeground = withAlpha(foreground, maxAlpha);
    if (calculateContrast(testForeground, background) < contrastMinimum) {
      return -1;
    }

    int numIterations = 0;
    int minAlpha = 0;

    // binary search for the lowest alpha that still meets the contrast
    while (numIterations <= 10 && maxAlpha - minAlpha > 1) {
      // maxAlpha always meets the target and minAlpha is below it or the untested 0; the 255-wide
      // range halves each pass (128, 64, … 1), so the width test ends the loop within eight
      // passes.
      int testAlpha = (minAlpha + maxAlpha) / 2;
      testForeground = withAlpha(foreground, testAlpha);
      if (calculateContrast(testForeground, background) < contrastMinimum) {
        minAlpha = testAlpha;
      } else {
        maxAlpha = testAlpha;
      }
      numIterations++;
    }

    return maxAlpha;
  }

  /**
   * Weights each channel by its alpha and divides by the result alpha, with a = 0 returning 0 to
   * avoid dividing by zero; e.g. red 255 at alpha 128 over opaque red 0 gives 255·255·128 /
   * (255·255) = 128.
   */
  private static int blendChannel(int fg, int fgAlpha, int bg, int bgAlpha, int a) {
    return a == 0
      ? 0
      : (fg * 255 * fgAlpha + bg * bgAlpha * (255 - fgAlpha)) / (a * 255);
  }

  /**
   * Takes channels 0–255 and writes hue in degrees [0, 360), then saturation and lightness in [0,
   * 1], to the first three slots of outHsl; grays get hue and saturation 0.
   */
  public static void rgbToHsl(int r, int g, int b, float outHsl[]) {

    float rf = r / 255F;
    float gf = g / 255F;
    float bf = b / 255F;
    float max = Math.max(rf, Math.max(gf, bf));
    float min = Math.min(rf, Math.min(gf, bf));
    float deltaMaxMin = max - min;
    float h;
    float s;
    float l = (max + min) / 2F;
    if (max == min) {
      h = s = 0.0F;
    } else {
      // Java's % keeps the dividend's sign, so this hue can be negative and the check below wraps
      // it: (255, 0, 128) gives −0.502 × 60 ≈ −30.1, then 329.9 degrees.
      if (max == rf)
        h = (gf - bf) / deltaMaxMin % 6F;
      else if (max == gf)
        h = (bf - rf) / deltaMaxMin + 2.0F;
      else
        h = (rf - gf) / deltaMaxMin + 4F;
      s = deltaMaxMin / (1.0F - Math.abs(2.0F * l - 1.0F));
    }
    h = 60F * h % 360F;
    if (h < 0.0F)
      h += 360F;
    outHsl[0] = clampFloat(h, 360F);
    outHsl[1] = clampFloat(s, 1.0F);
    outHsl[2] = clampFloat(l, 1.0F);
  }

  public static void colorToHsl(int color, float[] colorHsl255){
    rgbToHsl(Color.red(color),Color.green(color),Color.blue(color),colorHsl255);
  }

  /**
   * The ratio is (lighter + 0.05)/(darker + 0.05), so argument order does not matter and it runs
   * from 1 to 21, e.g. black on white gives 1.05/0.05 = 21.
   */
  public static double calculateContrast(int foreground, int background) {

    if (Color.alpha(background) != 255)
      throw new IllegalArgumentException((new StringBuilder()).append("background can not be translucent: #").append(Integer.toHexString(background)).toString());

    if (Color.alpha(foreground) < 255)
      foreground = compositeColors(foreground, background);

    double l1 = calculateLuminance(foreground) + 0.05D;
    double l2 = calculateLuminance(background) + 0.05D;
    return Math.max(l1, l2) / Math.min(l1, l2);
  }

  /**
   * Replaces only the top byte: withAlpha(0xFF336699, 0x80) gives 0x80336699.
   */
  public static int withAlpha(int color, int alpha) {
    if (alpha < 0 || alpha > 255) {
      throw new IllegalArgumentException((new StringBuilder()).append("alpha must be between 0 and 255.").toString());
    } else {
      return 0xffffff & color | alpha << 24;
    }
  }

}
