/*
 * Stand-in for the catalog output library: a small replacement, written from its callers.
 */
package edu.harvard.cda.cscout;

import edu.harvard.cda.cscattributes.ColumnInfo;

import java.util.Locale;

/**
 * Turns one column's cell values into text by the column's precision: "3" or "F3" gives three
 * decimal places, "E3" three significant digits. Other values, and columns without a precision,
 * are shown as they are; null is shown as an empty string.
 */
public class ValueFormatter {
    private String format;

    public ValueFormatter(ColumnInfo columnInfo) {
        String precision = columnInfo.getPrecision();
        if (precision != null && precision.matches("[FE]?\\d+")) {
            if (precision.startsWith("E"))
                format = "%." + Math.max(0, Integer.parseInt(precision.substring(1)) - 1) + "e";
            else
                format = "%." + precision.replace("F", "") + "f";
        }
    }

    public String format(Object value) {
        if (value == null)
            return "";
        if (format != null && (value instanceof Double || value instanceof Float))
            return String.format(Locale.US, format, value);
        return value.toString();
    }
}
