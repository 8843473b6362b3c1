package com.galdalin.csv.cli.object;

import java.util.Properties;

// The pieces of convertCsv output: set by a property file, else those of a simple HTML table.
public class OutputCustomizer {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    protected static final Properties DEFAULTS = new Properties();
    static {
        DEFAULTS.setProperty("startTable", "<table>");
        DEFAULTS.setProperty("endTable", "</table>");
        DEFAULTS.setProperty("startHeaderBody", "<thead>");
        DEFAULTS.setProperty("endHeaderBody", "</thead>");
        DEFAULTS.setProperty("startHeaderRow", "<tr>");
        DEFAULTS.setProperty("endHeaderRow", "</tr>");
        DEFAULTS.setProperty("startHeaderColumn", "<th>");
        DEFAULTS.setProperty("endHeaderColumn", "</th>");
        DEFAULTS.setProperty("startBody", "<tbody>");
        DEFAULTS.setProperty("endBody", "</tbody>");
        DEFAULTS.setProperty("startRow", "<tr>");
        DEFAULTS.setProperty("endRow", "</tr>");
        DEFAULTS.setProperty("startColumn", "<td>");
        DEFAULTS.setProperty("startColumnAlignRight", "<td align=\"right\">");
        DEFAULTS.setProperty("endColumn", "</td>");
    }

    protected Properties properties = null;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public OutputCustomizer(Properties properties) {
        this.properties = properties;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS

    // the property, or its HTML table default
    public String get(String key) {
        return properties.getProperty(key, DEFAULTS.getProperty(key));
    }   // end: get(...)

    // whether an end of line follows each piece, true when not set
    public boolean autoAddEol() {
        return Boolean.parseBoolean(properties.getProperty("autoAddEol", "true"));
    }   // end: autoAddEol()

} // end: class OutputCustomizer
