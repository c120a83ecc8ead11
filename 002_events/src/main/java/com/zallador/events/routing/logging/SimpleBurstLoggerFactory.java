package com.zallador.events.routing.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call builds a new logger with its own identifier map, so two loggers for the same class do
 * not share throttling state. Only the static rule limits are shared.
 */
public final class SimpleBurstLoggerFactory {

    private SimpleBurstLoggerFactory() {
    }

    /**
     * Creates a new simple burst logger for a passed class type.
     *
     * @param clazz - the class type
     * @return the new logger
     */
    public static SimpleBurstLoggerImpl getLogger(final Class<?> clazz) {
        return new SimpleBurstLoggerImpl(LoggerFactory.getLogger(clazz));
    }

    /**
     * Creates a new simple burst logger for a passed slf4j logger.
     *
     * @param logger - the slf4j logger
     * @return the new logger
     */
    public static SimpleBurstLoggerImpl getLogger(final Logger logger) {
        return new SimpleBurstLoggerImpl(logger);
    }
}
