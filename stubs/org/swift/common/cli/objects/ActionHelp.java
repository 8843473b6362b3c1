package org.swift.common.cli.objects;

// Small replacement of the org.swift.common.cli framework: the help text of one action.
public class ActionHelp {

    ///////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    protected String name;
    protected String description;
    protected String requiredParameters;
    protected String optionalParameters;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    public ActionHelp(String name, String description, String requiredParameters, String optionalParameters) {
        this.name = name;
        this.description = description;
        this.requiredParameters = requiredParameters;
        this.optionalParameters = optionalParameters;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // METHODS

    // the help text of the action as shown by --help
    public String getHelp() {
        return name + ": " + description + "\n"
                + "        Required parameters: " + requiredParameters + "\n"
                + "        Optional parameters: " + optionalParameters + "\n";
    }   // end: getHelp()

} // end: class ActionHelp
