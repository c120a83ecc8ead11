/*
 * Forwards every slf4j call, both the level queries and the log calls with or without a Marker,
 * unchanged to one wrapped Logger, so a subclass only has to override the calls it filters. The
 * constructor derives four flags from the wrapped logger's levels and keeps them in protected
 * final fields for subclasses to read. The flag fields and the level-query methods share names,
 * but the methods ask the wrapped logger on each call, so the two can differ if the level changes
 * after construction.
 */
package com.zallador.events.routing.logging;

import org.slf4j.Logger;
import org.slf4j.Marker;

/**
 * Base class of the filter loggers: delegates all calls of the slf4j {@link Logger} to the wrapped logger.
 * The log levels are read once, when the logger is created.
 */
public abstract class AbstractSlf4jLogger implements FilterLogger {

    /**
     * The wrapped logger, set once in the constructor; every method below forwards to it, and
     * subclasses reach it through getLogger.
     */
    private final Logger logger;

    /**
     * Snapshot of logger.isWarnEnabled() taken at construction; inside a subclass the bare name
     * means this field, while isWarnEnabled() asks the wrapped logger again.
     */
    protected final boolean isWarnEnabled;

    /**
     * Snapshot of logger.isErrorEnabled() taken at construction; it is not refreshed if the level
     * of the wrapped logger changes later.
     */
    protected final boolean isErrorEnabled;

    /**
     * <code>true</code> if the level of the logger is WARN, i.e. warnings are logged but no infos
     */
    protected final boolean isWarnLoglevelConfigured;

    /**
     * <code>true</code> if the level of the logger is ERROR, i.e. errors are logged but no warnings
     */
    protected final boolean isErrorLoglevelConfigured;

    /**
     * A null logger fails with a NullPointerException on the first level query, so no instance is
     * ever left holding null. Order matters here: isErrorLoglevelConfigured reads the
     * isWarnEnabled field, which must already be assigned.
     */
    protected AbstractSlf4jLogger(final Logger logger) {
        this.logger = logger;
        this.isWarnEnabled = logger.isWarnEnabled();
        this.isErrorEnabled = logger.isErrorEnabled();
        // Worked levels: at WARN, warn is on and info is off, so this is true; at INFO, info is
        // on, so it is false; at ERROR, warn is off, so it is false.
        this.isWarnLoglevelConfigured = isWarnEnabled && !logger.isInfoEnabled();
        // At ERROR, error is on and warn is off, so this is true; at WARN, INFO, DEBUG or TRACE
        // warn is on, so it is false; with logging off both checks fail. The two configured flags
        // are never both true, since one needs warn on and the other warn off.
        this.isErrorLoglevelConfigured = isErrorEnabled && !isWarnEnabled;
    }

    /**
     * Gives subclasses the same logger instance that the forwarding methods use, so their own
     * calls share its name and configuration.
     */
    protected Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return logger.getName();
    }

    /**
     * Asks the wrapped logger on every call, unlike the cached flags, so it follows level changes
     * made after construction.
     */
    @Override
    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    @Override
    public void trace(final String msg) {
        logger.trace(msg);
    }

    @Override
    public void trace(final String format, final Object arg) {
        logger.trace(format, arg);
    }

    @Override
    public void trace(final String format, final Object arg1, final Object arg2) {
        logger.trace(format, arg1, arg2);
    }

    /**
     * The argument array is handed on as it is; slf4j treats a trailing Throwable in it as the
     * exception to log.
     */
    @Override
    public void trace(final String format, final Object... arguments) {
        logger.trace(format, arguments);
    }

    @Override
    public void trace(final String msg, final Throwable t) {
        logger.trace(msg, t);
    }

    /**
     * Marker overloads pass the marker on too, so any marker-based filtering stays with the
     * wrapped logger's configuration.
     */
    @Override
    public boolean isTraceEnabled(final Marker marker) {
        return logger.isTraceEnabled(marker);
    }

    @Override
    public void trace(final Marker marker, final String msg) {
        logger.trace(marker, msg);
    }

    @Override
    public void trace(final Marker marker, final String format, final Object arg) {
        logger.trace(marker, format, arg);
    }

    @Override
    public void trace(final Marker marker, final String format, final Object arg1, final Object arg2) {
        logger.trace(marker, format, arg1, arg2);
    }

    @Override
    public void trace(final Marker marker, final String format, final Object... arguments) {
        logger.trace(marker, format, arguments);
    }

    @Override
    public void trace(final Marker marker, final String msg, final Throwable t) {
        logger.trace(marker, msg, t);
    }

    /**
     * Like the other level queries, this reads the current level, not a value cached at
     * construction.
     */
    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public void debug(final String msg) {
        logger.debug(msg);
    }

    @Override
    public void debug(final String format, final Object arg) {
        logger.debug(format, arg);
    }

    @Override
    public void debug(final String format, final Object arg1, final Object arg2) {
        logger.debug(format, arg1, arg2);
    }

    @Override
    public void debug(final String format, final Object... arguments) {
        logger.debug(format, arguments);
    }

    @Override
    public void debug(final String msg, final Throwable t) {
        logger.debug(msg, t);
    }

    @Override
    public boolean isDebugEnabled(final Marker marker) {
        return logger.isDebugEnabled(marker);
    }

    @Override
    public void debug(final Marker marker, final String msg) {
        logger.debug(marker, msg);
    }

    @Override
    public void debug(final Marker marker, final String format, final Object arg) {
        logger.debug(marker, format, arg);
    }

    @Override
    public void debug(final Marker marker, final String format, final Object arg1, final Object arg2) {
        logger.debug(marker, format, arg1, arg2);
    }

    @Override
    public void debug(final Marker marker, final String format, final Object... arguments) {
        logger.debug(marker, format, arguments);
    }

    @Override
    public void debug(final Marker marker, final String msg, final Throwable t) {
        logger.debug(marker, msg, t);
    }

    /**
     * Live query; isWarnLoglevelConfigured was derived from the value this returned when the
     * logger was created.
     */
    @Override
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    @Override
    public void info(final String msg) {
        logger.info(msg);
    }

    @Override
    public void info(final String format, final Object arg) {
        logger.info(format, arg);
    }

    @Override
    public void info(final String format, final Object arg1, final Object arg2) {
        logger.info(format, arg1, arg2);
    }

    @Override
    public void info(final String format, final Object... arguments) {
        logger.info(format, arguments);
    }

    @Override
    public void info(final String msg, final Throwable t) {
        logger.info(msg, t);
    }

    @Override
    public boolean isInfoEnabled(final Marker marker) {
        return logger.isInfoEnabled(marker);
    }

    @Override
    public void info(final Marker marker, final String msg) {
        logger.info(marker, msg);
    }

    @Override
    public void info(final Marker marker, final String format, final Object arg) {
        logger.info(marker, format, arg);
    }

    @Override
    public void info(final Marker marker, final String format, final Object arg1, final Object arg2) {
        logger.info(marker, format, arg1, arg2);
    }

    @Override
    public void info(final Marker marker, final String format, final Object... arguments) {
        logger.info(marker, format, arguments);
    }

    @Override
    public void info(final Marker marker, final String msg, final Throwable t) {
        logger.info(marker, msg, t);
    }

    /**
     * Same name as the protected field; this method asks the wrapped logger each time, while the
     * field keeps the value seen in the constructor.
     */
    @Override
    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    @Override
    public void warn(final String msg) {
        logger.warn(msg);
    }

    @Override
    public void warn(final String format, final Object arg) {
        logger.warn(format, arg);
    }

    @Override
    public void warn(final String format, final Object arg1, final Object arg2) {
        logger.warn(format, arg1, arg2);
    }

    @Override
    public void warn(final String format, final Object... arguments) {
        logger.warn(format, arguments);
    }

    /**
     * The Throwable goes to the wrapped logger as its own argument, so it is logged as the
     * exception rather than formatted into the message.
     */
    @Override
    public void warn(final String msg, final Throwable t) {
        logger.warn(msg, t);
    }

    @Override
    public boolean isWarnEnabled(final Marker marker) {
        return logger.isWarnEnabled(marker);
    }

    @Override
    public void warn(final Marker marker, final String msg) {
        logger.warn(marker, msg);
    }

    @Override
    public void warn(final Marker marker, final String format, final Object arg) {
        logger.warn(marker, format, arg);
    }

    @Override
    public void warn(final Marker marker, final String format, final Object arg1, final Object arg2) {
        logger.warn(marker, format, arg1, arg2);
    }

    @Override
    public void warn(final Marker marker, final String format, final Object... arguments) {
        logger.warn(marker, format, arguments);
    }

    @Override
    public void warn(final Marker marker, final String msg, final Throwable t) {
        logger.warn(marker, msg, t);
    }

    /**
     * Live query; isErrorLoglevelConfigured combined its construction-time value with that of
     * isWarnEnabled.
     */
    @Override
    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    @Override
    public void error(final String msg) {
        logger.error(msg);
    }

    @Override
    public void error(final String format, final Object arg) {
        logger.error(format, arg);
    }

    @Override
    public void error(final String format, final Object arg1, final Object arg2) {
        logger.error(format, arg1, arg2);
    }

    @Override
    public void error(final String format, final Object... arguments) {
        logger.error(format, arguments);
    }

    @Override
    public void error(final String msg, final Throwable t) {
        logger.error(msg, t);
    }

    @Override
    public boolean isErrorEnabled(final Marker marker) {
        return logger.isErrorEnabled(marker);
    }

    @Override
    public void error(final Marker marker, final String msg) {
        logger.error(marker, msg);
    }

    @Override
    public void error(final Marker marker, final String format, final Object arg) {
        logger.error(marker, format, arg);
    }

    @Override
    public void error(final Marker marker, final String format, final Object arg1, final Object arg2) {
        logger.error(marker, format, arg1, arg2);
    }

    @Override
    public void error(final Marker marker, final String format, final Object... arguments) {
        logger.error(marker, format, arguments);
    }

    /**
     * Like every method here, it forwards without checking the cached flags.
     */
    @Override
    public void error(final Marker marker, final String msg, final Throwable t) {
        logger.error(marker, msg, t);
    }
}
