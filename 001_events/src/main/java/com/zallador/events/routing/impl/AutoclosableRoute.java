package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.StorageEmptyHandler;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.impl.ip.IpQueue;
import com.zallador.events.routing.impl.ip.IpStorageReader;
import com.zallador.events.routing.service.LifeCycle;
import com.zallador.events.routing.service.StopOption;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AutoclosableRoute is a {@link SendingRoute} which automatically shuts down after sending all messages in the IP storage. It does so by acting as the {@link StorageEmptyHandler} of its {@link IpStorageReader}.
 */
public class AutoclosableRoute extends SendingRoute implements StorageEmptyHandler {

    /**
     * Self-stopping sending route. StopThread waits for a drained storage, then stops the route.
     */
    private static final Logger log = LoggerFactory.getLogger(AutoclosableRoute.class);
    private Lock lock;
    private Condition storageEmpty;
    /**
     * isStorageEmpty and routeStopped are the only exit conditions of the wait loop. Each is set
     * before signalling, so a woken waiter sees it.
     */
    private AtomicBoolean isStorageEmpty = new AtomicBoolean();
    private AtomicBoolean routeStopped = new AtomicBoolean();
    private StopThread stopThread;
    private String eventTypeName;
    private StorageEmptyHandler storageEmptyHandler;

    /**
     * Marks the storage as empty and wakes up the threads waiting for it. Used for indicating that there are no more messages in the storage.
     */
    @Override
    public void onStorageEmpty() {
        if (log.isDebugEnabled()) {
            log.debug("onStorageEmpty() has been called. There are no more events in the storage.");
        }
        isStorageEmpty.set(true);
        if (log.isDebugEnabled()) {
            log.debug("Stop waiting for storage to become empty. Notifying that it is empty now...");
        }
        notifyStorageIsEmpty();
    }

    /**
     * Constructor
     *
     * @param destinationServiceName name of the destination service to be used by this route
     * @param ipStorageReaderId      identifier of the IpStorageReader
     * @param eventTypeName          the topic used by this sending route
     * @param streamId               the identifier of the stream to which subscribed
     * @param eventRouting           instance of the {@link EventRoutingInternal}
     * @param ipQueue                instance of the {@link IpQueue}
     * @param storageEmptyHandler    instance of the {@link StorageEmptyHandler} which can be used as a wrapper for this handler
     * @param externalLock           lock to be used with the destination locks to sync states
     * @throws Exception when initialization fails
     */
    public AutoclosableRoute(String destinationServiceName, String ipStorageReaderId, String eventTypeName, StreamId streamId, EventRoutingInternal eventRouting, IpQueue ipQueue, StorageEmptyHandler storageEmptyHandler, Lock externalLock)
            throws Exception {
        // A null storage-empty handler goes to the parent. The given handler is only called from
        // StopThread, after a completed drain.
        super(destinationServiceName, eventTypeName, streamId, eventRouting, ipQueue, null, externalLock);
        this.lock = externalLock;
        // The condition belongs to the shared externalLock, so waiters and notifiers must hold
        // that same lock.
        this.storageEmpty = lock.newCondition();
        this.ipStorageReaderId = ipStorageReaderId;
        this.storageEmptyHandler = storageEmptyHandler;
        this.eventTypeName = eventTypeName;
        this.ipStorageReaderId = ipStorageReaderId;
        // This route is the reader's empty handler, so an empty storage reaches onStorageEmpty
        // here and ends the wait in StopThread.
        this.ipStorageReader = new IpStorageReader(destinationServiceSender, ipQueue, this); //use this as the empty storage handler instead
        this.stopThread = new StopThread();
    }

    @Override
    public void onStart() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] Starting AutoclosableRoute.");
        }
        //Start waiting for sending route to send all events from IP storage
        stopThread.start();
        //start sending service sender before ip storage reader
        if (LifeCycle.class.isInstance(destinationServiceSender)) {
            LifeCycle destinationServiceSenderAsLifecycle = LifeCycle.class.cast(destinationServiceSender);
            destinationServiceSenderAsLifecycle.start();
        }
        ipStorageReader.setId(ipStorageReaderId);
        ipStorageReader.start();
        if (log.isDebugEnabled()) {
            log.debug("[end] Started AutoclosableRoute.");
        }
    }

    @Override
    public void onStop(StopOption... stopOptions)
            throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] onStop AutoclosableRoute.");
        }
        //stops ip storage reader before sending service sender.
        destinationServiceSender.startStopping();
        // The sender is told it is stopping before the reader stops. The sender is stopped only
        // after the reader, so the reader no longer feeds it.
        ipStorageReader.stop(stopOptions);
        if (LifeCycle.class.isInstance(destinationServiceSender)) {
            LifeCycle destinationServiceSenderAsLifecycle = LifeCycle.class.cast(destinationServiceSender);
            destinationServiceSenderAsLifecycle.stop(stopOptions);
        }
        // Only when the drain has not finished. routeStopped releases the waiter and keeps the
        // outside handler from being told the drain completed.
        if (!isStorageEmpty.get()) {
            routeStopped.set(true);
            if (log.isDebugEnabled()) {
                log.debug("Stop waiting for the storage to become empty, as the route is being stopped.");
            }
            notifyStorageIsEmpty();
            // StopThread clears this field when it ends, so it may already be null here.
            if (stopThread != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Interrupting StopThread, due to the shutdown of DES.");
                }
                stopThread.interrupt();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("[end] onStop AutoclosableRoute.");
        }
    }

    private void notifyStorageIsEmpty() {
        if (log.isErrorEnabled()) {
            log.debug("[start] notifyStorageIsEmpty");
        }
        lock.lock();
        try {
            // Wakes every waiter. Callers set the matching flag first, so woken threads leave the
            // loop.
            storageEmpty.signalAll();
        } finally {
            lock.unlock();
        }
        if (log.isErrorEnabled()) {
            log.debug("[end] notifyStorageIsEmpty");
        }
    }

    /**
     * Makes the calling thread to wait for the IpStorageReader of this AutoclosableRoute to send all events from the IP storage and to mark it as empty.
     *
     * @throws EventRoutingException if the waiting ended while the storage was still not empty
     */
    public void waitForRouteStopped() throws EventRoutingException {
        if (log.isDebugEnabled()) {
            log.debug("Started waiting for the sending route to send all events from the IP storage.");
        }
        lock.lock();
        try {
            // The loop re-checks both flags after each wakeup, which also covers spurious wakeups.
            while (!isStorageEmpty.get() && !routeStopped.get()) {
                try {
                    storageEmpty.await();
                } catch (InterruptedException e) {
                    if (log.isDebugEnabled()) {
                        log.debug("Interrupted while waiting for IP Storage to become empty.", e);
                    }
                    // Keeps the interrupt status for the caller. The check below then throws
                    // unless the storage became empty meanwhile.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            lock.unlock();
        }
        // An outside stop or an interrupt before the drain ends here with an exception, not a
        // normal return.
        if (!isStorageEmpty.get()) {
            throw new EventRoutingException(Messages.getMessage("DEVDERE0142"));
        }
        if (log.isDebugEnabled()) {
            log.debug("Done waiting for the sending route to send all events from the IP storage.");
        }
    }

    public Exception getDestinationServiceSenderException() {
        return destinationServiceSender.getException();
    }

    private class StopThread extends Thread {
        public StopThread() {
            this.setName("StopThread_" + eventTypeName);
        }

        @Override
        public void run() {
            try {
                waitForRouteStopped(); // if sending is stopped during the await, then the AutoclosableRoute is marked as routeStopped
                // routeStopped is set only by an outside stop. In that case the completion handler
                // is not called.
                if (!routeStopped.get()) { //AutoclosableRoute initiated shutdown, mark as complete
                    storageEmptyHandler.onStorageEmpty();
                }
                // The stop runs on StopThread itself. isStorageEmpty is already true, so onStop
                // does not interrupt this thread.
                AutoclosableRoute.this.stop();
            } catch (InterruptedException e) {
                if (log.isDebugEnabled()) {
                    log.debug("StopThread interrupted while waiting for IP Storage to become empty.", e);
                }
                Thread.currentThread().interrupt();
            } catch (EventRoutingException ere) {
                // Reached when the route was stopped or the thread interrupted while events
                // remained.
                log.warn("There are still events in the storage, but the AutoclosableRoute is shutting down.");
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0133"));
            } finally {
                // Also makes onStop skip interrupting a thread that has already finished.
                stopThread = null; //avoid memory leak
            }
        }
    }

    /**
     * Returns null once StopThread has finished.
     */
    public StopThread getStopThread() {
        return stopThread;
    }
}
