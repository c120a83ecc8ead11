/*
 * Names and extensions for the generator's standard folders and file types, the workbench view,
 * perspective and launch type ids, and the column counts the UI uses, all as shared static
 * constants.
 */
package com.zallador.events.generator.ui.core;

/**
 * Class that holds constants used by Event Generator for configuration and parameter.
 */
public final class Constants {

    /**
     * Invalid characters for resource names.
     */
    public static final char [] RESOURCE_NAME_INVALID_CHARS = new char [] {
            '\\', '/', ':', '*', '?', '<', '>', '"', '|'
    };
    /** naming convention names of standard folders */
    public static final String RULES_FOLDER_NAME = "Rules";
    /**
     * The folder names contain spaces, so any code that builds paths from them must not split on
     * whitespace.
     */
    public static final String RATES_FOLDER_NAME = "Event Rate Definitions";
    public static final String SEQFILE_FOLDER_NAME = "Event Sequence Files";

    /** default file type extensions */
    public static final String EVENT_GENERATOR_FILEEXT_NO_DOT = "deg";
    public static final String RULE_FILEEXT_NO_DOT = "reg";
    public static final String RATE_FILEEXT_NO_DOT = "rad";
    public static final String EVENT_SEQUENCE_FILEEXT_NO_DOT = "seq";
    /**
     * Prepending the char to the string gives a string, so this evaluates to ".deg". Each dotted
     * extension is derived the same way, so changing a no-dot value changes its dotted form too.
     */
    public static final String EVENT_GENERATOR_FILEEXT = '.' + EVENT_GENERATOR_FILEEXT_NO_DOT;
    /**
     * This is the only extension written as a literal with its dot, and it has no no-dot
     * companion.
     */
    public static final String EVENT_GENERATOR_CONFIGURATION_FILEEXT = ".json";
    public static final String RULE_FILEEXT = '.' + RULE_FILEEXT_NO_DOT;
    public static final String RATE_FILEEXT = '.' + RATE_FILEEXT_NO_DOT;
    public static final String EVENT_SEQUENCE_FILEEXT = '.' + EVENT_SEQUENCE_FILEEXT_NO_DOT;

    /** default perspective and view ids */
    public static final String PROJECT_EXPLORER_VIEW_ID = "org.eclipse.ui.navigator.ProjectExplorer";
    public static final String CONSOLE_VIEW_ID = "org.eclipse.ui.console.ConsoleView";
    public static final String PROBLEM_VIEW_ID = "org.eclipse.ui.views.ProblemView";
    public static final String DES_PERSPECTIVE_ID = "com.zallador.events.perspective";
    
    /** Launch type ids */
    public static final String GENERATOR_CONFIGURATION_LAUNCH_TYPE =
            "com.zallador.events.generator.configuration.LaunchType";
    public static final String SEQFILE_LAUNCH_TYPE = "com.zallador.events.generator.seqfile.LaunchType";

    /**
     * Column counts
     */
    public static final int COLUMNS_FOR_TIME = 35;
    /**
     * These are column counts, not pixels, and are kept as plain ints.
     */
    public static final int COLUMNS_FOR_EVENT_TYPE = 100;
    public static final int COLUMNS_FOR_PROJECT = 50;

    /**
     * The private constructor means the class is never instantiated; it is only a holder for
     * static fields.
     */
    private Constants() {
    }

}
