package com.zallador.events.lic.messages.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message class for DEVDELI* IDs.
 * 
 */
public final class Messages {

    /** The name of the license module. */
    public static final String DEV_DELI = "DEVDELI";

    /**
     * Keys starting with this prefix are returned without the "[key] " prefix.
     */
    private static final String MESSAGE_INDICATOR = DEV_DELI + "M";

    /** DEV_DELI_E_0000 has value DEVDELIE0000. */
    public static final String DEV_DELI_E_0000 = DEV_DELI + "E0000";

    /** DEVDELIE0001 has value DEVDELIE0001. */
    public static final String DEV_DELI_E_0001 = DEV_DELI + "E0001";
    /** DEVDELIE0002 has value DEVDELIE0002. */
    public static final String DEV_DELI_E_0002 = DEV_DELI + "E0002";
    /** DEVDELIE0003 has value DEVDELIE0003. */
    public static final String DEV_DELI_E_0003 = DEV_DELI + "E0003";
    /** DEVDELIE0004 has value DEVDELIE0004. */
    public static final String DEV_DELI_E_0004 = DEV_DELI + "E0004";
    /** DEVDELIE0005 has value DEVDELIE0005. */
    public static final String DEV_DELI_E_0005 = DEV_DELI + "E0005";
    
    /** DEVDELII0006 has value DEVDELII0006. */
    public static final String DEV_DELI_I_0006 = DEV_DELI + "I0006";
    /** DEVDELIW0007 has value DEVDELIW0007. */
    public static final String DEV_DELI_W_0007 = DEV_DELI + "W0007";

    /** DEVDELIE0009 has value DEVDELIE0009. */
    public static final String DEV_DELI_E_0009 = DEV_DELI + "E0009";
    /** DEVDELIE0010 has value DEVDELIE0010. */
    public static final String DEV_DELI_E_0010 = DEV_DELI + "E0010";
    /** DEVDELIE0011 has value DEVDELIE0011. */
    public static final String DEV_DELI_E_0011 = DEV_DELI + "E0011";
    /** DEVDELIE0012 has value DEVDELIE0012. */
    public static final String DEV_DELI_E_0012 = DEV_DELI + "E0012";
    /** DEVDELIE0013 has value DEVDELIE0013. */
    public static final String DEV_DELI_E_0013 = DEV_DELI + "E0013";


    private static final String BUNDLE_NAME = "OSGI-INF.l10n.DELImessages";

    /**
     * Loaded once at class initialization. If the bundle is missing, getBundle throws
     * MissingResourceException and the Messages class fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
        // forbidden
    }

    /**
     * Returns the message of the given key from the properties file.
     * 
     * @param key
     * @return the message of the given key from the properties file
     */
    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields "!KEY!" instead of throwing, so logging and exception messages
            // always get some text.
            return '!' + key + '!';
        }
    }

    /**
     * Builds the message from the properties file with the given key with inserted parameters. If
     * the message id does not start with DEVDELIM, the message id will be added as prefix in the
     * following format: "[<MessageId>] <Message>" .
     * 
     * @param key
     * @param parms
     * @return the formatted message
     */
    public static String getMessage(String key, Object... parms) {
        String template = getString(key);
        // Templates use MessageFormat syntax: {0}, {1} are replaced by parms in order, and single
        // quotes escape text. Example: DEVDELIE0003 with ("10", "11") gives "[DEVDELIE0003] "
        // followed by the template with {0}=10 and {1}=11.
        MessageFormat format = new MessageFormat(template);
        String prefix = key.startsWith(MESSAGE_INDICATOR) ? "" : "[" + key + "] ";
        return prefix + format.format(parms);
    }

}
