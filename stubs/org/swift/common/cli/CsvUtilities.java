package org.swift.common.cli;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

// Small replacement of the org.swift.common.cli framework: the CSV utilities this client calls.
public class CsvUtilities {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS

    // rows of fields, comma separated, quotes removed
    public static List<List<String>> csvDataAsListOfRows(String data) {
        return csvDataAsListOfRows(data, ',', '\n', '"', true);
    }   // end: csvDataAsListOfRows(String)

    // rows of fields; a quoted field may hold the delimiter, the eol and doubled quotes
    public static List<List<String>> csvDataAsListOfRows(String data, char delimiter, char eol, char quote, boolean removeQuotes) {
        List<List<String>> rowList = new ArrayList<List<String>>();
        List<String> row = new ArrayList<String>();
        StringBuilder field = new StringBuilder();
        boolean inQuotes = false;
        for (int index = 0; index < data.length(); index++) {
            char c = data.charAt(index);
            if (c == quote && inQuotes && index + 1 < data.length() && data.charAt(index + 1) == quote) {
                // a doubled quote inside quotes is one quote of the value
                field.append(removeQuotes ? String.valueOf(quote) : "" + quote + quote);
                index++;
            } else if (c == quote) {
                inQuotes = !inQuotes;
                if (!removeQuotes) {
                    field.append(c);
                }
            } else if (inQuotes || (c != delimiter && c != eol)) {
                field.append(c);
            } else {
                // a '\r' before the eol is dropped
                if (c == eol && field.length() > 0 && field.charAt(field.length() - 1) == '\r') {
                    field.setLength(field.length() - 1);
                }
                row.add(field.toString());
                field.setLength(0);
                if (c == eol) {
                    rowList.add(row);
                    row = new ArrayList<String>();
                }
            }
        }
        // the last row, unless the data ended with an eol
        if (field.length() > 0 || !row.isEmpty()) {
            row.add(field.toString());
            rowList.add(row);
        }
        return rowList;
    }   // end: csvDataAsListOfRows(...)

    // a comma separated list with ' as the quote; blank gives an empty list
    public static List<String> csvDataAsListWithSingleQuote(String value) {
        List<String> list = new ArrayList<String>();
        if (StringUtils.isNotBlank(value)) {
            for (List<String> row : csvDataAsListOfRows(value, ',', '\n', '\'', true)) {
                list.addAll(row);
            }
        }
        return list;
    }   // end: csvDataAsListWithSingleQuote(...)

    // zero-based indexes of the columns, named by header name (row 0) or by 1-based number
    public static List<Integer> getColumnIndexList(String columns, List<List<String>> rowList, boolean caseSensitive, boolean quoted) throws CliClient.ParameterClientException {
        List<String> header = rowList.isEmpty() ? new ArrayList<String>() : rowList.get(0);
        List<Integer> columnIndexList = new ArrayList<Integer>();
        for (String column : csvDataAsListWithSingleQuote(columns)) {
            String name = column.trim();
            Integer columnIndex = null;
            for (int index = 0; index < header.size() && columnIndex == null; index++) {
                String heading = quoted ? removeQuotes(header.get(index)) : header.get(index);
                if (caseSensitive ? heading.equals(name) : heading.equalsIgnoreCase(name)) {
                    columnIndex = index;
                }
            }
            Integer columnNumber = CliUtils.getInteger(name, null);
            if (columnIndex == null && columnNumber != null && columnNumber > 0 && columnNumber <= header.size()) {
                columnIndex = columnNumber - 1;
            }
            if (columnIndex == null) {
                throw new CliClient.ParameterClientException("Invalid column: " + name + ". Use a header name or a column number.");
            }
            columnIndexList.add(columnIndex);
        }
        return columnIndexList;
    }   // end: getColumnIndexList(...)

    // a field as written without its surrounding double quotes
    protected static String removeQuotes(String value) {
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).replace("\"\"", "\"");
        }
        return value;
    }   // end: removeQuotes(...)

} // end: class CsvUtilities
