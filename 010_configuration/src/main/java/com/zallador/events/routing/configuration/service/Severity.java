package com.zallador.events.routing.configuration.service;

/**
 * Used to determine the severity of validation messages.
 */
public enum Severity {
    /**
     * Informational severity.
     */
    INFO,
    /**
     * Warning severity.
     */
    WARNING,
    /**
     * Error severity, when this message occurs it means that the validation
     * found an error.
     */
    ERROR
}
