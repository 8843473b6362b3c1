/*
 * Runs the client end to end by calling CsvClient.doWork with argument arrays, as a command line
 * would, and checks the exit code, what it prints and the files it writes. The run helper swaps
 * System.out and System.err for buffers and keeps the exit code and error text in fields. Each
 * assertion on exitCode or err therefore refers to the most recent run call. Input files go into a
 * temporary folder for each test, and outputs are read back from it.
 */
package com.galdalin.csv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.swift.common.cli.CliClient.ExitCode;

// Runs the client's jobs through CsvClient.doWork, as main does.
public class CsvClientTest {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A header and two data rows, one with a quoted field holding a comma. copyCsv therefore
     * reports 3 rows for a new file and 2 when appending.
     */
    private static final String CSV = "name,qty,note\napple,3,\"red, sweet\"\npear,10,green\n";

    /**
     * Overwritten by every run call, so each check must follow the run it belongs to.
     */
    private ExitCode exitCode;
    private String err;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS

    // run the client, keeping the exit code and standard error, returning standard output
    private String run(String... args) {
        // The real streams are saved so that the finally block restores them even if doWork
        // throws. Otherwise later tests would print into a dead buffer.
        PrintStream out = System.out;
        PrintStream errStream = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        try {
            // Autoflush makes each println reach the buffer before it is read.
            System.setOut(new PrintStream(outBytes, true));
            System.setErr(new PrintStream(errBytes, true));
            exitCode = new CsvClient().doWork(args);
        } finally {
            System.setOut(out);
            System.setErr(errStream);
        }
        err = errBytes.toString();
        // CRLF is folded to LF so the expected strings, written with \n, match on platforms whose
        // println ends lines with CRLF. err is not folded, so error checks use contains.
        return outBytes.toString().replace("\r\n", "\n");
    }   // end: run(...)

    /**
     * Returns the path so it can be passed straight as --sourceFile or --propertyFile.
     */
    private String write(String name, String text) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }   // end: write(...)

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }   // end: read(...)

    /**
     * Only builds a path, creating no file. It serves for outputs and for an input that must not
     * exist.
     */
    private String path(String name) {
        return new File(folder.getRoot(), name).getPath();
    }   // end: path(...)

    ///////////////////////////////////////////////////////////////////////////////////////////
    // TESTS

    @Test
    public void helpListsAllActions() {
        // getHelp indents each action's help by four spaces, which this prefix relies on.
        String out = run("--help");
        assertEquals(ExitCode.SUCCESS, exitCode);
        for (String action : new String[] {"getClientInfo", "run", "runFromSql", "runFromCsv", "runFromList", "convertCsv", "copyCsv"}) {
            assertTrue(action, out.contains("    " + action + ": "));
        }
    }

    @Test
    public void getClientInfo() {
        // With no --file, doWork prints the returned text and println adds the final newline. The
        // version reads unknown because getClientInfo substitutes it when the package has no
        // implementation version.
        assertEquals("client,version,name\ncsv,unknown,CsvClient\n", run("--action", "getClientInfo"));
        assertEquals(ExitCode.SUCCESS, exitCode);
    }

    @Test
    public void invalidActionAndMissingInputFail() throws IOException {
        // The three failures map to the three error exit codes: unknown action is 3, missing
        // parameter is 2, unreadable file is 1.
        run("--action", "noSuchAction");
        assertTrue(err, err.contains("Invalid action specified"));
        assertEquals(ExitCode.INVALID_ACTION, exitCode);

        run("--action", "convertCsv");
        assertTrue(err, err.contains("--sourceFile"));
        assertEquals(ExitCode.PARAMETER_PROBLEM, exitCode);

        run("--action", "copyCsv", "--sourceFile", path("missing.csv"));
        assertTrue(err, err.contains("missing.csv"));
        assertEquals(ExitCode.CLIENT_EXCEPTION, exitCode);
    }

    @Test
    public void convertCsvMakesOneHeaderAndOneBody() throws IOException {
        // Because --file is given, standardFinish writes the data and returns only the report
        // line.
        String html = path("out.html");
        assertEquals("Converted data written to file: " + html + ".\n",
                run("--action", "convertCsv", "--sourceFile", write("in.csv", CSV), "--file", html));
        assertEquals("<table>\n<thead>\n<tr>\n<th>name</th>\n<th>qty</th>\n<th>note</th>\n</tr>\n</thead>\n"
                + "<tbody>\n<tr>\n<td>apple</td>\n<td align=\"right\">3</td>\n<td>red, sweet</td>\n</tr>\n"
                + "<tr>\n<td>pear</td>\n<td align=\"right\">10</td>\n<td>green</td>\n</tr>\n</tbody>\n</table>\n", read(html));
    }

    @Test
    public void convertCsvWithColumnsAndPropertyFile() throws IOException {
        // In the property file, \\n becomes a real newline when Properties.load reads it. Keys set
        // to empty override the HTML defaults with empty text, because getProperty falls back only
        // when a key is absent.
        String properties = write("wiki.properties", "autoAddEol=false\nstartTable=\nendTable=\nstartHeaderBody=\nendHeaderBody=\n"
                + "startBody=\nendBody=\nstartHeaderRow=||\nendHeaderRow=\\n\nstartHeaderColumn=\nendHeaderColumn=||\n"
                + "startRow=|\nendRow=\\n\nstartColumn=\nstartColumnAlignRight=\nendColumn=|\n");
        // Column 2 selects qty and NAME matches name regardless of case. The trailing blank line
        // comes from println after the returned data.
        assertEquals("||qty||name||\n|3|apple|\n|10|pear|\n\n", run("--action", "convertCsv", "--sourceFile", write("in.csv", CSV),
                "--columns", "2,NAME", "--propertyFile", properties));
        // The pear row has no qty field, so its cell is empty: startRow |, empty value, endColumn
        // |, giving ||.
        assertEquals("||qty||\n|3|\n||\n\n", run("--action", "convertCsv", "--sourceFile", write("short.csv", "name,qty\napple,3\npear\n"),
                "--columns", "qty", "--propertyFile", properties));
        // in.csv still exists from the earlier write in this test, so only the unknown column size
        // causes the parameter error.
        run("--action", "convertCsv", "--sourceFile", path("in.csv"), "--columns", "name,size");
        assertTrue(err, err.contains("size"));
        assertEquals(ExitCode.PARAMETER_PROBLEM, exitCode);
    }

    @Test
    public void copyCsvKeepsQuotedFieldsAndAppendsDataRows() throws IOException {
        String in = write("in.csv", CSV);
        String out = path("out.csv");
        // The appended run writes only data rows, so the file holds the header once followed by
        // the data twice.
        assertEquals("3 rows written to file: " + out + ".\n", run("--action", "copyCsv", "--sourceFile", in, "--file", out));
        assertEquals("2 rows written to file: " + out + ".\n", run("--action", "copyCsv", "--sourceFile", in, "--file", out, "--append"));
        assertEquals(CSV + "apple,3,\"red, sweet\"\npear,10,green\n", read(out));
        // Columns may mix names and numbers, and a value holding a comma is quoted again on
        // output.
        assertEquals("note,name\n\"red, sweet\",apple\ngreen,pear\n\n", run("--action", "copyCsv", "--sourceFile", in, "--columns", "note,1"));
        assertEquals("qty,name\n,pear\n\n", run("--action", "copyCsv", "--sourceFile", write("short.csv", "name,qty\npear\n"), "--columns", "qty,name"));
    }

    @Test
    public void findReplaceScopes() throws IOException {
        String in = write("in.csv", "name,qty\npear name,10\n");
        // With no scope, the replacement reaches both the header cell name and the data cell pear
        // name.
        assertEquals("label,qty\npear label,10\n\n", run("--action", "copyCsv", "--sourceFile", in, "--findReplace", "name:label"));
        assertEquals("label,qty\npear name,10\n\n", run("--action", "copyCsv", "--sourceFile", in, "--findReplace", "name:label",
                "--findReplaceScope", "header-cell"));
        // The regex keeps the word before name, so pear name becomes pear. The data-cell scope
        // leaves the header untouched.
        assertEquals("name,qty\npear,10\n\n", run("--action", "copyCsv", "--sourceFile", in, "--findReplaceRegex", "(\\w+) name:$1",
                "--findReplaceScope", "data-cell"));
        run("--action", "copyCsv", "--sourceFile", in, "--findReplaceScope", "bad");
        assertTrue(err, err.contains("Valid values are: file, header-cell, data-cell."));
        assertEquals(ExitCode.PARAMETER_PROBLEM, exitCode);
        // A pair with no colon cannot be split at its first colon, so getFindReplacePairs rejects
        // it.
        run("--action", "copyCsv", "--sourceFile", in, "--findReplace", "name");
        assertEquals(ExitCode.PARAMETER_PROBLEM, exitCode);
    }

    @Test
    public void augmentsReplacePlaceholders() throws IOException {
        String in = write("in.csv", "name,qty\napple,3\npear,10\n");
        // The second augment is wrapped in single quotes so its comma stays inside one value.
        // Traced for the apple row, the augments give 1 apple and 3 kg, apple.
        assertEquals("\"#\",\"qty\"\n\"1 apple\",\"3 kg, apple\"\n\"2 pear\",\"10 kg, pear\"\n\n", run("--action", "copyCsv", "--sourceFile", in,
                "--headingAugments", "%#%#,% %qty", "--augments", "%#% %1%,'%*% kg, %name%'"));
    }

    @Test
    public void runScriptStopsOrContinues() throws IOException {
        String in = write("in.csv", CSV);
        String good = "--action copyCsv --sourceFile " + in + " --file " + path("a.csv");
        // run skips the comment line and the blank line, so only two actions remain.
        String script = write("actions.txt", "# copies\n" + good + "\n\n--action copyCsv --sourceFile " + in + " --file " + path("b.csv") + "\n");
        String out = run("--action", "run", "--file", script);
        assertEquals(ExitCode.SUCCESS, exitCode);
        assertTrue(out, out.startsWith("Run: " + good + "\n"));
        assertTrue(out, out.endsWith("Run completed with 2 successful actions and 0 failed actions.\n"));
        assertEquals(CSV, read(path("b.csv")));

        // The first action fails. Without --continue, runActions throws at once, so the second
        // action never writes c.csv.
        String failing = write("failing.txt", "--action copyCsv --sourceFile " + path("missing.csv") + "\n" + good.replace("a.csv", "c.csv"));
        run("--action", "run", "--file", failing);
        assertFalse(new File(path("c.csv")).exists());
        assertEquals(ExitCode.CLIENT_EXCEPTION, exitCode);
        // With --continue both actions run, but any failure still turns the summary into a
        // ClientException. The summary goes to err and the exit code is 1; --quiet only drops the
        // Run: echo.
        run("--action", "run", "--file", failing, "--continue", "--quiet");
        assertTrue(err, err.contains("1 successful actions and 1 failed actions"));
        assertEquals(ExitCode.CLIENT_EXCEPTION, exitCode);
        assertEquals(CSV, read(path("c.csv")));
    }

    @Test
    public void runFromListAndSimulate() throws IOException {
        write("a.csv", "x\n1\n");
        write("b.csv", "x\n2\n");
        // @entry@ is replaced in every token for each list entry, giving a.csv and a.out, then
        // b.csv and b.out.
        String common = "--action copyCsv --sourceFile " + path("@entry@.csv") + " --file " + path("@entry@.out");
        // --simulate only echoes the actions, so no output file appears.
        String out = run("--action", "runFromList", "--list", "a,b", "--common", common, "--simulate");
        assertEquals("Run: " + common.replace("@entry@", "a") + "\nRun: " + common.replace("@entry@", "b") + "\nRun simulated 2 actions.\n", out);
        assertFalse(new File(path("a.out")).exists());
        run("--action", "runFromList", "--list", "a,b", "--common", common);
        assertEquals("x\n2\n", read(path("b.out")));
    }

    @Test
    public void runFromCsvMakesAnActionPerRow() throws IOException {
        String in = write("in.csv", CSV);
        String out = path("out.csv");
        // The append column is a switch. It is added only when its value reads true, ignoring
        // case, so the false row writes the file and the TRUE row appends.
        String jobs = write("jobs.csv", "action,sourceFile,file,append\ncopyCsv," + in + "," + out + ",false\ncopyCsv," + in + "," + out + ",TRUE\n");
        run("--action", "runFromCsv", "--file", jobs, "--quiet");
        assertEquals(ExitCode.SUCCESS, exitCode);
        assertEquals(CSV + "apple,3,\"red, sweet\"\npear,10,green\n", read(out));
    }

    @Test
    public void runFromSqlMakesAnActionPerRow() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after this connection closes, so
        // the client's own connection still sees the table.
        String url = "jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1";
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.createStatement().execute("create table jobs (action varchar(20), source varchar(200), target varchar(200))");
            PreparedStatement insert = connection.prepareStatement("insert into jobs values (?, ?, ?)");
            for (String name : new String[] {"a", "b"}) {
                insert.setString(1, "copyCsv");
                insert.setString(2, write(name + ".csv", "x\n" + name + "\n"));
                insert.setString(3, path(name + ".out"));
                insert.executeUpdate();
            }
        }
        // Quoted aliases keep the labels lowercase so they match parameter names; H2 would
        // uppercase unquoted ones.
        String sql = "select action as \"action\", source as \"sourceFile\", target as \"file\" from jobs order by source";
        String out = run("--action", "runFromSql", "--url", url, "--sql", sql, "--simulate");
        assertTrue(out, out.startsWith("Run: --action copyCsv --sourceFile " + path("a.csv") + " --file " + path("a.out") + "\nRun: "));
        assertFalse(new File(path("a.out")).exists());
        run("--action", "runFromSql", "--url", url, "--sql", sql);
        assertEquals("x\nb\n", read(path("b.out")));
        // The SQLException message, which H2 writes with the table name in upper case, becomes a
        // ClientException and exit code 1.
        run("--action", "runFromSql", "--url", url, "--sql", "select nothing from nowhere");
        assertTrue(err, err.contains("NOWHERE"));
        assertEquals(ExitCode.CLIENT_EXCEPTION, exitCode);
    }

} // end: class CsvClientTest
