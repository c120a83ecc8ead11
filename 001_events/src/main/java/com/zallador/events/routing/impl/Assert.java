package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;

/**
 * Utility methods to assert internal conditions. Such are assumptions on the state of internal classes and methods
 * arguments. Users of such condition violations have a bug to fix.
 */
public final class Assert {

    private Assert() {
        // Prevent instantiation
    }

    /**
     * Assert argument is not null. Argument name must be provided for error notification.
     *
     * @param argument     to check
     * @param argumentName for which check is performed
     */
    public static void notNull(Object argument, String argumentName) {
        // Only null fails; empty strings and other values pass. argumentName goes into the
        // message, so pass the real parameter name.
        if (argument == null) {
            throw new IllegalArgumentException(Messages.getMessage("DEVDERE0003", argumentName));
        }
    }
}
