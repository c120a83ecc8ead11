package com.zallador.events.routing.logging;

import org.slf4j.Logger;

/**
 * This interface specifies the functionality for the filter loggers. Filter loggers are extensions to the slf4j logger.
 * Additionally an extended method signatures needs to be defined.
 */
public interface FilterLogger extends Logger {

    /**
     * Every overload takes the identifier of the log statement first, so that repeats of one
     * statement can be throttled independently of all other statements.
     */
    void warn(long logStatementIdentifier, String msg);

    void warn(long logStatementIdentifier, String msg, Object arg);

    void warn(long logStatementIdentifier, String msg, Object... args);

    void warn(long logStatementIdentifier, String msg, Object arg1, Object arg2);

    void warn(long logStatementIdentifier, String msg, Throwable t);

    void error(long logStatementIdentifier, String msg);

    void error(long logStatementIdentifier, String msg, Object arg);

    void error(long logStatementIdentifier, String msg, Object... args);

    void error(long logStatementIdentifier, String msg, Object arg1, Object arg2);

    void error(long logStatementIdentifier, String msg, Throwable t);

}
