/*
 * Maps text-decoration attribute strings to constants and back, matching case-insensitively.
 */
package com.renreria.ink.willformat.aspects;

/**
 * Values of the "text-decoration" attribute.
 */
public enum TextDecoration {
    NONE("none"), UNDERLINE("underline"), OVERLINE("overline"), LINE_THROUGH("line-through"),
    BLINK("blink");

    private final String textDecoration;

    TextDecoration(String textDecoration) {
        this.textDecoration = textDecoration;
    }

    public String getTextDecoration() {
        return textDecoration;
    }

    /**
     * Null when the attribute value names no decoration.
     */
    public static TextDecoration getTextDecoration(String textDecoration) {
        // "Line-Through" gives LINE_THROUGH, but "line_through", a list such as "underline
        // overline", or a null input all give null.
        for (TextDecoration value : values()) {
            if (value.textDecoration.equalsIgnoreCase(textDecoration)) {
                return value;
            }
        }
        return null;
    }
}
