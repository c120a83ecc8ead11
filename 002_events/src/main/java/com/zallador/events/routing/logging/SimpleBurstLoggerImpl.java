package com.zallador.events.routing.logging;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an slf4j logger and throttles warn and error calls per log statement identifier. The rule
 * limits are static and apply to every instance at once.
 */
public class SimpleBurstLoggerImpl extends AbstractSlf4jLogger {

    /**
     * Throttling state for one identifier. A timestamp of 0 means nothing has passed the time rule
     * yet, so the first call for an identifier is always logged.
     */
    public static class ValueData {

        long counter = 1;
        long timestamp;

        /**
         * Returns true if at least one of the two logger rules (1.) the counter for the log message and 2.) the timeframe between 2 log messages) allows logging, and updates the state in a synchronized way.
         *
         * @return true, if the log message may be logged
         */
        public synchronized boolean isLogValidAndUpdate() {

            boolean isTimeframeLogValid = true;
            // A timeFrame of 0 or less switches the time rule off. Because the result is an OR,
            // that lets every call through.
            if (timeFrame > 0 && timestamp > 0) {
                    final long timestamp2 = System.currentTimeMillis();
                    final long timeDiff   = timestamp2 - timestamp;
                    // A repeat exactly timeFrame ms later is still blocked: with 1000, a gap of
                    // 1000 ms is suppressed and 1001 ms passes.
                    if (timeDiff <= timeFrame) {
                        isTimeframeLogValid = false;
                    }
            }

            boolean isCounterLogValid = true;
            // A ruleMaxCounter of 0 or less also leaves its flag true. Through the OR, every call
            // is then logged.
            if (ruleMaxCounter > 0) {
                    // Defaults 2 and 1000: call 1 passes the time rule and resets counter to 1.
                    // Call 2 inside the window raises counter to 2 and is logged. Call 3 finds 2
                    // >= 2 and is dropped. So ruleMaxCounter messages get through per window.
                    if (counter >= ruleMaxCounter) {
                        isCounterLogValid = false;
                    } else {
                        counter++;
                    }
            }

            // Only a pass of the time rule restarts the window and the count. Messages let through
            // by the counter alone do not move the timestamp, so the window runs from the last
            // time-rule pass.
            if (isTimeframeLogValid) {
                update();
            }

            // A message is dropped only when both rules refuse it.
            return isTimeframeLogValid || isCounterLogValid;
        }

        /* (non-Javadoc)
         * @see java.lang.Object#toString()
         */
        @Override
        public String toString() {

            return "[timestamp=" + timestamp + ", counter=" + counter + "]";
        }

        /**
         * Updates the object in a synchronized way.
         */
        public synchronized void update() {

            // Counter restarts at 1 because the message that triggered the update already counts
            // as the first of the new window.
            counter = 1;
            timestamp = System.currentTimeMillis();
        }

    }

    /**
     * Changing either limit affects existing entries on their next call, in every logger instance.
     */
    private static long ruleMaxCounter = 2;

    private static long timeFrame = 1000;

    /**
     * Sets the rule max counter.
     *
     * @param ruleMaxCounter the new rule max counter
     */
    public static void setRuleMaxCounter(final long ruleMaxCounter) {
        SimpleBurstLoggerImpl.ruleMaxCounter = ruleMaxCounter;
    }

    /**
     * Sets the timeframe (= 2nd rule) in milliseconds.
     *
     * @param timeFrame the new time frame
     */
    public static void setTimeFrame(final long timeFrame) {
        SimpleBurstLoggerImpl.timeFrame = timeFrame;
    }

    /**
     * One entry per distinct identifier. Entries are never removed, so the map grows with the
     * number of identifiers used. It is only accessed through the synchronized getValueData.
     */
    private final Map<Long, ValueData> dataMap = new HashMap<>();

    /**
     * Instantiates a new simple burst logger impl.
     */
    SimpleBurstLoggerImpl() {

        // Package-private: outside this package, loggers are obtained through
        // SimpleBurstLoggerFactory.
        super(LoggerFactory.getLogger("<unknown>"));
    }

    /**
     * Instantiates a new simple burst logger impl.
     *
     * @param logger - the slf4j logger
     */
    SimpleBurstLoggerImpl(final Logger logger) {

        super(logger);
    }

    public long getRuleMaxCounter() {
        return ruleMaxCounter;
    }

    public long getTimeFrame() {
        return timeFrame;
    }

    /**
     * If the logger is warn enable and the warn level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param msg - the message to be logged as warning
     */
    @Override
    public void warn(final long logStatementIdentifier, final String msg) {

        if (isWarnEnabled) {
                // Without isWarnLoglevelConfigured the message bypasses the burst rules and no map
                // entry is created.
                if (!isWarnLoglevelConfigured) {
                    super.warn(msg);
                } else {
                    // Warn and error calls with the same identifier share one ValueData and
                    // therefore one budget.
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.warn(msg);
                    }
                }
        }
    }

    /**
     * If the logger is warn enable and the warn level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param format - the message to be logged as warning
     * @param arg - the arg to be logged as warning
     */
    @Override
    public void warn(final long logStatementIdentifier, final String format, final Object arg) {

        if (isWarnEnabled) {
                if (!isWarnLoglevelConfigured) {
                    super.warn(format, arg);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.warn(format, arg);
                    }
                }
        }
    }

    /**
     * If the logger is warn enable and the warn level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param format - the message to be logged as warning
     * @param arguments - the arguments to be logged as warning
     */
    @Override
    public void warn(final long logStatementIdentifier, final String format, final Object... arguments) {

        if (isWarnEnabled) {
                if (!isWarnLoglevelConfigured) {
                    super.warn(format, arguments);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.warn(format, arguments);
                    }
                }
        }
    }

    /**
     * If the logger is warn enable and the warn level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param format - the message to be logged as warning
     * @param arg1 - the arg1 to be logged as warning
     * @param arg2 - the arg2 to be logged as warning
     */
    @Override
    public void warn(final long logStatementIdentifier, final String format, final Object arg1, final Object arg2) {

        if (isWarnEnabled) {
                if (!isWarnLoglevelConfigured) {
                    super.warn(format, arg1, arg2);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.warn(format, arg1, arg2);
                    }
                }
        }
    }

    /**
     * If the logger is warn enable and the warn level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param msg - the message to be logged as warning
     * @param t - the throwable to be logged as warning
     */
    @Override
    public void warn(final long logStatementIdentifier, final String msg, final Throwable t) {

        if (isWarnEnabled) {
                if (!isWarnLoglevelConfigured) {
                    super.warn(msg, t);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.warn(msg, t);
                    }
                }
        }
    }

    /**
     * If the logger is error enable and the error level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param msg - the message to be logged as error
     */
    @Override
    public void error(final long logStatementIdentifier, final String msg) {

        if (isErrorEnabled) {
                // Error messages are throttled when either the error or the warn flag is set. Warn
                // messages check only the warn flag.
                if (!isErrorLoglevelConfigured && !isWarnLoglevelConfigured) {
                    super.error(msg);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.error(msg);
                    }
                }
        }
    }

    /**
     * If the logger is error enable and the error level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param format - the message to be logged as error
     * @param arg - the arg to be logged as error
     */
    @Override
    public void error(final long logStatementIdentifier, final String format, final Object arg) {

        if (isErrorEnabled) {
                if (!isErrorLoglevelConfigured && !isWarnLoglevelConfigured) {
                    super.error(format, arg);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.error(format, arg);
                    }
                }
        }
    }

    /**
     * If the logger is error enable and the error level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param format - the message to be logged as error
     * @param arguments - the arguments to be logged as error
     */
    @Override
    public void error(final long logStatementIdentifier, final String format, final Object... arguments) {

        if (isErrorEnabled) {
                if (!isErrorLoglevelConfigured && !isWarnLoglevelConfigured) {
                    super.error(format, arguments);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.error(format, arguments);
                    }
                }
        }
    }

    /**
     * If the logger is error enable and the error level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param format - the message to be logged as error
     * @param arg1 - the arg1 to be logged as error
     * @param arg2 - the arg2 to be logged as error
     */
    @Override
    public void error(final long logStatementIdentifier, final String format, final Object arg1, final Object arg2) {

        if (isErrorEnabled) {
                if (!isErrorLoglevelConfigured && !isWarnLoglevelConfigured) {
                    super.error(format, arg1, arg2);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.error(format, arg1, arg2);
                    }
                }
        }
    }

    /**
     * If the logger is error enable and the error level in general, the logger will provide a logger with max count or a time frame.
     * <ul><li>max count: only x log information are able to log and after this the log information will not be logged any more.</li>
     * <li>time frame: after the last log statement the next time frame of this log information is only x milliseconds</li></ul>
     *
     * @param logStatementIdentifier - unique id of the log statement
     * @param msg - the message to be logged as error
     * @param t - the throwable to be logged as error
     */
    @Override
    public void error(final long logStatementIdentifier, final String msg, final Throwable t) {

        if (isErrorEnabled) {
                if (!isErrorLoglevelConfigured && !isWarnLoglevelConfigured) {
                    super.error(msg, t);
                } else {
                    final ValueData valueData = getValueData(logStatementIdentifier);
                    if (valueData.isLogValidAndUpdate()) {
                        super.error(msg, t);
                    }
                }
        }
    }

    /**
     * Returns the value in this map for the passed key in a synchronized way.
     *
     * @param logStatementIdentifier - the key of the map
     * @return the value data
     */
    private synchronized ValueData getValueData(final long logStatementIdentifier) {

        // Synchronized on the logger, so concurrent callers with one identifier always receive the
        // same entry. The entry's own methods lock the entry itself, not the logger.
        ValueData valueData = dataMap.get(logStatementIdentifier);
        if (valueData == null) {
            valueData = new ValueData();
            dataMap.put(logStatementIdentifier, valueData);
        }
        return valueData;
    }

    /* (non-Javadoc)
     * @see org.slf4j.Logger#getName()
     */
    @Override
    public String getName() {

        // The name is always that of the wrapped slf4j logger.
        return this.getLogger().getName();
    }
}
