package com.zallador.events.lic;

/**
 * General licensing exception with a messageId for lookup.
 * 
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;
    private String messageId;

    /**
     * Creates a new instance of {@link LicenseException}
     * 
     * @param id
     *            message id for lookup
     * @param s
     *            exception message
     */
    public LicenseException(String id, String s) {
        super(s);
        messageId = id;
    }

    /**
     * Creates a new instance of {@link LicenseException}
     * 
     * @param t
     *            the original cause {@link Throwable}
     */
    public LicenseException(Throwable t) {
        // This constructor leaves messageId null, so callers of getMessageId must handle null when
        // the exception only wraps a cause.
        super(t);
    }

    /**
     * Returns the message string identifier for this {@link LicenseException}
     * 
     * @return the message id, or null if none was given
     */
    public String getMessageId() {
        return messageId;
    }

}
