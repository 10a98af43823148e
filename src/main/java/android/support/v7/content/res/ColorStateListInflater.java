/*
 * Turns an XML color selector into a ColorStateList. createFromXml moves the parser to the root
 * element, and createFromXmlInner requires that element to be a selector. inflate then walks the
 * selector's direct item children. For each item, the color and optional alpha factor come from a
 * TypedArray, which is resolved against the theme when one is given. The state flags come from
 * scanning the raw attributes. Each color and state pair is appended to parallel growing arrays,
 * which are copied to exact size once the parser reaches the selector's closing tag.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// Inflates a ColorStateList from a <selector> resource, applying per-item alpha.
final class ColorStateListInflater {
    // Scales the color's existing alpha channel by the given factor.
    private static int modulateColorAlpha(int color, float alphaMod) {
        // Example: alpha 128 with alphaMod 0.5 gives Math.round(64.0) = 64, so 0x80FF0000 becomes
        // 0x40FF0000; a factor of 1.0 returns the color with its alpha unchanged.
        return ColorUtils.setAlphaComponent(color, Math.round(Color.alpha(color) * alphaMod));
    }

    /**
     * attrs is a view over this same parser, so it is built once here and still reads each item's
     * attributes as the parser moves on; theme may be null.
     */
    public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {
        AttributeSet attrs = Xml.asAttributeSet(parser);

        int type;
        // Skips leading whitespace, comments and processing instructions, so the loop stops at the
        // first element or at end of input.
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

        // Reaching END_DOCUMENT means the input held no element at all, which is reported as an
        // error rather than turned into an empty list.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        } else {
            return createFromXmlInner(resources, parser, attrs, theme);
        }
    }

    private static ColorStateList createFromXmlInner(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        String name = parser.getName();
        // Only a selector root is accepted; the message carries the parser position so the bad tag
        // can be found.
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        } else {
            return inflate(resources, parser, attrs, theme);
        }
    }

    private static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet attrs, int[] styleable) {
        // With a theme, obtainStyledAttributes can resolve theme attribute references, and the
        // default style attribute and resource are both 0, so only the XML and the theme supply
        // values; without a theme, plain obtainAttributes is used.
        return theme == null?resources.obtainAttributes(attrs, styleable):theme.obtainStyledAttributes(attrs, styleable, 0, 0);
    }

    private static ColorStateList inflate(Resources resources, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        // Direct children of the selector sit one level below it: if the selector is the root at
        // depth 1, its items are at depth 2.
        int innerDepth = parser.getDepth() + 1;
        // Starts with room for 20 parallel state and color entries; listSize counts the used
        // slots, and the arrays returned by append replace these.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;

        while (true) {
            while (true) {
                int type;
                int depth;
                // Stops at end of document or at the end tag that closes the selector, i.e. an end
                // tag shallower than the item depth.
                while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
                    // The depth check skips elements nested inside an item, and any tag not named
                    // item is ignored without error.
                    if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                        TypedArray array = obtainAttributes(resources, theme, attrs, R.styleable.ColorStateListItem);
                        // An item with no color attribute falls back to opaque magenta, so a
                        // missing color is visible rather than transparent.
                        int color = array.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                        float alphaMod = 1.0F;
                        // android:alpha takes precedence over the app alpha attribute when both
                        // are set; with neither, the factor stays 1.0 and the color is kept as is.
                        if (array.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                            alphaMod = array.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0F);
                        } else if (array.hasValue(R.styleable.ColorStateListItem_alpha)) {
                            alphaMod = array.getFloat(R.styleable.ColorStateListItem_alpha, 1.0F);
                        }

                        // The TypedArray is released before the raw attributes are scanned, since
                        // only color and alpha were needed from it.
                        array.recycle();
                        int count = 0;
                        int attributeCount = attrs.getAttributeCount();
                        // Sized for the case where every attribute is a state; count tracks how
                        // many slots are really filled.
                        int[] stateSpec = new int[attributeCount];

                        // Every attribute except color/alpha is a state; false states are stored negated.
                        for (int i = 0; i < attributeCount; ++i) {
                            int attr = attrs.getAttributeNameResource(i);
                            if (attr != android.R.attr.color && attr != android.R.attr.alpha && attr != R.attr.alpha) {
                                if (!attrs.getAttributeBooleanValue(i, false)) {
                                    // Example: state_pressed="true" state_enabled="false" gives
                                    // {state_pressed, -state_enabled}, meaning pressed and not
                                    // enabled; an item with only a color yields an empty spec,
                                    // which matches any state.
                                    attr = -attr;
                                }

                                stateSpec[count++] = attr;
                            }
                        }

                        // Cuts the spec to its filled length, e.g. three attributes of which one
                        // is color leave count 2 and a two-element array.
                        stateSpec = StateSet.trimStateSet(stateSpec, count);
                        color = modulateColorAlpha(color, alphaMod);
                        // Color and spec go in at the same index so they stay paired, and items
                        // keep their XML order, which ColorStateList uses when picking the first
                        // matching spec.
                        colorList = GrowingArrayUtils.append(colorList, listSize, color);
                        stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, stateSpec);
                        ++listSize;
                    }
                }

                // Copies only the used slots, so an empty selector gives zero-length arrays rather
                // than 20 unused entries.
                int[] colors = new int[listSize];
                int[][] stateSpecs = new int[listSize][];
                System.arraycopy(colorList, 0, colors, 0, listSize);
                System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
                return new ColorStateList(stateSpecs, colors);
            }
        }
    }
}
