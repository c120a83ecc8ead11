package com.zallador.events.routing.service.um;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Contains constants for the names of all messages.
 */
public final class Messages {

    /**
     * Common prefix of every message id below; the letter after it is E, W or I.
     */
    public static final String DEV_DERU = "DEVDERU";

    /**
     * Keys starting with this get no "[key] " prefix in getMessage; none of the ids declared here
     * start with it.
     */
    private static final String MESSAGE_INDICATOR = "DEVDERUM";

    /**
     * Each id must match a key in the bundle exactly, otherwise getString returns the id wrapped
     * in '!'.
     */
    public static final String DEV_DERU_E_0000 = "DEVDERUE0000";

    public static final String DEV_DERU_E_0001 = "DEVDERUE0001";

    public static final String DEV_DERU_E_0002 = "DEVDERUE0002";

    public static final String DEV_DERU_E_0003 = "DEVDERUE0003";

    public static final String DEV_DERU_E_0004 = "DEVDERUE0004";

    public static final String DEV_DERU_E_0005 = "DEVDERUE0005";

    public static final String DEV_DERU_E_0006 = "DEVDERUE0006";

    public static final String DEV_DERU_E_0007 = "DEVDERUE0007";

    public static final String DEV_DERU_E_0008 = "DEVDERUE0008";

    public static final String DEV_DERU_E_0009 = "DEVDERUE0009";

    public static final String DEV_DERU_E_0010 = "DEVDERUE0010";

    public static final String DEV_DERU_E_0011 = "DEVDERUE0011";

    public static final String DEV_DERU_E_0012 = "DEVDERUE0012";

    public static final String DEV_DERU_E_0013 = "DEVDERUE0013";

    public static final String DEV_DERU_E_0018 = "DEVDERUE0018";

    public static final String DEV_DERU_E_0019 = "DEVDERUE0019";

    public static final String DEV_DERU_E_0020 = "DEVDERUE0020";

    // {0} - current thread, {1} - reconnect thread being shut down
    public static final String DEV_DERU_E_0021 = "DEVDERUE0021";

    public static final String DEV_DERU_E_0022 = "DEVDERUE0022";

    public static final String DEV_DERU_E_0023 = "DEVDERUE0023";

    public static final String DEV_DERU_W_0024 = "DEVDERUW0024";

    public static final String DEV_DERU_I_0025 = "DEVDERUI0025";

    public static final String DEV_DERU_I_0026 = "DEVDERUI0026";

    public static final String DEV_DERU_I_0027 = "DEVDERUI0027";

    public static final String DEV_DERU_I_0028 = "DEVDERUI0028";

    public static final String DEV_DERU_I_0029 = "DEVDERUI0029";

    public static final String DEV_DERU_I_0030 = "DEVDERUI0030";

    public static final String DEV_DERU_I_0031 = "DEVDERUI0031";

    public static final String DEV_DERU_I_0032 = "DEVDERUI0032";

    public static final String DEV_DERU_E_0033 = "DEVDERUE0033";

    public static final String DEV_DERU_E_0034 = "DEVDERUE0034";

    public static final String DEV_DERU_E_0035 = "DEVDERUE0035";

    public static final String DEV_DERU_W_0037 = "DEVDERUW0037";

    public static final String DEV_DERU_E_0038 = "DEVDERUE0038";

    public static final String DEV_DERU_E_0039 = "DEVDERUE0039";

    public static final String DEV_DERU_W_0040 = "DEVDERUW0040";

    public static final String DEV_DERU_E_0041 = "DEVDERUE0041";

    public static final String DEV_DERU_E_0042 = "DEVDERUE0042";

    public static final String DEV_DERU_E_0043 = "DEVDERUE0043";

    // {0} - name of the subscriber, {1} - event type name together with related stream identifier
    public static final String DEV_DERU_E_0044 = "DEVDERUE0044";

    public static final String DEV_DERU_E_0045 = "DEVDERUE0045";

    public static final String DEV_DERU_E_0046 = "DEVDERUE0046";

    // {0} - instance of the reconnect thread
    public static final String DEV_DERU_I_0047 = "DEVDERUI0047";

    public static final String DEV_DERU_E_0048 = "DEVDERUE0048";

    public static final String DEV_DERU_E_0049 = "DEVDERUE0049";

    private static final String BUNDLE_NAME = "OSGI-INF.l10n.DERUmessages"; //$NON-NLS-1$

    /**
     * Loaded once during class initialization. If the bundle cannot be found, getBundle throws,
     * the class fails to initialize, and every later use of Messages fails too.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() { }

    /**
     * Returns the message template for the given key.
     * 
     * @param key the message id
     * @return the template, or the key enclosed in '!' if it is missing from the bundle
     */
    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key never throws; the returned "!key!" text is then used as a template
            // with no placeholders.
            return '!' + key + '!';
        }
    }

    /**
     * Formats the message with the given key and parameters.
     * 
     * @param key the message id
     * @param parms the message parameters
     * @return a fully formatted message
     */
    public static String getMessage(final String key, final Object... parms) {
        String template = getString(key);
        // The template follows MessageFormat syntax. Single quotes escape text, so a literal
        // apostrophe must be written twice, and a malformed pattern throws
        // IllegalArgumentException.
        MessageFormat format = new MessageFormat(template);

        // For example, DEV_DERU_E_0044 yields "[DEVDERUE0044] " followed by the formatted text.
        String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";

        // Parameters beyond the placeholders in the template are ignored.
        return prefix + format.format(parms);
    }
}
