package org.swift.common.cli;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.lang.StringUtils;

// Small replacement of the org.swift.common.cli framework: the file utilities this client calls.
public class FileUtilities {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS

    // read the whole file in the encoding (blank: UTF-8); "-" reads the input stream
    public static String getFileAsString(String file, InputStream in, String encoding) throws CliClient.ClientException {
        boolean useIn = "-".equals(file);
        try {
            InputStream stream = useIn ? in : new FileInputStream(file);
            try {
                Reader reader = new InputStreamReader(stream, StringUtils.defaultIfBlank(encoding, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[8192];
                for (int count = reader.read(buffer); count >= 0; count = reader.read(buffer)) {
                    sb.append(buffer, 0, count);
                }
                return sb.toString();
            } finally {
                if (!useIn) {
                    stream.close();
                }
            }
        } catch (FileNotFoundException exception) {
            throw new CliClient.ClientException("File not found: " + file + ".");
        } catch (IOException exception) {
            throw new CliClient.ClientException("Unable to read file: " + file + ". " + exception.getMessage());
        }
    }   // end: getFileAsString(...)

} // end: class FileUtilities
