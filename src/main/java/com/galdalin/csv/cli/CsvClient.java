package com.galdalin.csv.cli;

import com.galdalin.csv.cli.helper.AugmentHelper;
import com.galdalin.csv.cli.helper.CsvHelper;
import com.galdalin.csv.cli.object.OutputCustomizer;

import java.util.List;

import org.swift.common.cli.CliClient;
import org.swift.common.cli.objects.ActionHelp;

public class CsvClient extends CliClient {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    
    // helpers
    protected CsvHelper csvHelper = null;
    protected AugmentHelper augmentHelper = null;

    // other
    protected OutputCustomizer outputCustomizer = null;


    ///////////////////////////////////////////////////////////////////////////////////////////
    // HELPERS

    // get the CsvHelper instance
    public CsvHelper getCsvHelper() {
        // Created on first use with the shared AugmentHelper, so both helpers work on the same row
        // list and row cursor.
        if (csvHelper == null) {
            csvHelper = new CsvHelper(this, getAugmentHelper());
        }
        return csvHelper;
    }   // end: getCsvHelper()

    // get the AugmentHelper instance
    public AugmentHelper getAugmentHelper() {
        // The constructor reads the "augments" and "headingAugments" parameters, so the augment
        // lists are fixed from the values present on this first call.
        if (augmentHelper == null) {
            augmentHelper = new AugmentHelper(this);
        }
        return augmentHelper;
    }

    // get the OutputCustomizer instance
    public OutputCustomizer getOutputCustomizer() throws ClientException {
        if (outputCustomizer == null) {
            // Built once from getProperties(). Later calls return this same instance.
            outputCustomizer = new OutputCustomizer(getProperties());
        }
        return outputCustomizer;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // MAIN ROUTINE
    public static void main(String[] args) {
        // run the client using the arguments passed on the command line
        if (args == null || args.length == 0) { args = new String[] {"--help"}; }
        // A null or empty argument list was replaced by --help above, so running with no arguments
        // prints usage. The process exit status is the value of the returned ExitCode.
        ExitCode exitCode = new CsvClient().doWork(args);
        System.exit(exitCode.value());
    }   // end: main


    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS [Client and Remote Actions]

    // identify the client type
    public String getClientName() {
        return "csv";
    }   /// end: getClientName()


    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS [REQUIRED overrides]

    // identify all valid client actions
    // Note that the action enum list is used to document the valid actions in the help output
    // Actions that are not listed will not show up in the help output
    // Documentation for all client actions added manually in getActionHelp(Action)
    protected void addActionHelp(List<ActionHelp> actionHelpList) {
        // Every constant is passed, including NOTFOUND. NOTFOUND has no help and maps to null in
        // getActionHelp(Action).
        for (Action action : Action.values()) {
            actionHelpList.add(getActionHelp(action.toString()));
        }
    }   /// end: addActionHelp(...)

    // called when constructing help output
    // if action is valid, return help for that action
    // returns null if action is unsupported
    protected ActionHelp getActionHelp(String actionString) {
        // action.toString() is the exact constant name, so toAction always finds it here.
        return getActionHelp(Action.toAction(actionString));
    }   // end: getActionHelp(...)


    ////////////////////////////////////////////////////////////////////////////////////////////
    // ACTION ENUM
    // the enum is used to identify the valid application actions in the help output
    protected enum Action {
        GETCLIENTINFO,
        RUN,
        RUNFROMSQL,
        RUNFROMCSV,
        RUNFROMLIST,
        CONVERTCSV,
        COPYCSV,
        NOTFOUND
        ;
        // return the Action enum that matches incoming action string
        private static Action toAction (String actionString) {
            try {
                // Names match in any case. Unknown names and null map to NOTFOUND, which
                // handleRequest rejects.
                return Action.valueOf(actionString.toUpperCase());
            } catch (Exception ignore) {
                return NOTFOUND;
            }
        }
    }   /// end: enum Action


    ////////////////////////////////////////////////////////////////////////////////////////////
    // HANDLE REQUEST [REQUIRED override]

    // handleRequest - handle application actions
    //      Use jsapResult to retrieve user-provided parameters
    public String handleRequest(String action)
            throws ClientException, RemoteRestException {

        // Unknown action names reach the default case.
        switch (Action.toAction(action)) {
        case GETCLIENTINFO:
            return getClientInfo();

        // run actions
        case RUN:
            // userSpecified is true only when the flag was given on the command line, so defaults
            // from elsewhere do not turn these on.
            return run(jsapResult.userSpecified("continue"),jsapResult.userSpecified("quiet"),jsapResult.userSpecified("simulate"));
        case RUNFROMSQL:
            return runFromSql(getDatabaseParameters(),jsapResult.userSpecified("continue"),jsapResult.userSpecified("quiet"),jsapResult.userSpecified("simulate"));
        case RUNFROMCSV:
            return runFromCsv(jsapResult.userSpecified("continue"),jsapResult.userSpecified("quiet"),jsapResult.userSpecified("simulate"));
        case RUNFROMLIST:
            return runFromList(jsapResult.userSpecified("continue"),jsapResult.userSpecified("quiet"),jsapResult.userSpecified("simulate"));

        // client actions (augments)
        case CONVERTCSV:
            // The scope is parsed straight from findReplaceScope: blank gives FILE, and an invalid
            // value throws before any file is read.
            return getCsvHelper().convertCsv(getFileTypeParameter("sourceFile",true), getStringOrNull("columns"), getOutputCustomizer(), Constants.FindReplaceScope.toFindReplaceScope(getString("findReplaceScope")) );
        case COPYCSV:
            // sourceFile is required and file is optional. With append, the header row of the
            // source is not written.
            return getCsvHelper().copyCsv(getFileTypeParameter("sourceFile",true), getFileTypeParameter("file",false), getStringOrNull("columns"), jsapResult.userSpecified("append"), Constants.FindReplaceScope.toFindReplaceScope(getString("findReplaceScope")));
        default:
            throw new InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
        }
    }   /// end: handleRequest(...)


    ////////////////////////////////////////////////////////////////////////////////////////////
    // ACTION HELP METHODS
    // set action help text (accessed via client help) for each action

    // help for a single action, used by addActionHelp
    protected ActionHelp getActionHelp(Action action) {
        // Actions without a case here return null.
        switch(action) {
        case GETCLIENTINFO:
            return actionHelpForGetClientInfo();
        case RUN:
            return actionHelpForRun();
        case RUNFROMSQL:
            return actionHelpForRunFromSql();
        case RUNFROMCSV:
            return actionHelpForRunFromCsv();
        case RUNFROMLIST:
            return actionHelpForRunFromList();

        // client specific actions
        case CONVERTCSV:
            return new ActionHelp(
                    "convertCsv",
                    "Convert CSV file data from the source file." +
                    " Use the file parameter to direct output to a file." +
                    " Default behavior is to produce a simple HTML table." +
                    " Customized output is possible using a property file." +
                    " Subset and order columns using the columns parameter." +
                    " If requested, find and replace logic will be applied to the source data before processing.",
                    "sourceFile",
                    "columns, findReplace, findReplaceRegex, findReplaceScope, propertyFile, file, append, encoding"
            );
        case COPYCSV:
            return new ActionHelp(
                    "copyCsv",
                    "Copy csv data from the source file." +
                    " Use the file parameter to direct output to a file." +
                    " When append is used, only data rows (not the header row) will be copied." +
                    " If provided, only columns identifed by the columns parameter will be included in the order specified." +
                    " If requested, find and replace logic will be applied to the source data before processing.",
                    "sourceFile",
                    "columns, findReplace, findReplaceRegex, findReplaceScope, file, append, encoding"
            );
        default:
            return null;
        } // end: switch
    }   // end: getActionHelp(Action)


    ////////////////////////////////////////////////////////////////////////////////////////////
    // ACTION DEFAULTS
    
    // INHERITED: Sets the initial db table output columns for each action
    protected String getDefaultDbTableKeys(String actionString) {
        // Only getClientInfo has default table columns. Every other action gets an empty string.
        Action action = Action.toAction(actionString.toUpperCase());
        switch(action) {
            case GETCLIENTINFO:
                return "client,version,name";
        default:
            return "";
        } // end: switch
    } // end: getDefaultDbTableKeys(...)


    ////////////////////////////////////////////////////////////////////////////////////////////
    // PARAMETERS

    // add application-specific options to the client's options
    protected void addParameters() {
        // Must run first so the base options exist. The options below are added to that list.
        super.addParameters();

        // important - must ADD to the list of options set by the base class
        // required for csv client
        addOption("sourceFile","Source CSV file.");

        // augment options
        addOption("augments","Comma separated list of augments to data rows.");
        addOption("headingAugments","Comma separated list of augments to heading rows.");

        // find replace options
        addOption("findReplaceScope","Option for setting where to apply the find replace logic. Options are: 'file' (default), or 'header-cell', or 'data-cell'.");
    }   // end: addParameters


    // GET PARAMETERS METHODS
    /// findReplaceScope parameter - Needs a custom handler since default value is FindReplaceScope.FILE
    protected Constants.FindReplaceScope getFindReplaceScopeParameter() throws ParameterClientException {
        // check for existance of options
        boolean hasFindReplace = jsapResult.userSpecified("findReplace");
        boolean hasFindReplaceRegex = jsapResult.userSpecified("findReplaceRegex");
        // When neither findReplace nor findReplaceRegex is given, the scope is NONE whatever
        // findReplaceScope says. CsvHelper then does no find replace.
        if (!hasFindReplace && !hasFindReplaceRegex) {
            return Constants.FindReplaceScope.NONE;
        }
        // Here a blank findReplaceScope means FILE.
        return Constants.FindReplaceScope.toFindReplaceScope( getString("findReplaceScope") );
    }   // end: getFindReplaceScopeParameter() 

} // end: class CsvClient
