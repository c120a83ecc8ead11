package com.zallador.events.routing.impl.ip.channels;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.impl.ip.EventKeysAwareDeliveryCompleteHandler;
import com.zallador.events.routing.service.EventEntry;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SubscriberParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Manages channels for shared durable subscribers. It gives each event to one of its listeners with a round robin
 * approach.
 */
public class SharedDurableIpChannel extends AbstractIpChannel implements EventProcessedAwareHandler {

    private static final Logger log = LoggerFactory.getLogger(SharedDurableIpChannel.class);

    private Queue<SharedDurableQueue> roundRobinQueue;
    private Map<IpReceiverEventListener, SharedDurableQueue> ipReceiverEventListeners;
    private List<ClosedSubscribersPendingEventsThread> pendingEventsOfClosedSubscribers;
    private Object lock;

    /**
     * Creates the channel
     * 
     * @param channelId The channel id
     * @param listener The lifecycle listener of the channel
     * @param subscriberParams The subscriber parameters
     * @param lastDataEventKey The last data event key of the channel
     */
    public SharedDurableIpChannel(String channelId, IpChannelLifeCycleListener listener,
            SubscriberParams subscriberParams, long lastDataEventKey) {
        super(channelId, listener, subscriberParams, lastDataEventKey);
        roundRobinQueue = new LinkedList<>();
        ipReceiverEventListeners = new HashMap<>();
        pendingEventsOfClosedSubscribers = new ArrayList<>();
        lock = new Object();
    }

    /**
     * Adds the {@link IpReceiverEventListener} to the channel. It gets its own queue, which takes part in the round
     * robin distribution
     * 
     * @param ipReceiverEventListener The listener to add
     * @param maxUnacknowledgedEvents The max number of unacknowledged events
     * @throws Exception Channel initialization exceptions
     */
    @Override
    public synchronized void addIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener,
            int maxUnacknowledgedEvents) throws Exception {
        SharedDurableQueue listenerQueue = new SharedDurableQueue(ipReceiverEventListener, this, lock,
                maxUnacknowledgedEvents);
        ipReceiverEventListeners.put(ipReceiverEventListener, listenerQueue);
        roundRobinQueue.offer(listenerQueue);
        // Wakes producers blocked in waitForFreeQueue so they include the new queue, which starts
        // empty and has space.
        synchronized (lock) {
            lock.notifyAll();
        }
        // Only the first listener triggers the initialization notification; later listeners join
        // the existing rotation.
        if (ipReceiverEventListeners.size() == 1) {
            sendChannelInitializedNotification();
        }
        if (log.isDebugEnabled()) {
            log.debug("IpReceiverListener has been added for shared subscriber.");
        }
    }

    /**
     * Removes the registered listener from the channel, so it can't receive any more events.
     * 
     * @param ipReceiverEventListener The listener to remove
     * @param unsubscribe if the operation is used as a part of an unsubscribe process
     * @throws Exception Destruction exceptions
     */
    @Override
    public synchronized void removeIpReceiverEventListener(IpReceiverEventListener ipReceiverEventListener,
            boolean unsubscribe) throws Exception {
        if (!ipReceiverEventListeners.containsKey(ipReceiverEventListener)) {
            throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0079"));
        }
        // Removing the queue from the rotation before dropping the map entry keeps getNextQueue
        // from handing out a shut-down queue.
        removeListenerQueue(ipReceiverEventListeners.get(ipReceiverEventListener));
        ipReceiverEventListeners.remove(ipReceiverEventListener);
        // When the last listener leaves, blocked producers are woken; they find an empty rotation
        // and return null.
        if (ipReceiverEventListeners.isEmpty()) {
            sendChannelDestroyingNotification(unsubscribe);
            stopRunningThreads();
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("IpReceiverListener has been removed for shared subscriber.");
        }
    }

    /**
     * Returns the channel type
     * 
     * @return The channel type
     */
    @Override
    public String getChannelType() {
        return Messages.getMessage("DEVDERI0099");
    }

    /**
     * Dispatches the incoming event in a round robin approach.
     * 
     * @param event The event
     * @param handler the event processed handler
     */
    @Override
    public void storeEvent(Event event, DeliveryCompleteHandler handler) {
        if (log.isDebugEnabled()) {
            long dataEventKey = EventKeysAwareDeliveryCompleteHandler.class.cast(handler).getDataEventKey();
            log.debug("Event with data event key {} was given to the shared durable subscribers channel.", dataEventKey);
        }
        ReceiveInfo receiveInfo = createReceiveInfo(handler);
        SharedDurableQueue queue = getQueueInTurn();
        if (queue != null) {
            queue.offer(new EventEntry(event, handler, receiveInfo));
        }
    }

    /**
     * Updates the last data event key of the channel from the given handler
     * 
     * @param handler The event processed handler
     */
    @Override
    public void updateSharedDurableLastDataEventKey(DeliveryCompleteHandler handler) {
        updateLastDataEventKey(handler);
    }

    /**
     * Tries each queue once per round before blocking. With three full queues the checks run q1,
     * q2, q3, q1 and then wait; the channel monitor is never held across the wait, so add and
     * remove can still run.
     */
    private SharedDurableQueue getQueueInTurn() {
        // Get the next queue in turn that has space, or null if there are no queues
        int turnDelay = getRoundRobinQueueSize();
        SharedDurableQueue currentQueue = getNextQueue();

        while (currentQueue != null && !currentQueue.hasSpace()) {
            turnDelay = waitForFreeQueue(turnDelay);
            currentQueue = getNextQueue();
        }

        return currentQueue;
    }

    /**
     * turnDelay counts the polls left in this round. At zero it blocks, then resets to the current
     * number of queues, which may have changed while waiting.
     */
    private int waitForFreeQueue(int turnDelay) {
        // Each queue in the list is tried once. When none of them has space, wait until the lock is notified
        // (an acknowledgement or a listener change) and start a new round.
        if (turnDelay <= 0) {
            // Copied before entering lock, so this thread never waits for the channel monitor
            // while holding lock. addIpReceiverEventListener and removeIpReceiverEventListener
            // take them in the opposite order.
            List<SharedDurableQueue> queues = getQueuesSnapshot();
            synchronized (lock) {
                try {
                    // Space is rechecked while holding lock. An acknowledgement removes its entry
                    // before taking lock to notify, so it is either seen here or its notifyAll
                    // arrives after wait starts. An empty snapshot never waits: no queue is left
                    // to notify it, and getNextQueue then returns null.
                    if (!queues.isEmpty() && !hasSpaceIn(queues)) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so stopRunningThreads can still end the
                    // redistribution thread.
                    Thread.currentThread().interrupt();
                    if (log.isDebugEnabled()) {
                        log.debug("The thread was interrupted while waiting for some queue to have space to process the event.");
                    }
                }
            }
            turnDelay = getRoundRobinQueueSize();
        } else {
            turnDelay--;
        }
        return turnDelay;
    }

    private synchronized int getRoundRobinQueueSize() {
        return roundRobinQueue.size();
    }

    private synchronized List<SharedDurableQueue> getQueuesSnapshot() {
        return new ArrayList<>(roundRobinQueue);
    }

    private boolean hasSpaceIn(List<SharedDurableQueue> queues) {
        for (SharedDurableQueue queue : queues) {
            if (queue.hasSpace()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rotates the head to the tail, so successive calls cycle through the queues in insertion
     * order.
     */
    private synchronized SharedDurableQueue getNextQueue() {
        if (roundRobinQueue.isEmpty()) {
            return null;
        }
        SharedDurableQueue result = roundRobinQueue.poll();
        roundRobinQueue.offer(result);
        return result;
    }

    /**
     * Shutdown and removal share the channel monitor with getNextQueue, so no event is offered to
     * this queue after it is stopped.
     */
    private void removeListenerQueue(SharedDurableQueue queue) throws InterruptedException {
        synchronized (this) {
            queue.shutdown();
            roundRobinQueue.remove(queue);
        }
        // Save any pending events of this queue to be distributed to other subscribers
        if (queue.hasEvents()) {
            ClosedSubscribersPendingEventsThread pendingEventsThread = new ClosedSubscribersPendingEventsThread(queue);
            pendingEventsThread.start();
            pendingEventsOfClosedSubscribers.add(pendingEventsThread);
        }
    }

    /**
     * A thread that will take the un-processed or unacknowledged events of the given queue and distribute them on the
     * current channel queues "fairly"
     */
    private class ClosedSubscribersPendingEventsThread extends Thread {
        private SharedDurableQueue closedQueue;

        public ClosedSubscribersPendingEventsThread(SharedDurableQueue closedQueue) {
            this.closedQueue = closedQueue;
        }

        @Override
        public void run() {
            // Events are only redistributed while other queues exist.
            if (!roundRobinQueue.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("There are un-processed events in the closed subscriber.");
                }
                // Unprocessed entries keep their ReceiveInfo because they were never delivered.
                // Unacknowledged ones go after them and get a new one.
                Queue<EventEntry> unprocessedEvents = closedQueue.getUnprocessedEvents();
                for (EventEntry eventEntry : unprocessedEvents) {
                    storeEvent(eventEntry, false);
                }
            }
            if (!roundRobinQueue.isEmpty()) {
                if (log.isDebugEnabled()) {
                    log.debug("There are un-acknowledged events in the closed subscriber.");
                }
                Queue<EventEntry> unackedEvents = closedQueue.getUnacknowledgedEvents();
                for (EventEntry eventEntry : unackedEvents) {
                    // Re-create the ReceiveInfo for this delivery complete handler because the event is being given to
                    // a new queue
                    storeEvent(eventEntry, true);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("All pending events have been given to the other active subscribers successfully.");
            }
            pendingEventsOfClosedSubscribers.remove(this);
        }

        private void storeEvent(EventEntry eventEntry, boolean reCreateReceiveInfo) {
            SharedDurableQueue queue = getQueueInTurn();
            if (queue != null) {
                if (reCreateReceiveInfo) {
                    ReceiveInfo receiveInfo = createReceiveInfo(eventEntry.getHandler());
                    eventEntry.setReceiveInfo(receiveInfo);
                }
                queue.offer(eventEntry);
            }
        }
    }
    
    private void stopRunningThreads() {
        if (!pendingEventsOfClosedSubscribers.isEmpty()) {
            try {
                // Copied because finished threads remove themselves from the list while it is
                // iterated. Each join waits at most one second, so N threads can take up to N
                // seconds.
                List<ClosedSubscribersPendingEventsThread> pendingThreads = new ArrayList<>(
                        pendingEventsOfClosedSubscribers);
                for (ClosedSubscribersPendingEventsThread thread : pendingThreads) {
                    thread.interrupt();
                    thread.join(1000);
                }
                pendingEventsOfClosedSubscribers.clear();
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("The pending thread was interrupted while trying to shutdown.");
                }
            }
        }
    }
}
