/*
 * Reads a CSV source, applies find and replace at the requested scope and loads the rows into the
 * shared AugmentHelper. It then writes them either as a table built from OutputCustomizer markup
 * strings or as comma-separated lines. With FILE scope the raw text is edited before parsing; with
 * HEADER_CELL or DATA_CELL, handleFindReplace edits the parsed cells in place. Both paths call
 * setRowList before iterating, because the helper's row list and cursor are shared state that each
 * action reloads. Cells are read through getColumn, so augments take effect during output.
 */
package com.galdalin.csv.cli.helper;

import com.galdalin.csv.cli.Constants;
import com.galdalin.csv.cli.object.OutputCustomizer;

import java.util.List;
import java.util.Map;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.CsvUtilities;
import org.swift.common.cli.FileUtilities;

public class CsvHelper extends Helper {

    //////////////////////////////////////////////////////////////////////////
    // VARIABLES
    // the augment helper shared with the client
    protected AugmentHelper augmentHelper = null;

    //////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public CsvHelper(CliClient cliClient, AugmentHelper augmentHelper) {
        super(cliClient);
        // This is the same instance the client hands out, so the calls here change its cursor, row
        // list and quoting flag.
        this.augmentHelper = augmentHelper;
    }


    //////////////////////////////////////////////////////////////////////////
    // METHODS [Special]

    ///////////////////////////////////////
    // read the source CSV file and convert it using the output customizer
    public String convertCsv(String sourceFile, String columns, OutputCustomizer outputCustomizer, Constants.FindReplaceScope findReplaceScope) throws CliClient.ClientException {
        // Unlike copyCsv, the text is trimmed, so leading and trailing blank lines or spaces do
        // not reach the parser.
        String csvData = FileUtilities.getFileAsString(sourceFile, client.getIn(), client.getString("encoding")).trim();
        // FILE scope edits the raw text, so a pattern may cross cell and line boundaries; the cell
        // scopes wait until after parsing.
        if (findReplaceScope == Constants.FindReplaceScope.FILE) {
            csvData = client.findReplace(csvData);
        }
        StringBuilder sb = new StringBuilder();
        convertCsv(sb, csvData, columns, outputCustomizer, findReplaceScope);
        return client.standardFinishNew("Converted data",sb);
    }   // end: convertCsv(...)


    ///////////////////////////////////////
    public void convertCsv(StringBuilder sb, String csvData, String columns, OutputCustomizer outputCustomizer, Constants.FindReplaceScope findReplaceScope ) throws CliClient.ClientException {
        // Parsed with the library defaults, whereas copyCsv passes comma, newline and double quote
        // explicitly.
        List<List<String>> rowContentsListMax = CsvUtilities.csvDataAsListOfRows(csvData);
        handleFindReplace(rowContentsListMax, findReplaceScope);

        // load the rows into the augment helper
        augmentHelper.setRowList(rowContentsListMax);
        // A null columns value leaves columnList null, which the converter below treats as all
        // columns with padding.
        List<Integer> columnList = columns == null ? null : CsvUtilities.getColumnIndexList(columns, rowContentsListMax, false, false);
        convertCsv(sb, augmentHelper, columnList, outputCustomizer);
    }   // end: convertCsv


    ///////////////////////////////////////
    // convert the CSV data to a different format as defined by the customizer      
    protected void convertCsv(StringBuilder sb, AugmentHelper augmentHelper, List<Integer> columnList, OutputCustomizer outputCustomizer) throws CliClient.ClientException {
        // column list will be null if showing all columns
        boolean doShowAllColumns = columnList == null;
        // Must run before the row loop: it walks every row and then resets the cursor, which would
        // restart iteration if it were called inside the loop.
        Map<Integer,Boolean> columnNumericMap = augmentHelper.getColumnNumericMap(columnList);

        // set portions of the table
        String startTable = outputCustomizer.get("startTable") + (outputCustomizer.autoAddEol() ? '\n' : "");
        String endTable = outputCustomizer.get("endTable") + (outputCustomizer.autoAddEol() ? '\n' : "");
        String startBody = outputCustomizer.get("startHeaderBody") + (outputCustomizer.autoAddEol() ? '\n' : "");
        String endBody = outputCustomizer.get("endHeaderBody") + (outputCustomizer.autoAddEol() ? '\n' : "");
        String startRow = outputCustomizer.get("startHeaderRow") + (outputCustomizer.autoAddEol() ? '\n' : "");
        String endRow = outputCustomizer.get("endHeaderRow") + (outputCustomizer.autoAddEol() ? '\n' : "");
        String startColumn = outputCustomizer.get("startHeaderColumn");
        // Header cells have no right-aligned form, so the numeric choice below picks the same
        // string until the data markup is loaded.
        String startColumnAlignRight = startColumn;
        String endColumn = outputCustomizer.get("endHeaderColumn") + (outputCustomizer.autoAddEol() ? '\n' : "");

        sb.append(startTable);

        int maxNumberOfColumns;
        // With no rows at all, only the table start and end are emitted, with no body.
        if (augmentHelper.getRowList().size() > 0) {
            // This also traverses the rows and resets the cursor, so it is read once here, before
            // the loop.
            maxNumberOfColumns = augmentHelper.getMaxNumberOfColumns();

            sb.append(startBody);
            while (augmentHelper.nextRow()) {
                sb.append(startRow);
                if (doShowAllColumns) {
                    // Rows shorter than the widest row are padded with empty cells; for example,
                    // with rows of 3 and 2 cells the second row gets an empty third cell, so every
                    // row has the same width.
                    for (int columnIndex=0; columnIndex<maxNumberOfColumns; columnIndex++) {
                        if (columnIndex < augmentHelper.getRowSize()) {
                            sb.append( columnNumericMap.get(columnIndex) ? startColumnAlignRight : startColumn ).append(augmentHelper.getColumn(columnIndex)).append(endColumn);
                        } else {
                            sb.append( columnNumericMap.get(columnIndex) ? startColumnAlignRight : startColumn ).append("").append(endColumn);
                        }
                    }
                } else {
                    // Selected columns come out in the order given; an index past the end of a
                    // short row yields an empty cell from getColumn.
                    for (Integer columnIndex : columnList) {
                        sb.append(columnNumericMap.get(columnIndex) ? startColumnAlignRight : startColumn).append(augmentHelper.getColumn(columnIndex)).append(endColumn);
                    }
                }
                sb.append(endRow);
                // True only on the first row, since there is one heading row: close the header
                // body, switch every markup string to its data-row key and open the data body.
                if (augmentHelper.isLastHeadingRow()) {
                    sb.append(endBody);
                    startBody = outputCustomizer.get("startBody") + (outputCustomizer.autoAddEol() ? '\n' : "");
                    endBody = outputCustomizer.get("endBody") + (outputCustomizer.autoAddEol() ? '\n' : "");
                    startRow = outputCustomizer.get("startRow") + (outputCustomizer.autoAddEol() ? '\n' : "");
                    endRow = outputCustomizer.get("endRow") + (outputCustomizer.autoAddEol() ? '\n' : "");
                    startColumn = outputCustomizer.get("startColumn");
                    startColumnAlignRight = outputCustomizer.get("startColumnAlignRight");
                    endColumn = outputCustomizer.get("endColumn") + (outputCustomizer.autoAddEol() ? '\n' : "");
                    sb.append(startBody);
                }
            }
            // The first row always triggers the switch above, so this closes the data body, even
            // when the file holds only a header row.
            sb.append(endBody);
        }
        sb.append(endTable);
    }   // end: convertCsv(...)


    ///////////////////////////////////////
    // copy the CSV data from the source file, optionally selecting and ordering columns
    public String copyCsv(String sourceFile, String file, String columns, boolean append, Constants.FindReplaceScope findReplaceScope) throws CliClient.ClientException{
        // Not trimmed, unlike convertCsv.
        String csvData = FileUtilities.getFileAsString(sourceFile, client.getIn(), client.getString("encoding"));

        if (findReplaceScope == Constants.FindReplaceScope.FILE) {
            csvData = client.findReplace(csvData);
        }

        List<List<String>> rowContentsListMax = CsvUtilities.csvDataAsListOfRows(csvData,',','\n','"',false);
        handleFindReplace(rowContentsListMax, findReplaceScope);

        // setup for exporting csv data
        augmentHelper.setRowList(rowContentsListMax);
        // Augmented values come back double-quoted, and this flag stays set on the shared helper
        // afterwards.
        augmentHelper.setDoubleQuoteAugmentedValue();

        // The reported count includes the header unless appending; for example, a header plus 4
        // data rows reports 5 rows, or 4 with append.
        int numberOfRecords = rowContentsListMax.size() - (append ? 1 : 0);  // subtract 1 if in APPEND mode

        List<Integer> columnList = columns==null ? null : CsvUtilities.getColumnIndexList(columns,rowContentsListMax,false,true);

        // Copy the data
        StringBuilder sb = new StringBuilder();
        copyCsvData(sb, augmentHelper, columnList, append);
        return client.standardFinish(numberOfRecords+" rows", true, sb.toString(), client.getJsapResult().getString("encoding"),append,null);
    }   // end: copyCsv(...)


    ///////////////////////////////////////
    // Copy the user-selected CSV data
    protected void copyCsvData(StringBuilder sb, AugmentHelper augmentHelper, List<Integer> columnList, boolean doAppend) throws CliClient.ClientException{
        // column list will be null if showing all columns
        boolean doShowAllColumns = columnList == null;

        // assume always have one header record
        while (augmentHelper.nextRow()) {
            // In append mode the header row at cursor 0 is skipped, so appended output adds only
            // data rows.
            if (!doAppend || augmentHelper.onDataRow()) {
                boolean firstColumn = true;
                if (doShowAllColumns) {
                    // Each row is written at its own width, with no padding to the widest row as
                    // convertCsv does.
                    for (int columnIndex=0; columnIndex<augmentHelper.getRowSize(); columnIndex++) {
                        if (!firstColumn) {
                            sb.append(',');
                        } else {
                            firstColumn = false;
                        }
                        // getColumn applies any augments, so the text written here may differ from
                        // the parsed values.
                        sb.append(augmentHelper.getColumn(columnIndex));
                    }
                } else {
                    for (Integer columnIndex : columnList) {
                        if (!firstColumn) {
                            sb.append(',');
                        } else {
                            firstColumn = false;
                        }
                        sb.append(augmentHelper.getColumn(columnIndex));
                    }
                }
                // Every written row ends with a newline, including the last.
                sb.append('\n');
            }
        }
    }   // end: copyCsvData(...)


    ///////////////////////////////////////
    protected void handleFindReplace(List<List<String>> rowContentsListMax, Constants.FindReplaceScope findReplaceScope) throws CliClient.ClientException {
        // if HEADER_CELL or DATA_CELL, the row list needs to be processed
        if (findReplaceScope == Constants.FindReplaceScope.HEADER_CELL || findReplaceScope == Constants.FindReplaceScope.DATA_CELL) {
            // Row 0 is treated as the header, matching the single heading row AugmentHelper
            // assumes; NONE and FILE leave the rows untouched.
            boolean handleHeaders = findReplaceScope == Constants.FindReplaceScope.HEADER_CELL;
            boolean handleData = findReplaceScope == Constants.FindReplaceScope.DATA_CELL;
            for (int r=0; r<rowContentsListMax.size(); r++) {
                List<String> rowContentsList = rowContentsListMax.get(r);
                if (handleHeaders && r == 0 || handleData && r>0) {
                    for (int c=0; c<rowContentsList.size(); c++) {
                        // Cells are replaced in place in the parsed lists, so the augment helper
                        // later reads the edited values.
                        rowContentsList.set(c, client.findReplace(rowContentsList.get(c)));
                    }
                }
            }
        }
    }   // end: handleFindReplace(...)

} // end: class CsvHelper
