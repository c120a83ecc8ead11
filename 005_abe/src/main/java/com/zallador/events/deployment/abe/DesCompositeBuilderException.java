package com.zallador.events.deployment.abe;

/**
 * Exception thrown by a DES Composite builder.
 *
 */
public class DesCompositeBuilderException extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3698545470231401155L;

    /**
     * Default constructor.
     */
    public DesCompositeBuilderException() {

    }

    /**
     * @param message a message string
     * @param cause the cause for the exception
     */
    public DesCompositeBuilderException(String message, Throwable cause) {
        // Keeps the underlying cause together with a resolved message text.
        super(message, cause);
    }

    /**
     * @param message a message string
     */
    public DesCompositeBuilderException(String message) {
        super(message);
    }

    /**
     * @param cause the cause for the exception
     */
    public DesCompositeBuilderException(Throwable cause) {
        // The message defaults to the cause's toString, per Throwable.
        super(cause);
    }

}
