package com.zallador.events.type.repository.messages.impl;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * EDA Common Store-specific IDs for message events.
 *
  */
public final class Messages {

    /** Prefix for all EDA Common Store messages (return code). */
    public static final String DEV_DR = "DEVDR"; //$NON-NLS-1$

    /** Indicator for messages of the EDA Common Store (but without message type). */
    private static final String MESSAGE_INDICATOR = "DEVDRM"; //$NON-NLS-1$

    // Errors

    /** Indicates an error: Uncategorized exception!. */
    public static final String DEV_DR_E_0000 = DEV_DR + "E0000"; //$NON-NLS-1$

    /** Indicates an error: A type repository cannot be created - access to /home is not available. */
    public static final String DEV_DR_E_0001 = DEV_DR + "E0001"; //$NON-NLS-1$

    /** Indicates an error: Error deleting common store file for object {0}. {0RC}. */
    public static final String DEV_DR_E_0002 = DEV_DR + "E0002"; //$NON-NLS-1$

    /** Indicates an error: Error while checking for existence of the object {0}. {0RC}. */
    public static final String DEV_DR_E_0003 = DEV_DR + "E0003"; //$NON-NLS-1$

    /**
     * Indicates an error: Object {0} has been changed by another user or session. The change was not made or saved.
     */
    public static final String DEV_DR_E_0007 = DEV_DR + "E0007"; //$NON-NLS-1$

    /** Indicates an error: Error while updating timestamp for subscription {0}. */
    public static final String DEV_DR_E_0008 = DEV_DR + "E0008"; //$NON-NLS-1$

    /** Indicates an error: Common store not yet available. Please try again later. */
    public static final String DEV_DR_E_0009 = DEV_DR + "E0009"; //$NON-NLS-1$

    /**
     * Indicates an error: Could not get AnnotationTypeText: No AnnotationType found for name {0}, schema {1}, schema
     * version {2}.
     */
    public static final String DEV_DR_E_0011 = DEV_DR + "E0011"; //$NON-NLS-1$

    /** Indicates a error: Could not get SchemaText: No SchemaType found for name {0}, schema version {1}. */
    public static final String DEV_DR_E_0012 = DEV_DR + "E0012"; //$NON-NLS-1$

    /**
     * Indicates a error: Could not register local names for type {0}. Reason: {0RC}.
     */
    public static final String DEV_DR_E_0013 = DEV_DR + "E0013"; //$NON-NLS-1$

    /** Indicates an error: Could not load type name index. */
    public static final String DEV_DR_E_0015 = DEV_DR + "E0015"; //$NON-NLS-1$

    /**
     * Indicates an error: Potentially corrupted repository found at location {0} during search for object {1}. No
     * meta.dr field found in lookup table holding reduced local names of objects. The file Hashlookup.json may be
     * broken at this location. A type rebuild may help.
     */
    public static final String DEV_DR_E_0016 = DEV_DR + "E0016"; //$NON-NLS-1$

    /**
     * Indicates an error: Potentially corrupted repository found at location {0} while adding object {1}. A version of
     * this object is already registered in the repository but could not be found there. A repository rebuild may help.
     */
    public static final String DEV_DR_E_0017 = DEV_DR + "E0017"; //$NON-NLS-1$

    /**
     * Indicates an error: Potentially corrupted repository found at location {0} while looking for the object {1}. An
     * entry is lookup table leading to the object already exists but the object cannot be found in any version. A
     * repository rebuild may help.
     */
    public static final String DEV_DR_E_0018 = DEV_DR + "E0018"; //$NON-NLS-1$

    /**
     * Indicates an error: Potentially corrupted repository found at location {0} during search for object {1}. A version
     * of this type is registered in the lookup table holding reduced local names of objects but the lookup table cannot
     * be found. A repository rebuild may help.
     */
    public static final String DEV_DR_E_0019 = DEV_DR + "E0019"; //$NON-NLS-1$

    /**
     * Indicates an error: An internal error occurred. Important type documents may be missing or corrupted.
     */
    public static final String DEV_DR_E_0021 = DEV_DR + "E0021"; //$NON-NLS-1$

    /**
     * Indicates an error: Could not load the type repository due to an error while processing the type name index.
     */
    public static final String DEV_DR_E_0022 = DEV_DR + "E0022"; //$NON-NLS-1$

    /**
     * Indicates an error: Could not find object with name {0} and key {1}. It seems to be corrupted.
     */
    public static final String DEV_DR_E_0023 = DEV_DR + "E0023"; //$NON-NLS-1$

    /**
     * Indicates an error: Type lookup data corrupted while resolving dependencies for the object {0}.
     */
    public static final String DEV_DR_E_0024 = DEV_DR + "E0024"; //$NON-NLS-1$

    /**
     * Indicates an error: Could notcreate a type from the type text for object {0} key {1}.
     */
    public static final String DEV_DR_E_0025 = DEV_DR + "E0025"; //$NON-NLS-1$

    /**
     * Indicates an error: Could not add the type. The object with the name {0} version key {1} already exists in the
     * store.
     */
    public static final String DEV_DR_E_0026 = DEV_DR + "E0026"; //$NON-NLS-1$

    /**
     * Indicates an error: Could not serialize dependencies for the object {0}.
     */
    public static final String DEV_DR_E_0027 = DEV_DR + "E0027"; //$NON-NLS-1$

    /**
     * Indicates an error: Cannot read from system property {0}, which means we cannot calculate the location of the
     * repositories.
     */
    public static final String DEV_DR_E_0028 = DEV_DR + "E0028"; //$NON-NLS-1$

    /**
     * Indicates an error: Cannot resolve system property {0} to a valid directory.
     */
    public static final String DEV_DR_E_0029 = DEV_DR + "E0029"; //$NON-NLS-1$

    /** Indicates an error: Error deleting object. The object is a system object and cannot be deleted. */
    public static final String DEV_DR_E_0030 = DEV_DR + "E0030"; //$NON-NLS-1$

    /** Indicates an error: Error listing object. The object is a system object and cannot be listed. */
    public static final String DEV_DR_E_0031 = DEV_DR + "E0031"; //$NON-NLS-1$

    /** Indicates an error: Error while loading type document. */
    public static final String DEV_DR_E_0032 = DEV_DR + "E0032"; //$NON-NLS-1$

    /** Indicates an error: Error while commiting type document. */
    public static final String DEV_DR_E_0033 = DEV_DR + "E0033"; //$NON-NLS-1$

    /** Indicates an error: Error while rolling back type document. */
    public static final String DEV_DR_E_0034 = DEV_DR + "E0034"; //$NON-NLS-1$

    /** Indicates an error: Failed to obtain temp lock file. */
    public static final String DEV_DR_E_0035 = DEV_DR + "E0035"; //$NON-NLS-1$

    /** Indicates an error: Failed to obtain the document lock. */
    public static final String DEV_DR_E_0036 = DEV_DR + "E0036"; //$NON-NLS-1$

    /**
     * Indicates an error: Type has been directly deleted from the repository.
     */
    public static final String DEV_DR_E_0039 = DEV_DR + "E0039"; //$NON-NLS-1$

    /**
     * Indicates an error: The changes could not be applied to the persistent layer. The object may have been changed by
     * another process.
     */
    public static final String DEV_DR_E_0040 = DEV_DR + "E0040"; //$NON-NLS-1$

    /**
     * Indicates an error: A StorageStrategy could not be instantiated.
     */
    public static final String DEV_DR_E_0041 = DEV_DR + "E0041"; //$NON-NLS-1$

    /**
     * Indicates an error: The supplied file path is not a valid directory.
     */
    public static final String DEV_DR_E_0042 = DEV_DR + "E0042"; //$NON-NLS-1$

    /**
     * Indicates an error: The serialized form of the type object cannot be loaded. The cause is that the type may be
     * missing from the store or the store may be corrupted.
     */
    public static final String DEV_DR_E_0043 = DEV_DR + "E0043"; //$NON-NLS-1$

    /**
     * Indicates an error: Cannot initialize the store lock.
     */
    public static final String DEV_DR_E_0044 = DEV_DR + "E0044"; //$NON-NLS-1$

    /**
     * Indicates an error: Cannot lock the store.
     */
    public static final String DEV_DR_E_0045 = DEV_DR + "E0045"; //$NON-NLS-1$

    /**
     * Indicates an error: The store is already locked.
     */
    public static final String DEV_DR_E_0046 = DEV_DR + "E0046"; //$NON-NLS-1$

    // Warnings

    /**
     * Indicates a warning: Issues were encountered loading some objects.
     * <p>
     * Whilst parsing the object definitions that describe this object - object not loaded
     */

    public static final String DEV_DR_W_0010 = DEV_DR + "W0010"; //$NON-NLS-1$

    /**
     * Indicates an warning: Invalid schema handler name {0} specified - using the default schema handler name {1}.
     * 
     * The schema handler name could not be found and the default has been substituted
     */
    public static final String DEV_DR_W_0014 = DEV_DR + "W0014"; //$NON-NLS-1$

    /**
     * Indicates an warning: The given type document did not match any defined inconsistenciy check. No check is carried
     * out on this document.
     */
    public static final String DEV_DR_W_0020 = DEV_DR + "W0020"; //$NON-NLS-1$

    // Info

    /**
     * Indicates an info message: Rebuilding type repository at location {0}.
     */
    public static final String DEV_DR_I_0037 = DEV_DR + "I0037"; //$NON-NLS-1$

    /**
     * Indicates an info message: Looking for inconsistencies...
     */
    public static final String DEV_DR_I_0038 = DEV_DR + "I0038"; //$NON-NLS-1$

    /**
     * Bundle name common to all NLS elements.
     */
    private static final String BUNDLE_NAME = "OSGI-INF.l10n.DRmessages"; //$NON-NLS-1$

    /**
     * Message bundle instance holding the message texts.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /** Constructor. */
    private Messages() {
    }

    /**
     * Retrieves a {@link String} object associated with the given key.
     *
     * @param key
     *            The key to the message that will be retrieved.
     *
     * @return The requested message. If the key does not exist a String is returned indicating that the key was not
     *         found.
     */
    public static String getString(String key) {
        try {
            // ResourceBundle.getString throws MissingResourceException for an unknown key, which
            // is caught below.
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // Example: an unknown key "DEVDRE0099" yields "!DEVDRE0099!", so a missing text shows
            // up in the log instead of failing the caller.
            return '!' + key + '!';
        }
    }

    /**
     * Retrieves a formatted {@link String} object associated with the given key.
     *
     * @param key
     *            The key to the message that will be retrieved.
     * @param parms
     *            The parameters that are used to format the message.
     *
     * @return The requested message. If the key does not exist a String is returned indicating that the key was not
     *         found.
     */
    public static String getMessage(String key, Object... parms) {
        // A missing text is still formatted. "!key!" holds no placeholders, so the parameters are
        // dropped from the output.
        String message = getString(key);

        // The bundle text is parsed as a MessageFormat pattern. {n} is replaced by parms[n], and a
        // single quote opens a quoted section, so a literal apostrophe in the bundle must be
        // written twice. A malformed pattern throws IllegalArgumentException here. A new instance
        // is built per call and formats numbers and dates in the default locale.
        MessageFormat format = new MessageFormat(message);
        // Keys without a message type indicator get the key as return code prefix
        String rc = key.startsWith(MESSAGE_INDICATOR) ? "" : ("[" + key + "] ");
        // Example: DEV_DR_E_0028 is "DEVDRE0028". It does not start with "DEVDRM", so the result
        // is "[DEVDRE0028] " followed by the text with {0} set to the first parameter. Only keys
        // starting with "DEVDRM" get no prefix, and none of the constants here do, since each
        // continues "DEVDR" with E, W or I. A placeholder without a matching parameter is left in
        // the output as written, for example "{0}".
        return rc + format.format(parms);
    }
}
