package org.swift.common.cli;

// Small replacement of the org.swift.common.cli framework: the base of the client's constants.
public class Constants {

} // end: class Constants
