package com.zallador.events.deployment.abe;

/**
 * Exception thrown by DES Composite builder when a source project is not structured like a DES
 * project.
 *
 */
public class DesCompositeBuilderInvalidProjectException extends DesCompositeBuilderException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 3698545470231401155L;

    /**
     * Default constructor.
     */
    public DesCompositeBuilderInvalidProjectException() {

    }

    /**
     * @param message a message string
     */
    public DesCompositeBuilderInvalidProjectException(String message) {
        // main treats this type as success and exits normally, so throw it only for inputs that
        // should be skipped.
        super(message);
    }

}
