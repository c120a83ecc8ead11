package com.zallador.events.routing.service.um;

import com.zallador.events.routing.service.um.util.UmUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that implements the service reconnection feature.
 *
 * It continuously calls the reconnect method until reconnect success. After that closes.
 */
public abstract class UmReconnectThread extends Thread {

    /**
     * Upper bound in ms on how long shutdown waits for this thread to finish.
     */
    private static final int RECONNECT_THREAD_JOIN_TIMEOUT = 3000;

    /**
     * System property for configuring the reconnect interval.
     * 
     * If not set, a default value will be used.
     */
    public static final String PARAM_RECONNECT_INTERVAL = "com.zallador.events.routing.internal.testing.reconnect.interval";

    /**
     * System property for configuring the reconnect logging interval.
     * 
     * If not set, a default value will be used.
     */
    public static final String PARAM_RECONNECT_LOGGING_INTERVAL = "com.zallador.events.routing.internal.testing.reconnect.logging.interval";

    /**
     * System property for configuring the delay before reconnecting.
     * 
     * If not set, a default value will be used.
     */
    public static final String PARAM_DELAY_BEFORE_RECONNECTING = "com.zallador.events.routing.internal.testing.delay.before.recreating.channel";

    /**
     * Default value used for configuring the reconnect logging interval.
     */
    public static final int RECONNECT_LOGGING_INTERVAL = 60000;

    /**
     * Default value used for configuring the reconnect interval.
     */
    public static final int RECONNECT_INTERVAL = 5000;

    /**
     * Default value used for configuring the delay before reconnecting.
     */
    public static final int DELAY_BEFORE_RECONNECTING = 5000;

    private int reconnectInterval;

    private int reconnectLoggingInterval;

    private int delayBeforeReconnecting;

    private static final Logger log = LoggerFactory.getLogger(UmReconnectThread.class);

    private boolean delayedStart;

    private String caller;

    /**
     * Time of the last logged attempt in ms; 0 means none yet, so the first attempt always logs.
     */
    private long reconnectLogged = 0;

    /**
     * Constructs the reconnect thread.
     * 
     * @param caller the name of the caller
     * @param delayedStart indicator that suggests that the thread should wait some amount of time before starting
     */
    public UmReconnectThread(String caller, boolean delayedStart) {
        this.caller = caller;
        this.delayedStart = delayedStart;
        // All three intervals are read once here; later system property changes do not affect a
        // running thread.
        reconnectInterval = UmUtils.getIntValueFromSystemProperty(PARAM_RECONNECT_INTERVAL, RECONNECT_INTERVAL);
        reconnectLoggingInterval = UmUtils.getIntValueFromSystemProperty(PARAM_RECONNECT_LOGGING_INTERVAL, RECONNECT_LOGGING_INTERVAL);
        delayBeforeReconnecting = UmUtils.getIntValueFromSystemProperty(PARAM_DELAY_BEFORE_RECONNECTING, DELAY_BEFORE_RECONNECTING);
        if (log.isDebugEnabled()) {
            log.debug("{} has been configured with reconnect interval of {} ms.", this, reconnectInterval);
            log.debug("{} has been configured with delay before reconnecting of {} ms.", this, delayBeforeReconnecting);
            log.debug("{} has been configured with reconnect logging interval of {} ms.", this, reconnectLoggingInterval);
        }

    }

    @Override
    public final void run() {
        boolean shouldLog = true;
        // Runs once, before the first attempt. An interrupt during the delay sets the interrupted
        // status, so the loop below does not run at all.
        delayExecutionIfNecessary();
        while (!isInterrupted()) {
            try {
                // With defaults (60000 ms logging, 5000 ms retry), about one attempt in twelve
                // logs. shouldLog is passed to reconnect and also gates the retry message below.
                if (System.currentTimeMillis() - reconnectLogged < reconnectLoggingInterval && reconnectLogged != 0) {
                    shouldLog = false; // if not enough time passed, do not log
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("{} is trying to reconnect...", this);
                    }
                    reconnectLogged = System.currentTimeMillis();
                    shouldLog = true;
                }
                reconnect(shouldLog);
                log.info(Messages.getMessage(Messages.DEV_DERU_I_0047, this));
                // The thread ends after the first successful reconnect.
                break; // reconnect completed successfully
            } catch (Exception e) {
                if (e instanceof InterruptedException) {
                    interrupt(); // restore the interrupted status so the loop terminates
                }
                // Called on every failed attempt, including one ended by an interrupt.
                disconnected(e);
                try {
                    if (shouldLog) {
                        if (log.isDebugEnabled()) {
                            log.debug("{} failed to reconnect and will retry in {} ms.", this, reconnectInterval);
                        }
                    }
                    // If the interrupted status was just restored, sleep throws at once, so an
                    // interrupted thread does not wait another interval.
                    sleep(reconnectInterval); // retry again later
                } catch (InterruptedException e1) {
                    if (log.isDebugEnabled()) {
                        log.debug("The reconnect thread was interrupted while sleeping.");
                    }
                    interrupt();
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("The reconnect thread completed");
        }
    }

    /**
     * Method that implements the reconnection mechanism.
     * 
     * @param shouldLog used to control whether logging should be done or not
     * @throws Exception if reconnection fails
     */
    public abstract void reconnect(boolean shouldLog) throws Exception;

    /**
     * Method used to signalize disconnection has occurred.
     * @param caughtException the exception that caused the failed reconnect attempt
     */
    public abstract void disconnected(Exception caughtException);

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    /**
     * Checks whether the thread should be delaying the execution.
     */
    private void delayExecutionIfNecessary() {
        if (delayedStart) {
            try {
                Thread.sleep(delayBeforeReconnecting);
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("The reconnect thread was interrupted while waiting to start.");
                }
                interrupt();
            }

        }
    }

    /**
     * Shuts down the thread.
     */
    public void shutdown() {
        if (log.isDebugEnabled()) {
            log.debug("Interrupting the active {}.", this);
        }
        // Must be called from another thread, since a thread joining itself waits the full
        // timeout. The join returns after 3000 ms even if the thread is still running, for example
        // while reconnect does not respond to the interrupt.
        interrupt();
        long startTime = System.currentTimeMillis();
        try {
            join(RECONNECT_THREAD_JOIN_TIMEOUT);
        } catch (InterruptedException ie) {
            log.error(Messages.getMessage(Messages.DEV_DERU_E_0021, Thread.currentThread(), this), ie);
            Thread.currentThread().interrupt(); // Restore the interrupted status
        }
        long endTime = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("Waited {} ms for {} to shutdown.", (endTime - startTime), this);
        }
    }

    @Override
    public String toString() {
        return "UmReconnectThread [caller=" + caller + "]";
    }

}
