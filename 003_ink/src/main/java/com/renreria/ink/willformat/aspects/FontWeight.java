/*
 * Maps font-weight attribute strings to constants and back.
 */
package com.renreria.ink.willformat.aspects;

/**
 * Values of the "font-weight" attribute.
 */
public enum FontWeight {
    NORMAL("normal"), BOLD("bold"), BOLDER("bolder"), LIGHTER("lighter"), W100("100"), W200("200"),
    W300("300"), W400("400"), W500("500"), W600("600"), W700("700"), W800("800"), W900("900");

    private final String weight;

    FontWeight(String weight) {
        this.weight = weight;
    }

    public String getWeight() {
        return weight;
    }

    /**
     * Null when the attribute value names no weight.
     */
    public static FontWeight getFontWeight(String weight) {
        // Case-insensitive match in declaration order: "BOLD" gives BOLD and "700" gives W700,
        // which stay separate constants. A null input matches nothing and returns null.
        for (FontWeight value : values()) {
            if (value.weight.equalsIgnoreCase(weight)) {
                return value;
            }
        }
        return null;
    }
}
