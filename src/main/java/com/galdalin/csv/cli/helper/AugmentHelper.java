package com.galdalin.csv.cli.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.swift.common.cli.CliClient;
import org.swift.common.cli.CliUtils;
import org.swift.common.cli.CsvUtilities;

// This class assists in storing CSV data in memory and then itterating through it.
// Methods are provided to itterate (forward) through the data. 
// Along the way, support has been added to augment (reformat) the data.  
// Augmentation is performed via row/column place holder replacement codes of the form %code%.

public class AugmentHelper extends Helper {
    //////////////////////////////////////////////////////////////////////////
    // VARIABLES

    // row list related
    private List<List<String>> rowList = null;
    private List<String> row = null;     // current row
    /**
     * -1 means before the first row. The first nextRow moves it to 0.
     */
    private int rowCursor;
    private Map<String,Integer> columnNameToIndexMap = null;
    /**
     * Only row 0 is a heading row. Rows from index 1 on are data rows.
     */
    private final int numberOfHeadingRows = 1;  // number of heading rows associated with the row list
    private Integer maxNumberOfColumns = null;  // largest row size, computed on demand

    // augment related
    private List<Matcher> augmentList = null;   // null indicates NO augment export 
    private List<Matcher> headingAugmentList = null;
    private boolean doHeadingAugments;
    private boolean doDataAugments;
    private boolean doubleQuoteAugmentedValue;
    /**
     * 0 means not yet computed. setRowList does not clear this value.
     */
    private int maxColumnSize = 0;  // max column size of all the data

    //////////////////////////////////////////////////////////////////////////
    // METHODS

    ///////////////////////////////////////
    // main constructor
    public AugmentHelper(CliClient cliClient) {
        super(cliClient);
        setAugmentLists();
        resetRowCursor();
    }   /// end: constructor


    ///////////////////////////////////////
    public void resetRowCursor() {
        rowCursor = -1;
    }   /// end: resetRowCursor()

    ///////////////////////////////////////
    // get the rowList of the class
    public List<List<String>> getRowList() {
        return rowList;
    }   // end: getRowList()

    ///////////////////////////////////////
    // set the rowList of the class
    public void setRowList(List<List<String>> rowContentsList) {
        // A new list clears the cached column count and puts the cursor before the first row.
        maxNumberOfColumns = null;
        resetRowCursor();
        rowList = rowContentsList;
    }   // end: setRowList(...)


    ///////////////////////////////////////
    // advance the row pointer.  
    // Returns false if already at the end of the row list.
    public boolean nextRow() {
        // The cached row is cleared so getRow loads the new position. Once past the end, this
        // returns false and the cursor stays past the end.
        rowCursor++;
        row = null;
        return rowCursor < rowList.size() ;
    }   // end: nextRow()


    ///////////////////////////////////////
    // get the current row
    public List<String> getRow() {
        // return the row, if not there, get the row
        if ( row == null
            && rowCursor >= 0
            && rowCursor < rowList.size() ) {
            // Before the first nextRow or after the end, there is no current row and this returns
            // null.
            row = rowList.get(rowCursor);
        }
        return row;        
    }   // end: getRow()


    ///////////////////////////////////////
    // get the size of the row as identified by the row contents list size
    public int getRowSize() {
        return getRow() == null ? 0 : getRow().size();
    }   // end: getRowSize()


    ///////////////////////////////////////
    // get the maximum number of columns as identified by the largest row list.
    // To save processing time, if not already set, it will traverse the entire row list looking for the largest row list size.
    public int getMaxNumberOfColumns() {
        // The scan moves the shared cursor and then resets it to -1. A caller iterating rows loses
        // its position on the first call after setRowList.
        if (maxNumberOfColumns == null) {
            maxNumberOfColumns = 0;
            resetRowCursor();
            while (nextRow()) {
                if (maxNumberOfColumns < getRowSize()) {
                    maxNumberOfColumns = getRowSize();
                }
            }
            resetRowCursor();
        }
        return maxNumberOfColumns;
    }   // end: getMaxNumberOfColumns()


    ///////////////////////////////////////
    // get the current column as identified by the column index.
    public String getColumn(int columnIndex) {
        assert(getRow() != null);

        // check to see if performing data augment
        if (doDataAugments && onDataRow()) {
            return getAugmentValue(columnIndex, augmentList);
        }
        // check to see if performing heading augment
        if (doHeadingAugments && onHeadingRow()) {
            return getAugmentValue(columnIndex, headingAugmentList);
        }
        // a column past the end of a short row is blank
        return columnIndex < getRow().size() ? getRow().get(columnIndex) : "";
    }   //// end: getColumn()


    ///////////////////////////////////////
    // returns true when current row is the heading row.
    public boolean onHeadingRow() {
        // Before the first nextRow (cursor -1), this is also true.
        return rowCursor < numberOfHeadingRows;
    }   // end: onHeadingRow()    


    ///////////////////////////////////////
    // returns true when current row is not the heading row.
    public boolean onDataRow() {
        return rowCursor >= numberOfHeadingRows;
    }   // end: onDataRow()    


    ///////////////////////////////////////
    // returns true when the current row is the last heading row.
    public boolean isLastHeadingRow() {
        return rowCursor == numberOfHeadingRows-1;
    }   // end: isLastHeadingRow()


    ///////////////////////////////////////
    // returns true when the current row is the last row.
    public boolean isLastRow() {
        return rowCursor >= rowList.size() - 1;
    }   // end: isLastRow()


    ///////////////////////////////////////
    // identifies whether or not the processing is to export the augmented data rows
    protected boolean doingDataAugments() {
        return augmentList != null;
    }   // end: doingDataAugments()


    ///////////////////////////////////////
    // sets up the augment lists
    protected void setAugmentLists() {
        augmentList = getAugmentList(client.getString("augments"));
        headingAugmentList = getAugmentList(client.getString("headingAugments"));
        doDataAugments = augmentList != null && augmentList.size() > 0;
        doHeadingAugments = headingAugmentList != null && headingAugmentList.size() > 0;
    }   // end: setAugmentLists()


    ///////////////////////////////////////
    // get the augment list as defined by the comma separated incoming value.
    // Note if the value is null, null is returned.
    // The contents of the list may contain a null or a matcher.
    protected List<Matcher> getAugmentList(String val) {
        return val == null ? null : getAugmentList(CsvUtilities.csvDataAsListWithSingleQuote(val));
    }   // end: getAugmentList(String)


    ///////////////////////////////////////
    // convert the list of augment string parameters to a list of Matchers.
    protected List<Matcher> getAugmentList(List<String> augmentStringList) {
        // One entry per column position. A blank augment is stored as null so later entries keep
        // their column index.
        List<Matcher> matchList = new ArrayList<Matcher>(); // keep this in case there are null values in the list
        // Matches %code% placeholders. Group 1 is the text between the percent signs and may be
        // empty.
        Pattern pattern = Pattern.compile("%([^%]*)%");
        for (String augment : augmentStringList) {
            Matcher matcher = null;
            // need to check for a blank space string.  Since augments have not been split yet, white space tells you no augment to perform
            if (!"".equals(augment.trim())) {
                matcher = pattern.matcher(augment);
            }
            matchList.add(matcher);
        }
        return matchList;
    }   // end: getAugmentList(List<String>)


    ///////////////////////////////////////
    // augment the column value
    // Note that if no match is found, the column value is returned
    // the value is then updated with replacements as identified by augments.
    protected String getAugmentValue(int columnIndex, List<Matcher> augmentList) {
        assert(row != null);

        String processedColumnValue = null;

        // only modify the current column value if there is an augment to be made
        if (columnIndex < augmentList.size()) {
            Matcher matcher = augmentList.get(columnIndex);
            if (matcher != null) {
                // get the value to replace the groups
                StringBuffer sb = new StringBuffer();
                // The matchers are bound to the augment text and reused for every row. Without
                // reset, find would continue from where the previous row stopped.
                matcher.reset();
                while (matcher.find()) {
                    String groupKey = matcher.group(1).trim();
                    String value = null;
                    // The untrimmed group is compared, so only exactly one space means blank
                    // output. Other keys are compared after trimming.
                    if (" ".equals(matcher.group(1))) {
                        // "% %" = no action
                        value = "";
                    } else
                    if ("*".equals(groupKey)) {
                        // "%*%" = current value
                        value = Matcher.quoteReplacement( getDefaultReplacement(columnIndex < getRow().size() ? getRow().get(columnIndex) : "") );
                    } else
                    if ("#".equals(groupKey)) {
                        // "%#%" = line number
                        // if heading row, use 0 = "" for column heading
                        value = onHeadingRow() ? "" : Integer.toString(rowCursor+1-numberOfHeadingRows);
                    } else
                    if ("!".equals(groupKey)) {
                        // "%!%" = the pipe symbol
                        value = "|";
                    } else
                    if ("[".equals(groupKey)) {
                        // "%[%" = the open curly brace symbol
                        value = "{";
                    } else
                    if ("]".equals(groupKey)) {
                        // "%]%" = the close curly brace symbol
                        value = "}";
                    } else
                    if (!groupKey.equals("")) {
                        // blank "%%" = substitute null value or leave blank
                        Integer saveColumnIndex = getColumnIndexFromHeader(groupKey);
                        // Header names are tried first, ignoring case. Only if no header matches
                        // is the key read as a 1-based column number, so "%2%" means index 1
                        // unless a header is named "2".
                        if (saveColumnIndex == null) {
                            // convert counting number to program index
                            Integer columnNumber = CliUtils.getInteger(groupKey, null);
                            saveColumnIndex = columnNumber == null || columnNumber < 1 ? null : columnNumber - 1;
                        }
                        if (saveColumnIndex != null) {
                            // A reference past the end of the current row gives an empty string.
                            // quoteReplacement keeps '$' and '\' in cell text literal.
                            value = saveColumnIndex < getRow().size() ? Matcher.quoteReplacement( getRow().get(saveColumnIndex) ) : "";
                        }
                    }
                    // A null value means no appendReplacement. The placeholder text is then copied
                    // unchanged by the next append, so "%%" and unknown names or numbers stay as
                    // written.
                    if (value != null) {
                        matcher.appendReplacement(sb, value);
                    }
                } // end: while
                matcher.appendTail(sb);
                processedColumnValue = sb.toString();
                // copyCsv turns this on so that augmented values are double-quoted as CSV fields.
                if (getDoubleQuoteAugmentedValue()) {
                    processedColumnValue = CliUtils.doubleQuoteString(processedColumnValue);
                }
            } // end: if
        } // end: if

        // no augment applied: use the original column value, or blank if the row is too short
        return processedColumnValue == null ? columnIndex < getRow().size() ? getRow().get(columnIndex) : "" : processedColumnValue;
    }   // end: getAugmentValue(int, List<Matcher>)


    ///////////////////////////////////////
    protected Integer getColumnIndexFromHeader(String headerKey) {
        // The map is built once from row 0 with lower-cased names. With duplicate header names,
        // the last index wins. setRowList does not rebuild it.
        if (columnNameToIndexMap == null) {
            columnNameToIndexMap = new HashMap<String, Integer>();
            if (rowList.size() > 0) {
                List<String> rowContents = rowList.get(0);   // get the first row that identifies the heading column names
                for (int columnIndex=0; columnIndex<rowContents.size(); columnIndex++) {
                    columnNameToIndexMap.put(rowContents.get(columnIndex).toLowerCase(),columnIndex);
                }
            }
        }

        return columnNameToIndexMap.get(headerKey.toLowerCase());
    }   // end: getColumnIndexFromHeader(...)


    ///////////////////////////////////////
    protected String getDefaultReplacement(String columnValue) {
        // default is to return what is passed in
        return  columnValue;
    }

    public boolean getDoubleQuoteAugmentedValue() {
        return doubleQuoteAugmentedValue;
    }

    /**
     * The no-argument form always turns quoting on.
     */
    public void setDoubleQuoteAugmentedValue() {
        doubleQuoteAugmentedValue = true;
    }

    public void setDoubleQuoteAugmentedValue(boolean doubleQuoteAugmentedValue) {
        this.doubleQuoteAugmentedValue = doubleQuoteAugmentedValue;
    }

    ///////////////////////////////////////
    public Map<Integer,Boolean> getColumnNumericMap(List<Integer> columnList) {
        // A column is numeric only if at least one data value is a number and no non-blank data
        // value is not a number. Blank cells are ignored, and a column with only blank cells is
        // false. Values come from getColumn, so augmented values are tested and the heading row is
        // skipped.
        Map<Integer,Boolean> numericColumnMap = new HashMap<Integer, Boolean>();

        if (columnList == null) {
            for (int columnIndex = 0; columnIndex < getMaxColumnSize(); columnIndex++) {
                resetRowCursor();
                numericColumnMap.put(columnIndex,false);
                while (nextRow()) {
                    if (onDataRow() && columnIndex < getRow().size()) {
                        String value = getColumn(columnIndex);
                        if (NumberUtils.isNumber(value)) {
                            numericColumnMap.put(columnIndex, true);
                        } else
                        if (StringUtils.isNotBlank(value)) {
                            // must be a numeric constant.  Don't know what to do with non constant numbers
                            // if not a number, set the numeric column map to false and then break out of the row while-loop
                            numericColumnMap.put(columnIndex, false);
                            break;
                        }
                    }
                }
            }
        } else {
            for (Integer columnIndex : columnList) {
                resetRowCursor();
                numericColumnMap.put(columnIndex,false);
                while (nextRow()) {
                    if (onDataRow()) {
                        String value = getColumn(columnIndex);
                        if (NumberUtils.isNumber(value)) {
                            numericColumnMap.put(columnIndex, true);
                        } else 
                        if (StringUtils.isNotBlank(value)) {
                            // must be a numeric constant.  Don't know what to do with non constant numbers
                            // if not a number, set the numeric column map to false and then break out of the row while-loop
                            numericColumnMap.put(columnIndex, false);
                            break;
                        }
                    }
                }
            }
        }
        // Leaves the cursor before the first row so the caller can iterate from the start.
        resetRowCursor();
        return numericColumnMap;
    }   ///// end: getColumnNumericMap(List<Integer>))

    ///////////////////////////////////////
    // maximum number of columns in the row list (including the header)
    public int getMaxColumnSize() {
        // if first time, cycle through entire list to determine size
        if (maxColumnSize == 0) {
            // The first scan leaves the cursor past the last row. The result is cached, but 0 also
            // means not computed, so an empty list is rescanned on every call.
            resetRowCursor();
            while (nextRow()) {
                if (getRow().size() > maxColumnSize) {
                    maxColumnSize = getRow().size();
                }
            }
        }
        return maxColumnSize;
    }

} // end: class AugmentHelper
