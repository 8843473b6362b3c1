package org.swift.common.cli;

// Small replacement of the org.swift.common.cli framework: the utilities this client calls.
public class CliUtils {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS

    // the value as an integer, or the default when it is not one
    public static Integer getInteger(String value, Integer defaultValue) {
        try {
            return value == null ? defaultValue : Integer.valueOf(value.trim());
        } catch (NumberFormatException ignore) {
            return defaultValue;
        }
    }   // end: getInteger(...)

    // the value in double quotes, inner quotes doubled
    public static String doubleQuoteString(String value) {
        return '"' + value.replace("\"", "\"\"") + '"';
    }   // end: doubleQuoteString(...)

} // end: class CliUtils
