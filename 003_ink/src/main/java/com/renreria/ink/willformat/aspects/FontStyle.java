package com.renreria.ink.willformat.aspects;

/**
 * Values of the "font-style" attribute.
 */
public enum FontStyle {
    NORMAL("normal"), ITALIC("italic"), OBLIQUE("oblique");

    private final String style;

    FontStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }

    /**
     * Null when the attribute value names no style.
     */
    public static FontStyle getFontStyle(String style) {
        for (FontStyle value : values()) {
            if (value.style.equalsIgnoreCase(style)) {
                return value;
            }
        }
        return null;
    }
}
