/*
 * EventException subtype that passes a message id and a cause to its parent.
 */
package com.zallador.events.common;

public class InvalidLicenseException extends EventException {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseException(String messageId, Exception e) {
        super(messageId, e);
    }

}
