/*
 * Reads an Android <font-family> XML resource into a FamilyResult. parse moves to the first start
 * tag and requires it to be font-family. readFamily then returns a ProviderResult when the
 * provider authority, package and query attributes are all present, loading Base64 certificate
 * sets for it. Otherwise it collects each nested <font> through readFont into a FontFilesResult.
 * skip consumes a whole element by counting nesting depth, and the readers use it to pass over
 * children they do not read.
 */
package unnamed;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parser for font resources inside XML (R.styleable#FontFamily_* <font-family>).
 */
public final class FontResourceParser {
    /**
     * Returns one inner list of decoded certificates per set. An id of 0, or an empty typed array,
     * gives an immutable empty list. When the array's first item is itself a resource reference,
     * every item is read as a separate string array. Otherwise the array is read as one string
     * array of Base64 text. For example, an array holding two string-array references yields two
     * inner lists.
     */
    public static List<List<byte[]>> loadCertificates(Resources resources, int certificatesId) {
        List<List<byte[]>> certs = null;
        if (certificatesId != 0) {
            TypedArray array = resources.obtainTypedArray(certificatesId);
            if (array.length() > 0) {
                certs = new ArrayList<>();
                // Plain string items have no resource id, so getResourceId returns the 0 default.
                // Only index 0 is tested, and the result decides how every item is read.
                final boolean isArrayOfArrays = array.getResourceId(0, 0) != 0;
                if (isArrayOfArrays) {
                    final int size = array.length();
                    for (int i = 0; i < size; ++i) {
                        int certId = array.getResourceId(i, 0);
                        String[] certsStr = resources.getStringArray(certId);
                        certs.add(decodeCertificates(certsStr));
                    }
                } else {
                    String[] certsStr = resources.getStringArray(certificatesId);
                    certs.add(decodeCertificates(certsStr));
                }
            }
            // Runs on the empty-array path too. The TypedArray goes back to the framework after
            // recycle, so it must not be touched afterwards.
            array.recycle();
        }

        return certs != null ? certs : Collections.<List<byte[]>>emptyList();
    }

    /**
     * Decodes each string with Base64.DEFAULT, keeping input order. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which propagates to the caller.
     */
    private static List<byte[]> decodeCertificates(String[] certsStr) {
        List<byte[]> certs = new ArrayList<>();
        for (String s : certsStr) {
            byte[] c = Base64.decode(s, Base64.DEFAULT);
            certs.add(c);
        }
        return certs;
    }

    /**
     * A result class for Family info.
     */
    public interface FamilyResult {
    }

    /**
     * Result object for an individual file.
     */
    public static final class FontFileResult {
        private final String mPath;
        private int mWeight;
        private boolean mItalic;
        private int mResourceId;

        /**
         * Weight, italic and resource id come from readFont's attribute defaults: 400, false, and
         * 0 when the font attribute is not a reference.
         */
        public FontFileResult(final String path, int weight, boolean italic, int resourceId) {
            mPath = path;
            mWeight = weight;
            mItalic = italic;
            mResourceId = resourceId;
        }

        public String getPath() {
            return mPath;
        }

        public int getWeight() {
            return mWeight;
        }

        public boolean isItalic() {
            return mItalic;
        }

        public int getResourceId() {
            return mResourceId;
        }
    }

    /**
     * Result object for one font needing to be loaded from a provider.
     */
    public static final class ProviderResult implements FamilyResult {
        private final FontRequest mRequest;
        private final int mFetchStrategy;
        private final int mTimeoutMs;

        /**
         * Built only by readFamily, with strategy defaulting to 1 and timeoutMs to 500 when the
         * attributes are absent.
         */
        public ProviderResult(FontRequest request, int fetchStrategy, int timeoutMs) {
            mRequest = request;
            mFetchStrategy = fetchStrategy;
            mTimeoutMs = timeoutMs;
        }

        public FontRequest getRequest() {
            return mRequest;
        }

        public int getStrategy() {
            return mFetchStrategy;
        }

        public int getTimeoutMs() {
            return mTimeoutMs;
        }
    }

    /**
     * Result object for fonts needing to be loaded from a file.
     */
    public static final class FontFilesResult implements FamilyResult {
        private final FontFileResult[] mFonts;

        /**
         * Holds the array as given. readFamily never passes an empty one, because it returns null
         * when no <font> children are found.
         */
        public FontFilesResult(FontFileResult[] fonts) {
            mFonts = fonts;
        }

        public FontFileResult[] getFonts() {
            return mFonts;
        }
    }

    /**
     * Passes over leading events such as comments and whitespace, and throws if the document ends
     * before any start tag. require then throws XmlPullParserException unless that first tag is
     * font-family, in any namespace. A font-family with no <font> children and no provider
     * attributes makes this method return null.
     */
    public static FamilyResult parse(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG
                && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (parser.getName().equals("font-family")) {
            return readFamily(parser, resources);
        } else {
            skip(parser);
        }
        return null;
    }

    /**
     * Call with the parser on a START_TAG; it reads until the matching END_TAG. Example from <a>
     * in <a><b/></a>: START b gives depth 2, END b gives 1, END a gives 0 and returns.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Reads the attributes of the current font-family tag, so it must be called while the parser
     * is still on that START_TAG.
     */
    private static FamilyResult readFamily(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamily);

        final String authority = array.getString(R.styleable.FontFamily_fontProviderAuthority);
        final String providerPackage = array.getString(R.styleable.FontFamily_fontProviderPackage);
        final String query = array.getString(R.styleable.FontFamily_fontProviderQuery);
        final int certsId = array.getResourceId(R.styleable.FontFamily_fontProviderCerts, 0);
        final int strategy =
                array.getInteger(R.styleable.FontFamily_fontProviderFetchStrategy, 1);
        final int timeoutMs =
                array.getInteger(R.styleable.FontFamily_fontProviderFetchTimeout, 500);
        // Every attribute has been copied into locals by this point, so the array can be recycled
        // before the children are walked.
        array.recycle();

        // All three provider attributes are needed. Children are skipped first, so certificate
        // loading happens with the parser already past the family's contents.
        if (authority != null && providerPackage != null && query != null) {
            while (parser.next() != XmlPullParser.END_TAG) {
                skip(parser);
            }
            List<List<byte[]>> certs = loadCertificates(resources, certsId);
            FontRequest request = new FontRequest(authority, providerPackage, query, certs);
            return new ProviderResult(request, strategy, timeoutMs);
        } else {
            List<FontFileResult> fonts = new ArrayList<>();
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text and other non-start events are passed over; only element starts are
                // examined.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Unknown child elements are consumed whole by skip, so their nested <font> tags
                // are never collected.
                if (parser.getName().equals("font")) {
                    fonts.add(readFont(parser, resources));
                } else {
                    skip(parser);
                }
            }
            if (fonts.isEmpty()) {
                // No font entries, so there is no result.
                return null;
            }
            // The array is presized to the list length, so toArray fills it in place and keeps
            // document order.
            FontFileResult[] array2 = new FontFileResult[fonts.size()];
            return new FontFilesResult(fonts.toArray(array2));
        }
    }

    private static FontFileResult readFont(XmlPullParser parser, Resources resources)
            throws XmlPullParserException, IOException {
        final TypedArray array = resources.obtainAttributes(Xml.asAttributeSet(parser),
                R.styleable.FontFamilyFont);
        // Weight defaults to 400. Only a fontStyle of exactly 1 counts as italic, so the default 0
        // and any other value give false.
        final int weight = array.getInt(R.styleable.FontFamilyFont_fontWeight, 400);
        final boolean isItalic = 1
                == array.getInt(R.styleable.FontFamilyFont_fontStyle, 0);
        // The same font attribute is read twice: as a resource id (0 if not a reference) and as a
        // string, which becomes the result's path.
        final int resourceId = array.getResourceId(R.styleable.FontFamilyFont_font, 0);
        final String filename = array.getString(R.styleable.FontFamilyFont_font);
        array.recycle();

        // Skip everything else until the end of tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            skip(parser);
        }
        return new FontFileResult(filename, weight, isItalic, resourceId);
    }
}
