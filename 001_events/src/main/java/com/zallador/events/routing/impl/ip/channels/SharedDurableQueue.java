package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.impl.ip.EventKeysAwareDeliveryCompleteHandler;
import com.zallador.events.routing.service.EventEntry;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The queue for every registered subscriber. The queue has its own thread to handle reading events from the queue
 */
public class SharedDurableQueue {

    private static final Logger log = LoggerFactory.getLogger(SharedDurableQueue.class);

    private Queue<EventEntry> unprocessedEvents;
    private IpReceiverEventListener ipReceiverEventListener;
    private UnackedEventsManager unackedEventsManager;
    private SharedDurableQueue.SharedDurableReaderThread readerThread;
    private Object newEventsLock;
    private Object queueNotFullLock;
    private int maxUnackedEvents;
    private EventProcessedAwareHandler eventProcessedHandler;
    private AtomicBoolean isSubscriberStopped;

    /**
     * Creates the subscriber queue and starts its reader thread
     *
     * @param ipReceiverEventListener The listener to process the events
     * @param eventProcessedHandler For updating the last data event key
     * @param queueFullLock The shared lock from the channel to be notified when an event
     *        has been acknowledged, so the queue is not full anymore
     * @param maxUnackedEvents The max number of unacknowledged events
     */
    public SharedDurableQueue(IpReceiverEventListener ipReceiverEventListener,
            EventProcessedAwareHandler eventProcessedHandler, Object queueFullLock, int maxUnackedEvents) {
        unprocessedEvents = new LinkedList<>();
        isSubscriberStopped = new AtomicBoolean();
        newEventsLock = new Object();
        this.ipReceiverEventListener = ipReceiverEventListener;
        readerThread = new SharedDurableReaderThread();
        unackedEventsManager = new UnackedEventsManager();
        this.maxUnackedEvents = maxUnackedEvents;
        this.queueNotFullLock = queueFullLock;
        this.eventProcessedHandler = eventProcessedHandler;
        // Started last so the reader thread sees every field assigned.
        startProcessingEventsThread();
    }

    /**
     * Offers a new event to the unprocessed events of the subscriber queue
     *
     * @param eventEntry The event entry to process
     */
    public void offer(EventEntry eventEntry) {
        // Can be executed from different threads so should be synchronized
        synchronized (newEventsLock) {
            unprocessedEvents.offer(eventEntry);
            // Wakes the reader thread in waitForEventsToProcess. No capacity check is made here;
            // callers check hasSpace first.
            newEventsLock.notifyAll();
        }
    }

    /**
     * Used from the parent channel to get the pending un-processed events when a subscriber is closed
     *
     * @return The un-processed events
     */
    public Queue<EventEntry> getUnprocessedEvents() {
        synchronized (newEventsLock) {
            return unprocessedEvents;
        }
    }

    /**
     * Used from the parent channel to get the pending unacknowledged events when a subscriber is closed
     *
     * @return The unacknowledged events
     */
    public Queue<EventEntry> getUnacknowledgedEvents() {
        return unackedEventsManager.getUnackedEvents();
    }

    /**
     * Returns true if the queue has space to receive new events. This method is not synchronized but an internal
     * lock is held to calculate the events count
     *
     * @return True if the subscriber queue has space to get a new event processed
     */
    public boolean hasSpace() {
        synchronized (newEventsLock) {
            // Events waiting for delivery and events waiting for acknowledgement both count. With
            // maxUnackedEvents 5: 3 unacked plus 1 unprocessed has space, 4 plus 1 does not. A
            // limit of 0 or less never has space.
            return maxUnackedEvents > unackedEventsManager.getEventsCount() + unprocessedEvents.size();
        }
    }

    /**
     * Returns true if the queue has some events to process or waiting for acknowledgement
     *
     * @return True if the queue has un-acknowledged events or new events to consume
     */
    public boolean hasEvents() {
        synchronized (newEventsLock) {
            return unackedEventsManager.getEventsCount() + unprocessedEvents.size() != 0;
        }
    }

    /**
     * Shuts down this queue by marking the subscriber as stopped and stopping the processing thread
     * 
     * @throws InterruptedException Any interruption exceptions
     */
    public void shutdown() throws InterruptedException {
        // Set before stopping the reader so acknowledgements arriving during shutdown are ignored.
        isSubscriberStopped.set(true);
        readerThread.shutdown();
    }

    /**
     * Returns true if the reader thread is running
     *
     * @return If the reader thread is running
     */
    public boolean isReaderThreadRunning() {
        return readerThread.isAlive();
    }

    private void startProcessingEventsThread() {
        readerThread.start();
    }

    /**
     * This class is a wrapper for the original {@link DeliveryCompleteHandler} of an event.
     * 
     * On success it passes the acknowledgement to the original handler, removes the event entry from the
     * {@link #unackedEventsManager} and notifies the {@link #queueNotFullLock} object. Once the subscriber is stopped,
     * acknowledgements are no longer passed on.
     */
    private class SharedAckHandler implements DeliveryCompleteHandler {

        private DeliveryCompleteHandler originalHandler;

        public SharedAckHandler(DeliveryCompleteHandler originalHandler) {
            this.originalHandler = originalHandler;
        }

        @Override
        public void onSuccess() {
            // After shutdown the entry stays in the unacked pool and is not passed on, so
            // redistribution can deliver it to another subscriber.
            if (isSubscriberStopped.get()) {
                if (log.isWarnEnabled()) {
                    log.warn("The subscriber is closed, no more events can be acknowledged. All events that have not been acknowledged will be re-delivered.");
                }
                return;
            }
            originalHandler.onSuccess();
            // Removal under newEventsLock keeps hasSpace and hasEvents consistent with the reader
            // thread.
            synchronized (newEventsLock) {
                // Here is where we set the acknowledged event
                unackedEventsManager.removeEvent(originalHandler);
            }
            if (log.isDebugEnabled()) {
                long dataEventKey = EventKeysAwareDeliveryCompleteHandler.class.cast(originalHandler).getDataEventKey();
                log.debug("Event with data event key {} was successfully acknowledged.", dataEventKey);
            }
            // Wakes channel producers blocked in waitForFreeQueue now that this queue has a free
            // slot.
            synchronized (queueNotFullLock) {
                queueNotFullLock.notifyAll();
            }
        }

        @Override
        public void onFailure(Exception exception) {
            // Do nothing here
        }
    }

    /**
     * The thread class that takes the un-processed events from the internal queue and gives them to the
     * {@link #ipReceiverEventListener}. The events are put in the {@link #unackedEventsManager} to be removed when
     * they are acknowledged
     */
    private class SharedDurableReaderThread extends Thread {

        private AtomicBoolean running = new AtomicBoolean(true);

        @Override
        public void run() {
            if (log.isDebugEnabled()) {
                log.debug("Started thread {}", this);
            }

            while (running.get()) {
                try {
                    waitForEventsToProcess();
                    processEvents();
                } catch (InterruptedException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("{} was interrupted while waiting for processing events due to shutdown.", this);
                    }
                    // Restores the interrupt flag cleared by the caught exception before the
                    // thread ends.
                    this.interrupt();
                    return;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("{} finished processing events.", this);
            }
        }

        public void shutdown() throws InterruptedException {
            // Setting running under newEventsLock and interrupting wakes a reader blocked in wait.
            // Join is bounded to one second.
            synchronized (newEventsLock) {
                running.set(false);
            }
            this.interrupt();
            this.join(1000);
        }

        private void waitForEventsToProcess() throws InterruptedException {
            if (log.isDebugEnabled()) {
                log.debug("No events are available in the queue yet. Waiting for new events...");
            }
            synchronized (newEventsLock) {
                // Looping guards against spurious wakeups and lets shutdown end the wait.
                while (running.get() && unprocessedEvents.isEmpty()) {
                    newEventsLock.wait();
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Done waiting for available events");
            }
        }

        private void processEvents() {
            while (running.get()) {
                EventEntry eventEntry = null;
                synchronized (newEventsLock) {
                    if (!running.get() || unprocessedEvents.isEmpty()) {
                        return;
                    }
                    // Polling and adding to the unacked pool happen under one lock, so hasSpace
                    // always counts the entry in exactly one of the two collections.
                    eventEntry = unprocessedEvents.poll();
                    unackedEventsManager.addEvent(eventEntry);
                }
                DeliveryCompleteHandler origanalHandler = eventEntry.getHandler();
                DeliveryCompleteHandler handler = new SharedAckHandler(origanalHandler);
                // Called outside newEventsLock so a slow listener does not block offer or
                // hasSpace.
                ipReceiverEventListener.processReceivedEvent(eventEntry.getEvent(), eventEntry.getReceiveInfo(),
                        handler);
                // Update the last data event key of the channel
                eventProcessedHandler.updateSharedDurableLastDataEventKey(origanalHandler);
                if (log.isDebugEnabled()) {
                    EventKeysAwareDeliveryCompleteHandler eventKeysAwareIphandler = EventKeysAwareDeliveryCompleteHandler.class
                            .cast(origanalHandler);
                    long currentDataEventKey = eventKeysAwareIphandler.getDataEventKey();
                    log.debug("Event with data event key {} was given to the client processor.", currentDataEventKey);
                }
            }
        }

        @Override
        public String toString() {
            return "SharedDurableReaderThread " + this.getName();
        }
    }
}
