package com.zallador.events.generator.runtime.operation;

import com.zallador.events.generator.runtime.RuntimeParameters;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * GeneratorOperation of an event producer/ consumer pair, which runs the production of events
 * </p>
 * <p>
 * The responsibility of this class is to run a Generator Instance.
 * </p>
 * <p>
 * Here all steps which necessary to get data in and out of the generator take place.
 * </p>
 * 
 */
public class GeneratorOperation {

    /**
     * When terminated is set to true - it end the running loop.
     */
    private volatile boolean terminated = false;

    /**
     * EventProducer delivers the next event, or null if there are no more events.
     */
    private EventProducer producer;

    /**
     * EventConsumer consume takes the responsibility for delivering events.
     */
    private EventConsumer consumer;

    /**
     * An integer number which will give evidence about how many events were already consumed.
     */
    private int eventCount;

    /**
     * How many events will be consumed (either an absolute value or max long).
     */
    private long countLimit;

    /**
     * periode in millisec during which the operation should run. If duration limit is reached, the operation shall be
     * terminated.
     */
    private long durationLimit;

    /**
     * slf4j logger
     */
    private static final Logger log = LoggerFactory.getLogger(GeneratorOperation.class);

    /**
     * consumer & producer setup to runtimeParameters.
     * 
     * @param eventProducer
     * @param eventConsumer
     * @param runtimeParameters
     */
    public GeneratorOperation(EventProducer eventProducer, EventConsumer eventConsumer, RuntimeParameters runtimeParameters) {
        this.producer = eventProducer;
        this.consumer = eventConsumer;
        // A count of zero or less means no count limit.
        long countLimit = runtimeParameters.getEventCount() > 0 ? runtimeParameters.getEventCount() : Long.MAX_VALUE;
        // Seconds are converted to milliseconds, for example 60 gives 60000. Zero or less means no
        // time limit.
        long durationLimit = runtimeParameters.getDuration() > 0 ? runtimeParameters.getDuration() * 1000 : Long.MAX_VALUE;
        this.countLimit = countLimit;
        this.durationLimit = durationLimit;

    }

    /**
     * Starts the event consumer and passes the produced events to it until a termination condition is met.
     * 
     * @throws Exception
     */
    public void run() throws Exception {
        // The start time is taken after the consumer has started, so the consumer's setup time
        // does not delay the first events. If start() or setStartTime() throws, neither
        // terminate() is called.
        consumer.start();
        producer.setStartTime(new Date());
        
        log.debug("consumer started");
        try {
            GeneratorEvent event = producer.nextEvent();
            // Limits are checked before each consume, so the event that meets a limit is not
            // consumed.
            while (!shouldTerminate(event)) {
                consumer.consume(event);
                eventCount++;
                log.trace(eventCount + ". consumed " + event);

                event = producer.nextEvent();
            }
        } finally {
            log.debug("finally consumer terminating");
            consumer.terminate();
            producer.terminate();
        }
    }

    /**
     * Stops the running operation before the next event is consumed. Can be called from another thread.
     */
    public void terminate() {
        // The flag is volatile so other threads see it. A consume already waiting for its event
        // time finishes first.
        terminated = true;

    }

    private boolean shouldTerminate(GeneratorEvent event) {
        // Duration is measured on event times, not wall time. For example, with a limit of 60000,
        // an event at start+60000 ms is not consumed. A null event is checked before its time is
        // read.
        return terminated || event == null || eventCount >= countLimit
                || event.getTime().getTime() - producer.getStartTime().getTime() >= durationLimit;
    }
}
