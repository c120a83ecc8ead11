package com.zallador.events.deployment.abe.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper class to check and load from a resource bundle.
 * Message codes consist of the general prefix DEVABE, a letter giving the type of message
 * and a number. Keys starting with DEVABEM are plain messages and are returned without
 * a code prefix.
 *
 */
public final class Messages {
	
    /** General prefix of message codes.*/
    public static final String DEV_ABE     = "DEVABE";
    /** Prefix of plain message keys in the message file.*/
    private static final String MESSAGE_INDICATOR = "DEVABEM";

    /**
     * Codes are the prefix, a type letter and a four-digit number, e.g. DEVABE + E + 0001 gives
     * DEVABEE0001.
     */
    public static final String DEV_ABE_E_0000 =  DEV_ABE + "E" + "0000"; // 0
    public static final String DEV_ABE_E_0001 =  DEV_ABE + "E" + "0001"; // 1
    public static final String DEV_ABE_E_0002 =  DEV_ABE + "E" + "0002"; // 2
    public static final String DEV_ABE_E_0003 =  DEV_ABE + "E" + "0003"; // 3
    public static final String DEV_ABE_E_0005 =  DEV_ABE + "E" + "0005"; // 5

    /** Resource bundle name/base. Optional(^) language suffix is added at runtime. Ex._en_US*/
    private static final String BUNDLE_NAME = "OSGI-INF.l10n.ABEmessages";  //$NON-NLS-1$

    /** Loaded resource bundle.*/
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /** Hidden default constructor to disallow creating objects of this class.  */
    private Messages() {
    }

    /**
     * Gets an internationalized message.
     *
     * @param key  message ID and key for message consisting of bundle name + tag or error code
     * @return  the resolved message. If no value was found then key surrounded by exclamation marks is returned to indicate missing key in resource file.
     */
    public static String getString(final String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields "!KEY!" instead of throwing, so a missing bundle entry shows up
            // in the output rather than failing the caller.
            return '!' + key + '!';
        }
    }

    /**
     * Gets an internationalized message with dynamic contents.
     * Also works for regular messages without place holders but then you should rather use getString on its own.
     *
     * @param key  message ID and key for message consisting of bundle name + tag or error code
     * @param parms one or more arguments for the message placeholders
     * @return the resolved message
     */
    public static String getMessage(final String key, final Object... parms) {
    	String template = getString(key);
        // The template goes through MessageFormat, so a single quote in a bundle entry starts
        // quoted text; a literal apostrophe must be written as two.
        MessageFormat format = new MessageFormat(template);
        // Codes get a bracketed prefix, e.g. "[DEVABEE0001] text"; keys starting with DEVABEM come
        // back as plain text.
        String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";
        return prefix + format.format(parms);
    }
}
