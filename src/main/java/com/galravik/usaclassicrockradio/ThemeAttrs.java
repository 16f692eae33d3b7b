/*
 * Theme helpers. resolveAttr follows an attribute to its resource id, getStyleSpecs copies a
 * style's primary text colour and accent colour into a StyleSpecs, and the getters read that
 * holder back, with the accent falling back to a value the caller supplies.
 */
package com.galravik.usaclassicrockradio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme: the stations tint their controls with the text colour of the
 * toolbar's theme overlay.
 */
final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme doesn't set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static StyleSpecs getStyleSpecs(Context context, int styleResId) {
        // Indexes 0 and 1 in the getColor calls follow the order of this attribute array, and a
        // colour the style lacks reads as 0.
        TypedArray a = context.obtainStyledAttributes(styleResId, new int[] {android.R.attr.textColorPrimary, R.attr.colorAccent});
        StyleSpecs specs = new StyleSpecs(a.getColor(0, 0), a.getColor(1, 0));
        a.recycle();
        return specs;
    }

    static int getTextColor(StyleSpecs specs) {
        return specs.textColor;
    }

    static int getAccentColor(StyleSpecs specs, int fallback) {
        // An accent that really is 0 (transparent black) also gets the fallback, because 0 stands
        // for "none".
        return specs.accentColor != 0 ? specs.accentColor : fallback;
    }
}
