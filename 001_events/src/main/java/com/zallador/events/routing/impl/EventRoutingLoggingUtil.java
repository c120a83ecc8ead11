package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;

import org.slf4j.Logger;

/**
 * A collection of utility methods to enable consistent logging across all EventRouting implementations.
 */
public final class EventRoutingLoggingUtil {

    /**
     * Prevents instantiation.
     */
    private EventRoutingLoggingUtil() {
    }

    /**
     * Logs the "starting {parameter}" message
     *
     * @param log    Logger with the name of the class invoking the start() method
     * @param object meant to be started
     */
    public static void logStarting(Logger log, Object object) {
        // Every method here logs at info level with one message key and the object as its only
        // argument, so the object's text form appears in the log.
        log.info(Messages.getMessage("DEVDERI0064", object));
    }

    /**
     * Logs the "started {parameter}" message
     *
     * @param log    Logger with the name of the class invoking the start() method
     * @param object meant to be started
     */
    public static void logStarted(Logger log, Object object) {
        log.info(Messages.getMessage("DEVDERI0065", object));
    }

    /**
     * Logs the "shutting down {parameter}" message
     *
     * @param log    Logger with the name of the class invoking the shutdown() method
     * @param object meant to be shutdown
     */
    public static void logShuttingDown(Logger log, Object object) {
        // Shutdown keys are separate from the stopping and stopped keys. Pick the pair matching
        // the lifecycle method being logged.
        log.info(Messages.getMessage("DEVDERI0066", object));
    }

    /**
     * Logs the "shutdown {parameter}" message
     *
     * @param log    Logger with the name of the class invoking the shutdown() method
     * @param object meant to be shutdown
     */
    public static void logShutdown(Logger log, Object object) {
        log.info(Messages.getMessage("DEVDERI0067", object));
    }

    /**
     * Logs the "stopping {parameter}" message
     *
     * @param log    Logger with the name of the class invoking the stop() method
     * @param object meant to be stopped
     */
    public static void logStopping(Logger log, Object object) {
        log.info(Messages.getMessage("DEVDERI0068", object));
    }

    /**
     * Logs the "stopped {parameter}" message
     *
     * @param log    Logger with the name of the class invoking the stop() method
     * @param object meant to be stopped
     */
    public static void logStopped(Logger log, Object object) {
        log.info(Messages.getMessage("DEVDERI0069", object));
    }
}
