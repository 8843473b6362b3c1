package com.galdalin.csv.cli.helper;

import org.swift.common.cli.CliClient;

// Base of the helpers: keeps the client whose parameters and output they use.
public class Helper {

    //////////////////////////////////////////////////////////////////////////
    // VARIABLES
    protected CliClient client = null;

    //////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public Helper(CliClient cliClient) {
        client = cliClient;
    }

} // end: class Helper
