/*
 * An immutable pair of colours that ThemeAttrs.getStyleSpecs reads from a style and its getters
 * read back.
 */
package com.galravik.usaclassicrockradio;

/**
 * The colours of a style: its text colour and its accent colour (0 when the style has none).
 */
final class StyleSpecs {
    final int textColor;
    final int accentColor;

    StyleSpecs(int textColor, int accentColor) {
        this.textColor = textColor;
        this.accentColor = accentColor;
    }
}
