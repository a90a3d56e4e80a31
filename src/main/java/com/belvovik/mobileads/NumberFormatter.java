package com.belvovik.mobileads;

public final class NumberFormatter {
    /**
     * Appends the prefix, then the value padded with leading zeros to at least width digits.
     * For example ":", 2, 5 appends ":05".
     */
    public static void appendPadded(StringBuilder sb, String prefix, int width, long value) {
        sb.append(prefix);
        String digits = String.valueOf(value);
        for (int i = digits.length(); i < width; i++) {
            sb.append('0');
        }
        sb.append(digits);
    }
}
