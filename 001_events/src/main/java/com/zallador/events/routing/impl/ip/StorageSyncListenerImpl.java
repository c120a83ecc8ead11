package com.zallador.events.routing.impl.ip;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.um.storage.Storage;
import com.zallador.um.storage.StorageSyncListener;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves delivery handlers through three lists during a storage sync. callbacksToAck holds handlers
 * added since the last start, callbacksAtSyncPoint holds those captured by started(), and
 * callbacksDeferred holds those whose sync completed and which wait for callHandlers().
 */
public class StorageSyncListenerImpl implements StorageSyncListener {
    private static final Logger log = LoggerFactory.getLogger(StorageSyncListenerImpl.class);

    /*
     * The purpose of this class is to control the logic for invoking the handlers.
     */

    private static final String PARAM_INITIAL_CALLBACK_COUNT = "com.zallador.events.routing.ip.storage.InitialCallbackCount";
    private static final String PARAM_INVOCATION_THRESHOLD = "com.zallador.events.routing.ip.storage.InvocationThreshold";
    private static final String PARAM_WAIT_NANOSEC_FEW_THREADS = "com.zallador.events.routing.ip.storage.FewThreadsWait";
    private static final String PARAM_WAIT_NANOSEC_MANY_THREADS = "com.zallador.events.routing.ip.storage.ManyThreadsWait";
    private static final String PARAM_LOWER_LIMIT = "com.zallador.events.routing.ip.storage.LowerLimit";
    private static final String PARAM_UPPER_LIMIT = "com.zallador.events.routing.ip.storage.UpperLimit";

    private static final int DEFAULT_INITIAL_CALLBACK_COUNT = 3;
    private static final int DEFAULT_INVOCATION_THRESHOLD = 2000;
    private static final float DEFAULT_LOWER_LIMIT = 1.2F;
    private static final float DEFAULT_UPPER_LIMIT = 2.5F;
    private static final int DEFAULT_WAIT_NANOSEC_FEW_THREADS = 75000;
    private static final int DEFAULT_WAIT_NANOSEC_MANY_THREADS = 200000;

    /**
     * All three lists and both counters are guarded by the monitor of callbacksToAck. Any new
     * access must lock that same object.
     */
    private List<DeliveryCompleteHandler> callbacksToAck = new ArrayList<DeliveryCompleteHandler>();
    private List<DeliveryCompleteHandler> callbacksAtSyncPoint = new ArrayList<DeliveryCompleteHandler>();
    private List<DeliveryCompleteHandler> callbacksDeferred = new ArrayList<DeliveryCompleteHandler>();

    /*
     * countOfCallbacks and countOfInvocations variables are used to compute the average number of handlers invoked per storage operation
     * invocation. If this average is big enough, the messaging is happening probably from more threads, and the handling of the ack
     * callbacks should be computed differently.
     * 
     * These two variables, as well as the callbackLists, are accessed by different threads, so proper synchronization should be
     * provided.
     */
    private int countOfCallbacks;
    /**
     * Starts at 1 so the average never divides by zero.
     */
    private int countOfInvocations = 1;

    /**
     * The field initializer runs before the constructor body, so this value is already set when
     * the constructor copies it into countOfCallbacks.
     */
    private int initialCallbackCount = IpUtils.getIntValueFromSystemProperty(PARAM_INITIAL_CALLBACK_COUNT,
            DEFAULT_INITIAL_CALLBACK_COUNT);
    private int invocationThreshold;
    private int waitNanoSecFewThreads;
    private int waitNanoSecManyThreads;
    private float lowerLimit;
    private float upperLimit;

    public StorageSyncListenerImpl() {
        // Seeds the average: with defaults it is 3 / 1 = 3.0, above both limits. A new listener
        // therefore starts in multiple-sync mode with the longer wait.
        countOfCallbacks = initialCallbackCount;
        invocationThreshold = IpUtils.getIntValueFromSystemProperty(PARAM_INVOCATION_THRESHOLD, DEFAULT_INVOCATION_THRESHOLD);
        waitNanoSecFewThreads = IpUtils.getIntValueFromSystemProperty(PARAM_WAIT_NANOSEC_FEW_THREADS, DEFAULT_WAIT_NANOSEC_FEW_THREADS);
        waitNanoSecManyThreads = IpUtils.getIntValueFromSystemProperty(PARAM_WAIT_NANOSEC_MANY_THREADS,
                DEFAULT_WAIT_NANOSEC_MANY_THREADS);
        lowerLimit = IpUtils.getFloatValueFromSystemProperty(PARAM_LOWER_LIMIT, DEFAULT_LOWER_LIMIT);
        upperLimit = IpUtils.getFloatValueFromSystemProperty(PARAM_UPPER_LIMIT, DEFAULT_UPPER_LIMIT);
    }

    public void started(Storage store) {
        if (log.isDebugEnabled()) {
            log.debug("[start] started");
        }

        synchronized (callbacksToAck) {
            // addAll merges with any handlers left here by an earlier start that saw neither
            // completed() nor failed().
            callbacksAtSyncPoint.addAll(callbacksToAck);
            callbacksToAck.clear();

            countOfCallbacks += callbacksAtSyncPoint.size();
            countOfInvocations++;

            // After more than invocationThreshold starts (2000 by default), the statistics reset
            // to the seed so the average follows recent load. For example, invocation 2001 resets
            // it to 3 / 1.
            if (countOfInvocations > invocationThreshold) {
                countOfCallbacks = initialCallbackCount;
                countOfInvocations = 1;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("[end] started, countOfCallbacks = {}, countOfInvocations = {}", countOfCallbacks, countOfInvocations);
        }
    }

    public void callHandlers() {
        if (log.isDebugEnabled()) {
            log.debug("[start] callHandlers");
        }

        List<DeliveryCompleteHandler> handlersToCall;

        synchronized (callbacksToAck) {
            // The list is copied under the lock and the handlers are invoked outside it, so slow
            // callbacks do not block threads adding handlers.
            handlersToCall = new ArrayList<DeliveryCompleteHandler>(callbacksDeferred);
            callbacksDeferred.clear();
        }

        for (DeliveryCompleteHandler callback : handlersToCall) {
            callback.onSuccess();
        }

        if (log.isDebugEnabled()) {
            log.debug("[end] callHandlers");
        }
    }

    public void completed(Storage store) {
        if (log.isDebugEnabled()) {
            log.debug("[start] completed");
        }

        synchronized (callbacksToAck) {
            // move all non-acked callbacks into deferred list
            callbacksDeferred.addAll(callbacksAtSyncPoint);
            callbacksAtSyncPoint.clear();
        }

        if (log.isDebugEnabled()) {
            log.debug("[end] completed");
        }
    }

    public void failed(Exception exception) {
        if (log.isDebugEnabled()) {
            log.debug("[start] failed");
        }

        List<DeliveryCompleteHandler> handlersToCall;

        synchronized (callbacksToAck) {
            // Only handlers captured at the sync point fail. Deferred handlers and those added
            // after start are untouched.
            handlersToCall = new ArrayList<DeliveryCompleteHandler>(callbacksAtSyncPoint);
            callbacksAtSyncPoint.clear();
        }

        for (DeliveryCompleteHandler callback : handlersToCall) {
            callback.onFailure(exception);
        }

        if (log.isDebugEnabled()) {
            log.debug("[end] failed");
        }
    }

    public int addCallback(DeliveryCompleteHandler handler) {
        if (log.isDebugEnabled()) {
            log.debug("addCallback");
        }

        int index;

        synchronized (callbacksToAck) {
            callbacksToAck.add(handler);
            // Returns the 1-based position in the pending list, not a stable id; positions restart
            // once started() drains the list.
            index = callbacksToAck.size();
        }

        return index;
    }

    public int getCallbacksCount() {
        int count;
        synchronized (callbacksToAck) {
            count = callbacksToAck.size();
        }
        return count;
    }

    /**
     * <p>
     * Indicates whether the synchronization method should be multiple or single. The decision is based on the current average number of
     * events which are acknowledged per synchronization operation and the value of the {@link #PARAM_LOWER_LIMIT}.
     * </p>
     * <p>
     * The property {@link #PARAM_LOWER_LIMIT} should be configured in the server through the property
     * {@code com.zallador.events.routing.ip.storage.LowerLimit}. A higher value will make the server prefer single synchronization
     * method, whereas a lower one will make it prefer multiple synchronization.
     * </p>
     * <p>
     * By default, if the property is not explicitly configured, it has a value of {@link #DEFAULT_LOWER_LIMIT}.
     * </p>
     * 
     * @return whether multiple synchronization should be used
     */
    public boolean isMultipleSync() {
        // Example: 9 callbacks over 5 invocations gives 1.8, which is above the default 1.2, so
        // this returns true.
        float average = countOfCallbacks / (float) countOfInvocations;

        if (log.isDebugEnabled()) {
            log.debug("countOfCallbacks/countOfInvocations = {}", average);
        }

        return average > lowerLimit;
    }

    /**
     * The result is in nanoseconds.
     */
    public long getWaitTime() {
        float average = countOfCallbacks / (float) countOfInvocations;
        long waitTime;

        // The comparison is strict: an average of exactly 2.5 still gets the few-threads wait.
        if (average > upperLimit) {
            // many handlers for this queue - 0.2ms by default
            waitTime = waitNanoSecManyThreads;
        } else {
            // relatively few handlers - 0.075 ms by default
            waitTime = waitNanoSecFewThreads;
        }

        return waitTime;
    }

}
