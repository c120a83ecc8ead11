/*
 * Checked exception for configuration failures that carries either a message and cause, or a
 * collection of validation messages.
 */
package com.zallador.events.routing.configuration;

import com.zallador.events.routing.configuration.service.ValidationMessage;

import java.util.Collection;

/**
 * Checked exception for errors detected during the interaction with the shared Digital Event Services configuration.
 * 
 */
public class EventRoutingConfigurationException extends Exception {
        private static final long serialVersionUID = 333323256834948752L;
        /**
         * Set only by the collection constructor and null for every other form.
         */
        private Collection<ValidationMessage> errors;
 	
    /**
     * With a non-null cause, getMessage returns the cause's toString.
     */
    public EventRoutingConfigurationException(Exception cause) {
            super(cause);
     }

    public EventRoutingConfigurationException(String message, Throwable cause) {
            super(message, cause);
    }

    /**
     * No message is passed up, so getMessage returns null here and the details are available only
     * through getErrors.
     */
    public EventRoutingConfigurationException(Collection<ValidationMessage> errors) {
            this.errors = errors;
    }

     public Collection<ValidationMessage> getErrors(){
            return errors;
    }

    public EventRoutingConfigurationException(String message) {
        super(message);
    }
}
