package com.renreria.ink.willformat.xml;

/**
 * Units a length attribute may carry. UNITS holds the flag bit of each name in UNITS_STR; bit 1
 * (not listed) stands for a unitless number.
 */
public class XMLAttributeConfig {

    public static final String[] UNITS_STR = { "px", "pt", "pc", "mm", "cm", "in", "em", "ex", "%" };
    public static final int[] UNITS = { 2, 4, 8, 16, 32, 64, 128, 256, 512 };
}
