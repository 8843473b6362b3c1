/*
 * Defines the find-and-replace scope values and parses the findReplaceScope option text into them,
 * reporting any bad value as a parameter error.
 */
package com.galdalin.csv.cli;

import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.CliClient;

public class Constants extends org.swift.common.cli.Constants {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // ENUM

    // used to identify where the find replace logic is applied
    public enum FindReplaceScope
    {
        NONE,
        FILE,
        HEADER_CELL,
        DATA_CELL;

        public static String getListOfValues() {
            return "file, header-cell, data-cell";
        }

        public static FindReplaceScope toFindReplaceScope(String val) throws CliClient.ParameterClientException {
            try {
                if (StringUtils.isBlank(val)) {
                    // A blank or missing option defaults to FILE.
                    return FindReplaceScope.FILE;
                }
                // Matches ignoring case, with dashes read as underscores, so "header-cell" becomes
                // HEADER_CELL.
                return valueOf(val.toUpperCase().replace("-", "_"));
            } catch (Exception ignore) {
                // Any unknown name lands here and is rethrown with the list of valid values.
                throw new CliClient.ParameterClientException("Invalid findReplaceScope parameter value. Valid values are: " + getListOfValues() + ".");
            }
        }

    }    // end: enum FindReplaceScope

} // end: class Constants
