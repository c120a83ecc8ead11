/*
 * Looks up localized log text by key in a resource bundle loaded once when the class initializes,
 * and fills in placeholders with MessageFormat. getMessage calls getString for the template, so a
 * key missing from the bundle still produces output instead of an exception. It then puts the key
 * in brackets in front of the text, except for keys that start with the message indicator. The
 * public constants are the keys callers pass in: the shared prefix followed by a letter and a
 * four-digit number.
 */
package com.zallador.events.messages.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is retrieving all log messages, using the resource bundle.
 */
public final class Messages {

    // ****************************
    // Public String members
    public static final String DEV_DT                = "DEVDT";

    // ****************************
    // Private `final` String members
    private static final String MESSAGE_INDICATOR    = DEV_DT + "M";


    /**
     * Each key is built by concatenation, so this one is "DEVDTE0000". None of the keys here start
     * with "DEVDTM", so getMessage gives every one of them a bracketed prefix, including the two
     * I-keys.
     */
    public static final String DEV_DT_E_0000   = DEV_DT + "E0000";
    public static final String DEV_DT_E_0001   = DEV_DT + "E0001";
    public static final String DEV_DT_E_0002   = DEV_DT + "E0002";
    public static final String DEV_DT_E_0003   = DEV_DT + "E0003";
    public static final String DEV_DT_E_0004   = DEV_DT + "E0004";
    public static final String DEV_DT_E_0005   = DEV_DT + "E0005";
    public static final String DEV_DT_E_0006   = DEV_DT + "E0006";
    public static final String DEV_DT_E_0007   = DEV_DT + "E0007";
    public static final String DEV_DT_E_0008   = DEV_DT + "E0008";
    public static final String DEV_DT_E_0009   = DEV_DT + "E0009";
    public static final String DEV_DT_E_0010   = DEV_DT + "E0010";
    public static final String DEV_DT_E_0011   = DEV_DT + "E0011";
    public static final String DEV_DT_E_0012   = DEV_DT + "E0012";
    public static final String DEV_DT_E_0013   = DEV_DT + "E0013";
    public static final String DEV_DT_E_0014   = DEV_DT + "E0014";
    public static final String DEV_DT_I_0015   = DEV_DT + "I0015";
    public static final String DEV_DT_I_0016   = DEV_DT + "I0016";
    public static final String DEV_DT_E_0017   = DEV_DT + "E0017";
    public static final String DEV_DT_E_0018   = DEV_DT + "E0018";
    public static final String DEV_DT_E_0019   = DEV_DT + "E0019";
    public static final String DEV_DT_E_0020   = DEV_DT + "E0020";
    public static final String DEV_DT_E_0021   = DEV_DT + "E0021";
    public static final String DEV_DT_E_0022   = DEV_DT + "E0022";
    public static final String DEV_DT_E_0024   = DEV_DT + "E0024";
    public static final String DEV_DT_E_0025   = DEV_DT + "E0025";
    public static final String DEV_DT_E_0026   = DEV_DT + "E0026";
    public static final String DEV_DT_E_0027   = DEV_DT + "E0027";
    public static final String DEV_DT_E_0028   = DEV_DT + "E0028";
    public static final String DEV_DT_E_0029   = DEV_DT + "E0029";
    public static final String DEV_DT_E_0030   = DEV_DT + "E0030";
    public static final String DEV_DT_E_0031   = DEV_DT + "E0031";
    public static final String DEV_DT_E_0032   = DEV_DT + "E0032";
    public static final String DEV_DT_E_0033   = DEV_DT + "E0033";
    public static final String DEV_DT_E_0034   = DEV_DT + "E0034";
    public static final String DEV_DT_E_0035   = DEV_DT + "E0035";
    public static final String DEV_DT_E_0036   = DEV_DT + "E0036";
    public static final String DEV_DT_E_0037   = DEV_DT + "E0037";
    public static final String DEV_DT_E_0038   = DEV_DT + "E0038";
    public static final String DEV_DT_E_0039   = DEV_DT + "E0039";
    public static final String DEV_DT_E_0040   = DEV_DT + "E0040";
    public static final String DEV_DT_E_0041   = DEV_DT + "E0041";
    public static final String DEV_DT_E_0042   = DEV_DT + "E0042";
    public static final String DEV_DT_E_0043   = DEV_DT + "E0043";
    public static final String DEV_DT_E_0044   = DEV_DT + "E0044";
    public static final String DEV_DT_E_0045   = DEV_DT + "E0045";
    public static final String DEV_DT_E_0046   = DEV_DT + "E0046";
    public static final String DEV_DT_E_0047   = DEV_DT + "E0047";
    public static final String DEV_DT_E_0049   = DEV_DT + "E0049";
    public static final String DEV_DT_E_0050   = DEV_DT + "E0050";
    public static final String DEV_DT_E_0051   = DEV_DT + "E0051";
    public static final String DEV_DT_E_0052   = DEV_DT + "E0052";
    public static final String DEV_DT_E_0053   = DEV_DT + "E0053";
    public static final String DEV_DT_E_0054   = DEV_DT + "E0054";
    public static final String DEV_DT_E_0055   = DEV_DT + "E0055";
    public static final String DEV_DT_E_0056   = DEV_DT + "E0056";

    // ****************************
    // Private `final` members
    private static final String BUNDLE_NAME          = "OSGI-INF.l10n.DTmessages";
    /**
     * The bundle is resolved once, during class initialization, using the default locale. If the
     * bundle cannot be found, getBundle throws MissingResourceException, and the class fails to
     * initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    // ****************************
    // Private constructor
    private Messages() {

    }

    // ****************************
    // Public static methods

    /**
     * Get the message with the references key from the resource bundle.
     *
     * @param key - the resource bundle reference key
     * @return the internationalized message
     */
    public static String getString(final String key) {
        // Only MissingResourceException is caught. A null key still throws NullPointerException
        // from ResourceBundle.getString.
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key comes back wrapped in exclamation marks, so "ABC" becomes "!ABC!". The
            // gap shows up in the log output without stopping the caller.
            return '!' + key + '!';
        }
    }

    /**
     * Get the message with the references key from the resource bundle.
     * <p>
     * Keys that are not plain messages get the key in brackets as prefix.
     * </p>
     *
     * @param key   - the resource bundle reference key
     * @param parms - the optional parameters
     * @return the internationalized message including the prefix
     */
    public static String getMessage(final String key, final Object... parms) {
        final String template = getString(key);
        // The template is parsed as a MessageFormat pattern. A single quote in the bundle text
        // starts quoting, so a literal apostrophe has to be written twice. An unbalanced brace
        // throws IllegalArgumentException here. The "!key!" fallback contains no braces, so it
        // always parses.
        final MessageFormat format = new MessageFormat(template);
        // The check runs on the key, not the template. For example, DEVDTE0001 gets "[DEVDTE0001]
        // ", and a key starting with "DEVDTM" gets no prefix.
        final String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";

        // The varargs array is passed as the argument list. A placeholder with no matching
        // argument, such as {2} when only two arguments are given, is left as literal "{2}" text.
        // Calling with no arguments formats against an empty array.
        return prefix + format.format(parms);
    }

}
