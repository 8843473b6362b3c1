package org.swift.common.cli;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.swift.common.cli.objects.ActionHelp;

import com.martiansoftware.jsap.CommandLineTokenizer;
import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

// Small replacement of the org.swift.common.cli framework: the client base with the members this
// client calls, parsing with JSAP, and the framework's own actions (getClientInfo and the runs).
public abstract class CliClient {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // EXCEPTIONS AND EXIT CODES

    // the process exit status of a client run
    public enum ExitCode {
        SUCCESS(0),
        CLIENT_EXCEPTION(1),
        PARAMETER_PROBLEM(2),
        INVALID_ACTION(3);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }   // end: enum ExitCode

    // a client error: its message is shown to the user
    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }

        public ExitCode getExitCode() {
            return ExitCode.CLIENT_EXCEPTION;
        }
    }   // end: class ClientException

    // a missing or invalid parameter
    public static class ParameterClientException extends ClientException {
        public ParameterClientException(String message) {
            super(message);
        }

        public ExitCode getExitCode() {
            return ExitCode.PARAMETER_PROBLEM;
        }
    }   // end: class ParameterClientException

    // an unknown action
    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }

        public ExitCode getExitCode() {
            return ExitCode.INVALID_ACTION;
        }
    }   // end: class InvalidActionClientException

    // an error of a remote service
    public static class RemoteRestException extends ClientException {
        public RemoteRestException(String message) {
            super(message);
        }
    }   // end: class RemoteRestException

    // the connection parameters of runFromSql
    public static class DatabaseParameters {
        protected String driver;
        protected String url;
        protected String user;
        protected String password;

        public DatabaseParameters(String driver, String url, String user, String password) {
            this.driver = driver;
            this.url = url;
            this.user = user;
            this.password = password;
        }
    }   // end: class DatabaseParameters


    ///////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    protected JSAP jsap = null;
    protected JSAPResult jsapResult = null;


    ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public CliClient() {
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS [REQUIRED overrides]
    public abstract String getClientName();

    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    protected abstract void addActionHelp(List<ActionHelp> actionHelpList);

    // the table keys of an action's output
    protected String getDefaultDbTableKeys(String actionString) {
        return "";
    }   // end: getDefaultDbTableKeys(...)


    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS [Work]

    // parse the arguments and run the action, returning the exit code
    public ExitCode doWork(String[] args) {
        jsap = new JSAP();
        addParameters();
        jsapResult = jsap.parse(args);
        if (!jsapResult.success()) {
            for (Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext(); ) {
                System.err.println("Error: " + iterator.next());
            }
            return ExitCode.PARAMETER_PROBLEM;
        }
        if (jsapResult.getBoolean("help")) {
            System.out.println(getHelp());
            return ExitCode.SUCCESS;
        }
        try {
            String action = getFileTypeParameter("action", true);
            String result = handleRequest(action);
            if (StringUtils.isNotEmpty(result)) {
                System.out.println(result);
            }
            return ExitCode.SUCCESS;
        } catch (ClientException exception) {
            System.err.println(exception.getMessage());
            return exception.getExitCode();
        }
    }   // end: doWork(...)

    // the usage text: actions with their parameters, then all parameters
    protected String getHelp() {
        List<ActionHelp> actionHelpList = new ArrayList<ActionHelp>();
        addActionHelp(actionHelpList);
        StringBuilder sb = new StringBuilder("Usage: " + getClientName() + " --action ACTION [parameters]\n\nActions:\n");
        for (ActionHelp actionHelp : actionHelpList) {
            if (actionHelp != null) {
                sb.append("    ").append(actionHelp.getHelp());
            }
        }
        return sb.append("\nParameters:\n").append(jsap.getHelp()).toString();
    }   // end: getHelp()


    ///////////////////////////////////////////////////////////////////////////////////////////
    // PARAMETERS

    // register the framework's parameters
    protected void addParameters() {
        addOption("action", "Requested action.");
        addSwitch("help", "Show the actions and parameters.");
        addOption("file", "File for output, or for the input of run and runFromCsv (- is standard input).");
        addSwitch("append", "Append to the output file.");
        addOption("encoding", "Character encoding of files (default UTF-8).");
        addOption("columns", "Comma separated list of column names or numbers.");
        addOption("findReplace", "Comma separated list of find:replace pairs of literal text.");
        addOption("findReplaceRegex", "Comma separated list of find:replace pairs of regular expressions.");
        addOption("propertyFile", "Property file that customizes the output.");
        addSwitch("continue", "Continue a run after an action fails.");
        addSwitch("quiet", "Do not echo the actions of a run.");
        addSwitch("simulate", "Only echo the actions of a run.");
        addOption("list", "Comma separated list of entries for runFromList.");
        addOption("common", "Arguments common to every action of a run; @entry@ stands for the runFromList entry.");
        addOption("driver", "Database driver class.");
        addOption("url", "Database connection url.");
        addOption("user", "Database user.");
        addOption("password", "Database password.");
        addOption("sql", "SQL query whose rows are the actions of runFromSql.");
    }   // end: addParameters()

    // add a string option --name
    protected void addOption(String name, String help) {
        register(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, JSAP.NOT_REQUIRED, JSAP.NO_SHORTFLAG, name, help));
    }   // end: addOption(...)

    // add a switch --name
    protected void addSwitch(String name, String help) {
        register(new Switch(name, JSAP.NO_SHORTFLAG, name, help));
    }   // end: addSwitch(...)

    // register a parameter with the parser
    private void register(Parameter parameter) {
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException exception) {
            throw new IllegalStateException(exception);
        }
    }   // end: register(...)

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    // the value, or "" when the option was not given
    public String getString(String name) {
        return StringUtils.defaultString(jsapResult.getString(name));
    }   // end: getString(...)

    // the value, or null when it was not given or is blank
    public String getStringOrNull(String name) {
        return StringUtils.isBlank(jsapResult.getString(name)) ? null : jsapResult.getString(name);
    }   // end: getStringOrNull(...)

    // the value, or null when not given; an error when it is required
    public String getFileTypeParameter(String name, boolean required) throws ParameterClientException {
        String value = getStringOrNull(name);
        if (value == null && required) {
            throw new ParameterClientException("Missing required parameter: --" + name + ".");
        }
        return value;
    }   // end: getFileTypeParameter(...)

    // the connection parameters of runFromSql
    protected DatabaseParameters getDatabaseParameters() throws ParameterClientException {
        return new DatabaseParameters(getStringOrNull("driver"), getFileTypeParameter("url", true), getStringOrNull("user"), getStringOrNull("password"));
    }   // end: getDatabaseParameters()

    public InputStream getIn() {
        return System.in;
    }

    // the properties of --propertyFile, empty when it is not given
    public Properties getProperties() throws ClientException {
        Properties properties = new Properties();
        String propertyFile = getStringOrNull("propertyFile");
        if (propertyFile != null) {
            try {
                properties.load(new StringReader(FileUtilities.getFileAsString(propertyFile, getIn(), getString("encoding"))));
            } catch (IOException exception) {
                throw new ClientException("Unable to read property file: " + propertyFile + ". " + exception.getMessage());
            }
        }
        return properties;
    }   // end: getProperties()


    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS [Output]

    // apply --findReplace (literal) and then --findReplaceRegex to the text
    public String findReplace(String text) throws ParameterClientException {
        for (String[] pair : getFindReplacePairs("findReplace")) {
            text = text.replace(pair[0], pair[1]);
        }
        for (String[] pair : getFindReplacePairs("findReplaceRegex")) {
            text = text.replaceAll(pair[0], pair[1]);
        }
        return text;
    }   // end: findReplace(...)

    // the find:replace pairs of a parameter, split at the first colon
    protected List<String[]> getFindReplacePairs(String name) throws ParameterClientException {
        List<String[]> pairList = new ArrayList<String[]>();
        for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString(name))) {
            int index = pair.indexOf(':');
            if (index < 0) {
                throw new ParameterClientException("Invalid " + name + " value: " + pair + ". Use find:replace pairs.");
            }
            pairList.add(new String[] {pair.substring(0, index), pair.substring(index + 1)});
        }
        return pairList;
    }   // end: getFindReplacePairs(...)

    // finish with the data of the current parameters
    public String standardFinishNew(String message, StringBuilder sb) throws ClientException {
        return standardFinish(message, true, sb.toString(), getString("encoding"), jsapResult.userSpecified("append"), null);
    }   // end: standardFinishNew(...)

    // write the data to --file and report it, or return the data itself; flag and extra are not used
    public String standardFinish(String message, boolean flag, String data, String encoding, boolean append, Object extra) throws ClientException {
        String file = getStringOrNull("file");
        if (file == null) {
            return data;
        }
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StringUtils.defaultIfBlank(encoding, "UTF-8"));
            try {
                writer.write(data);
            } finally {
                writer.close();
            }
        } catch (IOException exception) {
            throw new ClientException("Unable to write file: " + file + ". " + exception.getMessage());
        }
        return message + " written to file: " + file + ".";
    }   // end: standardFinish(...)


    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS [Framework actions]

    // a CSV table of the client's keys and values
    public String getClientInfo() {
        String keys = getDefaultDbTableKeys(getString("action"));
        String version = getClass().getPackage().getImplementationVersion();
        List<String> valueList = new ArrayList<String>();
        for (String key : StringUtils.split(keys, ',')) {
            valueList.add("client".equals(key) ? getClientName() : "version".equals(key) ? StringUtils.defaultString(version, "unknown")
                    : "name".equals(key) ? getClass().getSimpleName() : "");
        }
        return keys + "\n" + StringUtils.join(valueList, ',');
    }   // end: getClientInfo()

    // run the actions of a script file, one a line
    public String run(boolean doContinue, boolean quiet, boolean simulate) throws ClientException {
        String script = FileUtilities.getFileAsString(getFileTypeParameter("file", true), getIn(), getString("encoding"));
        List<String[]> actionList = new ArrayList<String[]>();
        for (String line : script.split("\n")) {
            if (StringUtils.isNotBlank(line) && !line.trim().startsWith("#")) {
                actionList.add(CommandLineTokenizer.tokenize(line.trim()));
            }
        }
        return runActions(actionList, doContinue, quiet, simulate);
    }   // end: run(...)

    // run the common arguments once for each entry of the list
    public String runFromList(boolean doContinue, boolean quiet, boolean simulate) throws ClientException {
        List<String> entryList = CsvUtilities.csvDataAsListWithSingleQuote(getFileTypeParameter("list", true));
        String[] common = CommandLineTokenizer.tokenize(getFileTypeParameter("common", true));
        List<String[]> actionList = new ArrayList<String[]>();
        for (String entry : entryList) {
            String[] arguments = new String[common.length];
            for (int index = 0; index < common.length; index++) {
                arguments[index] = common[index].replace("@entry@", entry);
            }
            actionList.add(arguments);
        }
        return runActions(actionList, doContinue, quiet, simulate);
    }   // end: runFromList(...)

    // run one action for each data row of a CSV file whose header names the parameters
    public String runFromCsv(boolean doContinue, boolean quiet, boolean simulate) throws ClientException {
        List<List<String>> rowList = CsvUtilities.csvDataAsListOfRows(
                FileUtilities.getFileAsString(getFileTypeParameter("file", true), getIn(), getString("encoding")));
        List<String[]> actionList = new ArrayList<String[]>();
        for (int rowIndex = 1; rowIndex < rowList.size(); rowIndex++) {
            actionList.add(getActionArguments(rowList.get(0), rowList.get(rowIndex)));
        }
        return runActions(actionList, doContinue, quiet, simulate);
    }   // end: runFromCsv(...)

    // run one action for each row of an SQL query whose column labels name the parameters
    public String runFromSql(DatabaseParameters databaseParameters, boolean doContinue, boolean quiet, boolean simulate) throws ClientException {
        String sql = getFileTypeParameter("sql", true);
        List<String[]> actionList = new ArrayList<String[]>();
        try {
            if (databaseParameters.driver != null) {
                Class.forName(databaseParameters.driver);
            }
            Connection connection = DriverManager.getConnection(databaseParameters.url, databaseParameters.user, databaseParameters.password);
            try {
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql);
                ResultSetMetaData metaData = resultSet.getMetaData();
                List<String> labelList = new ArrayList<String>();
                for (int column = 1; column <= metaData.getColumnCount(); column++) {
                    labelList.add(metaData.getColumnLabel(column));
                }
                while (resultSet.next()) {
                    List<String> valueList = new ArrayList<String>();
                    for (int column = 1; column <= labelList.size(); column++) {
                        valueList.add(resultSet.getString(column));
                    }
                    actionList.add(getActionArguments(labelList, valueList));
                }
            } finally {
                connection.close();
            }
        } catch (ClassNotFoundException exception) {
            throw new ClientException("Database driver not found: " + exception.getMessage() + ".");
        } catch (SQLException exception) {
            throw new ClientException(exception.getMessage());
        }
        return runActions(actionList, doContinue, quiet, simulate);
    }   // end: runFromSql(...)

    // the arguments of one action: --common, then --name value for each non-blank value
    protected String[] getActionArguments(List<String> nameList, List<String> valueList) {
        List<String> arguments = new ArrayList<String>();
        String common = getStringOrNull("common");
        if (common != null) {
            arguments.addAll(Arrays.asList(CommandLineTokenizer.tokenize(common)));
        }
        for (int index = 0; index < nameList.size() && index < valueList.size(); index++) {
            String name = nameList.get(index).trim();
            String value = valueList.get(index);
            if (jsap.getByID(name) instanceof Switch) {
                // a switch is added alone when its value reads true
                if (value != null && "true".equalsIgnoreCase(value.trim())) {
                    arguments.add("--" + name);
                }
            } else if (StringUtils.isNotBlank(value)) {
                arguments.add("--" + name);
                arguments.add(value);
            }
        }
        return arguments.toArray(new String[arguments.size()]);
    }   // end: getActionArguments(...)

    // run each action in a new client, echoed unless quiet; only echoed when simulating
    protected String runActions(List<String[]> actionList, boolean doContinue, boolean quiet, boolean simulate) throws ClientException {
        int successCount = 0;
        int failureCount = 0;
        for (String[] arguments : actionList) {
            String text = StringUtils.join(arguments, ' ');
            if (!quiet) {
                System.out.println("Run: " + text);
            }
            if (simulate) {
                continue;
            }
            if (newClient().doWork(arguments) == ExitCode.SUCCESS) {
                successCount++;
            } else {
                failureCount++;
                if (!doContinue) {
                    throw new ClientException("Run stopped. Action failed: " + text);
                }
            }
        }
        String summary = simulate ? "Run simulated " + actionList.size() + " actions."
                : "Run completed with " + successCount + " successful actions and " + failureCount + " failed actions.";
        if (failureCount > 0) {
            throw new ClientException(summary);
        }
        return summary;
    }   // end: runActions(...)

    // a new instance of the running client's class
    protected CliClient newClient() throws ClientException {
        try {
            return getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new ClientException("Unable to start a new client: " + exception.getMessage());
        }
    }   // end: newClient()


    ///////////////////////////////////////////////////////////////////////////////////////////
    // ACTION HELP METHODS

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client as a CSV table.", "", "");
    }

    public ActionHelp actionHelpForRun() {
        return new ActionHelp("run", "Run the actions of a script file, one a line. Lines starting with # are comments.",
                "file", "encoding, continue, quiet, simulate");
    }

    public ActionHelp actionHelpForRunFromSql() {
        return new ActionHelp("runFromSql", "Run an action for each row of an SQL query. Column labels name the parameters.",
                "url, sql", "driver, user, password, common, continue, quiet, simulate");
    }

    public ActionHelp actionHelpForRunFromCsv() {
        return new ActionHelp("runFromCsv", "Run an action for each data row of a CSV file. The header row names the parameters.",
                "file", "common, encoding, continue, quiet, simulate");
    }

    public ActionHelp actionHelpForRunFromList() {
        return new ActionHelp("runFromList", "Run the common parameters for each entry of the list, replacing @entry@ with the entry.",
                "list, common", "continue, quiet, simulate");
    }

} // end: class CliClient
