/*
 * Receives events from a UM channel for one subscriber and passes them, converted to the
 * subscriber's event type, to the client listener that matches the subscriber kind. onStart opens
 * or reuses a session, fetches the channel, creates a listener, registers it (through a durable
 * for named subscribers) and, for shared or exclusive any-order durables, starts an ack thread
 * that sends batched acknowledgements. Connection failures, session disconnects and channel
 * deletion start a single reconnect thread that repeats the same start sequence. onStop and
 * stopReceivingEvents tear this down. sessionLock guards the session, channel and receiving state;
 * threadLock guards the stopped flag and the reconnect thread; ackLock guards the ack batch.
 */
package com.zallador.events.routing.service.um;

import com.pcbsys.nirvana.client.nAsyncExceptionListener;
import com.pcbsys.nirvana.client.nBaseClientException;
import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.pcbsys.nirvana.client.nDurable;
import com.pcbsys.nirvana.client.nEventListener;
import com.pcbsys.nirvana.client.nNameAlreadyBoundException;
import com.pcbsys.nirvana.client.nProtobufEvent;
import com.pcbsys.nirvana.client.nReconnectHandler;
import com.pcbsys.nirvana.client.nSession;
import com.pcbsys.nirvana.client.nSharedDurable;
import com.pcbsys.nirvana.client.nUserNotSubscribedException;
import com.zallador.events.ByteFormat;
import com.zallador.events.Event;
import com.zallador.events.api.impl.InternalEventFactory;
import com.zallador.events.api.impl.ProtobufNameHelper;
import com.zallador.events.common.EventException;
import com.zallador.events.routing.EventConversionException;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.logging.SimpleBurstLoggerFactory;
import com.zallador.events.routing.logging.SimpleBurstLoggerImpl;
import com.zallador.events.routing.service.AbstractReceiver;
import com.zallador.events.routing.service.ExclusiveDurableAnyOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveDurableInOrderAckSubscriberInfo;
import com.zallador.events.routing.service.ExclusiveNonDurableSubscriberInfo;
import com.zallador.events.routing.service.ReceiverStopOption;
import com.zallador.events.routing.service.SerialDurableSubscriberInfo;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.SharedDurableSubscriberInfo;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.service.um.util.EventRoutingUmLoggingUtil;
import com.zallador.events.routing.service.um.util.UmUtils;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.AutoAckListener;
import com.zallador.events.routing.subscriber.InOrderAckHandler;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.NamedSubscriberParams;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberParams;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Receiver} for UM.
 *
 */
public class UmReceiver extends AbstractReceiver implements nReconnectHandler {
    private static final Logger log = LoggerFactory.getLogger(UmReceiver.class);
    /**
     * Separate logger, named after this class with an ".eid" suffix, so the per-event id logging
     * in go can be switched on apart from the main logger.
     */
    private static final Logger eid_log = LoggerFactory.getLogger(UmReceiver.class.getName() + ".eid");
    /**
     * Read once at class load, so trace guards keep the level that was in force when the class was
     * first initialised.
     */
    private static final boolean TRACE_ENABLED = log.isTraceEnabled();
    /**
     * System property that overrides the ack batch size worked out in configureBatchSize; the
     * timeout and stop-lock properties below are read the same way through UmUtils.
     */
    public static final String PARAM_ACK_BATCH_SIZE = "com.zallador.events.routing.internal.testing.ack.batch.size";
    public static final int DEFAULT_BATCH_SIZE = 100;
    public static final String PARAM_ACK_BATCH_TIMEOUT = "com.zallador.events.routing.internal.testing.ack.batch.timeout";
    public static final int DEFAULT_ACK_TIMEOUT = 250;
    /**
     * Milliseconds that stopReceivingEvents and stopReceiver wait for sessionLock before going on
     * without it.
     */
    public static final String PARAM_ACQUIRE_LOCK_ON_STOP_TIMEOUT = "com.zallador.events.routing.internal.testing.acquire.lock.on.stop.timeout";
    public static final int DEFAULT_ACQUIRE_LOCK_ON_STOP_TIMEOUT = 5000;
    public static final String PROP_BURST_LOGGER_RULE_MAX_COUNTER = "com.zallador.events.routing.internal.um.logger.rule.max.counter";
    public static final String PROP_BURST_LOGGER_TIME_FRAME = "com.zallador.events.routing.internal.um.logger.time.frame";
    /**
     * Key passed to the burst logger for event-processing errors, so repeated failures of this
     * kind are rate limited together.
     */
    private static final long PROCESSING_EVENT_ERROR_ID = 3;
    private static final String EVENT_ACKED_LOG_PATTERN = "Event was acknowledged: {}";
    private static final int CHANNEL_TYPE = 3;
    /**
     * Rate-limited logger; its rule counter and time frame are set globally by
     * configureBurstLogger from the constructor.
     */
    private final SimpleBurstLoggerImpl burstLogger = SimpleBurstLoggerFactory.getLogger(UmReceiver.class);
    /**
     * Created only for NamedSubscriberParams; stays null for non-durable subscribers, which never
     * reach the durable calls that use it.
     */
    private UmDurableSubscriptionsManager durableSubscriptionsManager;
    /**
     * Set by disconnected before it takes any lock; checkRedelivered reads and clears it to drop
     * the pending ack batch once after a disconnect.
     */
    private volatile boolean wasSessionDisconnected;
    
    // All session-related fields are subject to concurrency. They must be changed under sessionLock.
    private volatile nSession umSession;
    private volatile nChannel umChannel;
    /**
     * Kept so unsubscribe can remove the same listener instance that registerEventListener added
     * to the channel.
     */
    private nEventListener eventListener;
    /**
     * Ids of events acked by the client but not yet sent to UM; only the first
     * nonAckedEventsCounter slots are valid, and both fields are read and written under ackLock.
     */
    private long[] nonAckedUmEvents;
    /**The number of events collected for the next ack batch*/
    protected int nonAckedEventsCounter;
    /**
     * Set by registerEventListener for named subscribers; the ack thread casts it to
     * nSharedDurable to send a batch.
     */
    private nDurable durable;
    /**
     * Non-null while a reconnect attempt is pending; it is set under threadLock and cleared by the
     * thread itself after a successful reconnect.
     */
    private UmReconnectThread reconnectThread;
    
    // Both receiverStopped and canReceiveEvents are subject to concurrency. receiverStopped is changed only
    // under the thread lock, and canReceiveEvents - only under the session lock.
    private volatile boolean receiverStopped;
    private volatile boolean canReceiveEvents;
    private UmAckThread ackThread;
    
    /**
     * Capacity of the ack batch; a client ack blocks once this many ids are pending.
     */
    private int batchSize;
    /**
     * Milliseconds the ack thread waits before sending a partly filled batch.
     */
    private int batchTimeout;
    /**
     * Outcome of the ack thread's most recent wait: true if a full batch woke it, false if the
     * timeout ran out, null before any wait.
     */
    private Boolean wasBatchEverFilled;
    
    /**
     * When both are needed, sessionLock is taken before threadLock, as in handleChannelDeletion
     * and disconnected.
     */
    private ReentrantLock sessionLock = new ReentrantLock();
    private ReentrantLock threadLock = new ReentrantLock();
    /**
     * Guards nonAckedUmEvents and nonAckedEventsCounter between client ack calls and the ack
     * thread.
     */
    private ReentrantLock ackLock = new ReentrantLock();
    /**
     * Signalled by the ack thread after it takes a batch, to wake client acks that are blocked on
     * a full batch.
     */
    private Condition ackBatchEmptied = ackLock.newCondition();
    /**
     * Signalled when the batch reaches batchSize, so the ack thread sends it without waiting for
     * the timeout.
     */
    private Condition ackBatchFilled = ackLock.newCondition();
    
    /**
     * Background thread that sends the ids collected by AnyOrderAckEventListenerImpl.ack to UM in
     * batches, either when a batch fills or after batchTimeout, and exits on interrupt once
     * nothing is pending.
     */
    private class UmAckThread extends Thread {
        /**
         * Lets run restore the interrupt after a send, so the next wait exits at once instead of
         * sleeping through another timeout.
         */
        private volatile boolean isThreadInterrupted;

        public UmAckThread(String name) {
            super(name);
        }
        
        @Override
        public void run() {
            while (true) {
                if (TRACE_ENABLED) {
                    log.trace("{} is waiting on lock in UmAckThread.run()...", this);
                }
                long[] eventsToAck;
                ackLock.lock();
                try {
                    if (TRACE_ENABLED) {
                        log.trace("{} acquired the lock in UmAckThread.run().", this);
                    }
                    // false means the thread was interrupted with nothing pending, which ends the
                    // loop and the thread.
                    if (!waitForEvents()) {
                        return;
                    }
                    // Copies only the filled slots and clears the batch before releasing ackLock,
                    // so the slow network ack below runs without blocking client acks.
                    eventsToAck = Arrays.copyOf(nonAckedUmEvents, nonAckedEventsCounter);
                    clearNonAckedEvents();
                    // Wakes client acks blocked in AnyOrderAckEventListenerImpl.ack because the
                    // batch was full.
                    ackBatchEmptied.signalAll();
                } finally{
                    ackLock.unlock();
                }
                if (log.isDebugEnabled()){
                    log.debug("{} is acking events with ids {}...", this, Arrays.toString(eventsToAck));
                }
                try {
                    // A failed send is logged and passed to listeners; those ids are not put back
                    // into the batch.
                    nSharedDurable.class.cast(durable).ack(eventsToAck);
                } 
                catch (nBaseClientException nbce) {
                    log.error(Messages.getMessage("DEVDERUE0007"), nbce);
                    sendNotification(nbce);
                }
                // The flag set by stopThread makes the thread interrupt itself again, so a stop
                // request is not lost between batches.
                if (isThreadInterrupted) {
                    interrupt();
                }
            }
        }

        /** 
         * Waits until there are events to acknowledge, re-checking whenever the batch gets filled or the timeout expires.
         * @return <b>false</b> if thread needs to be stopped
         */
        public boolean waitForEvents() {
            // Loops because await can return with nothing pending, for example on timeout; each
            // pass waits at most batchTimeout ms.
            while (nonAckedEventsCounter == 0) {
                try {
                    // await gives true when signalled and false when the timeout ran out; either
                    // way the loop checks the counter again.
                    wasBatchEverFilled = ackBatchFilled.await(batchTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ie) {
                    if (log.isDebugEnabled()) {
                        log.debug("{} was interrupted while waiting for acknowledgments due to shutdown of {}.", this, UmReceiver.this);
                    }
                    // Restores the interrupt status that the InterruptedException cleared.
                    interrupt();
                    if (nonAckedEventsCounter == 0) {
                        if (log.isDebugEnabled()){
                            log.debug("{} is terminating - no more acknowledgments to process and {} is shutting down.", this, UmReceiver.this);
                        }
                        return false;
                    } else {
                        // Ids are still pending while stopping, so leave the wait and let run send
                        // them one last time before it exits.
                        break;
                    }
                }
            }
            return true;
        }
        
        /**Should be called only via sessionLock!*/
        public void stopThread() {
            // Setting the flag before interrupting lets run re-interrupt the thread after a send
            // that was in progress when stop was requested.
            isThreadInterrupted = true;
            interrupt();
        }
        @Override
        public String toString() {
            String eventTypeName = getEventType().getFullyQualifiedName();
            
            return "UmAckThread [name=" + getName() + 
                    ", eventtype="+ StreamIdHelper.concat(eventTypeName, getStreamId()) +
                    ", subscriberId = " + getSubscriberId(false) + "]";
        }
    }
    
    /**
     * Base for every listener registered on the channel: it turns channel deletion into a
     * reconnect and, for other events, converts the UM event and hands it to the subclass's client
     * callback under sessionLock.
     */
    public abstract class AbstractEventListener implements nEventListener {
        /**
         * Entry point from the UM client for every delivered event.
         */
        public void go(nConsumeEvent event) {
            long eventId = event.getEventID();
            if (eid_log.isDebugEnabled()) {
                eid_log.debug("Received UM event with id {}.", eventId);
            }
            // an event id of -2 signals that the channel was deleted
            if (eventId == -2L) {
                handleChannelDeletion();
            } else {
                processReceivedEvent(event);
            }
        }

        protected void processReceivedEvent(nConsumeEvent event) {
            // Holding sessionLock keeps delivery from overlapping a stop, reconnect or disconnect,
            // which all take the same lock.
            sessionLock.lock();
            try {
                // After stopReceivingEvents clears canReceiveEvents, events still arriving are
                // dropped without being acked.
                if (!canReceiveEvents) {
                    if (log.isDebugEnabled()) {
                        log.debug("{} has been already stopped. The event will not be processed.", this);
                    }
                    return;
                }
                try {
                    Event erEvent;
                    try {
                        erEvent = createDigitalEvent(event);
                    } catch (EventRoutingException | UnsupportedEncodingException | EventException | RepositoryException exception) {
                        // Conversion failures are acked first so the broken event is removed
                        // rather than kept for redelivery, then logged through the burst logger
                        // and reported.
                        ackEvent(event);
                        burstLogger.error(PROCESSING_EVENT_ERROR_ID, Messages.getMessage("DEVDERUE0046"), exception);
                        sendEventProcessingExceptionNotification(exception);
                        return;
                    } 
                    
                    if (TRACE_ENABLED) {
                        log.trace("processReceivedEvent: {}", erEvent);
                    }
                    // Exceptions thrown by the client listener, including from
                    // AutoAckEventListenerImpl, end up in the catch below and are logged and
                    // reported, not rethrown to UM.
                    sendEventToClientListener(erEvent, event);
                } catch (Exception e) {
                    burstLogger.error(PROCESSING_EVENT_ERROR_ID, Messages.getMessage("DEVDERUE0045"), e);
                    sendEventProcessingExceptionNotification(e);
                }
            } finally {
                sessionLock.unlock();
            }
        }

        protected abstract void sendEventToClientListener(Event erEvent, nConsumeEvent event);
        
        protected Event createDigitalEvent(nConsumeEvent event) throws EventRoutingException, EventException, UnsupportedEncodingException, RepositoryException, EventConversionException {
            // Only protobuf events are supported; any other event type ends in the
            // EventRoutingException at the bottom.
            if (nProtobufEvent.class.isInstance(event)) {
                nProtobufEvent protobufEvent = nProtobufEvent.class.cast(event);
                String protoTypeName = protobufEvent.getTypeName();
                ProtobufNameHelper nameHelper;
                try {
                    // Any parse failure of the type name is wrapped so the caller acks and reports
                    // the event instead of failing the delivery.
                    nameHelper = new ProtobufNameHelper(protoTypeName);
                } catch (Exception e){
                    throw new EventRoutingException(Messages.getMessage("DEVDERUE0041", protoTypeName), e);
                }
                ByteFormat format = ByteFormat.getFormat(nameHelper.getFormat());
                // The writer's variant comes from the incoming type name, while the base name
                // below comes from this receiver's event type.
                String writerVariantKey = nameHelper.getVariantKey(); // variant from UM

                EventType eventType = getEventType();
                String eventTypeName = eventType.getFullyQualifiedName(); // base name
                
                // Looks up the schema the producer wrote with, meaning the subscriber's base type
                // paired with the writer's variant.
                EventType writerSchema = getTypeRepository().getEventType(eventTypeName, writerVariantKey);

                // No matching variant in the repository is reported as a missing type, carrying
                // the raw event bytes and both variant keys.
                if (writerSchema == null) {
                    String message = Messages.getMessage("DEVDERUE0034", eventTypeName, writerVariantKey);
                    throw new EventConversionException(message, StreamIdHelper.concat(eventTypeName, getStreamId()),
                            writerVariantKey, eventType.getVariantKey(), event.getEventData(),
                            EventConversionException.ExceptionType.EVENT_TYPE_MISSING_EXCEPTION, null);
                }

                Event digitalEvent = null;
                try {
                    // Decodes the bytes with the writer schema, then maps the event onto the
                    // subscriber's own variant; a failure in either step is treated as a variant
                    // mismatch.
                    Event erEvent = writerSchema.createEvent(event.getEventData(), format);
                    digitalEvent = InternalEventFactory.provideSubscriberSchemaEvent(erEvent, eventType);
                } catch (EventException e) {
                    throw new EventConversionException(e.getMessage(), StreamIdHelper.concat(eventTypeName, getStreamId()),
                            writerVariantKey, eventType.getVariantKey(), event.getEventData(),
                            EventConversionException.ExceptionType.EVENT_VARIANT_MISMATCH_EXCEPTION, e);
                }
                return digitalEvent;
            } else {
                throw new EventRoutingException(Messages.getMessage("DEVDERUE0035"));
            }
        }
        private void ackEvent(nConsumeEvent event){
            try {
                // Failure to ack is only logged at debug level, so conversion error handling goes
                // on regardless.
                event.ack();
            } catch (Exception e1) {
                if (log.isDebugEnabled()){
                    log.debug("Failed to ack event with ID "+ event.getEventID(), e1);
                }
            }
        }

        private void handleChannelDeletion() {
            // Takes sessionLock and then threadLock, the same order as disconnected, and starts a
            // delayed reconnect only if the receiver is not stopping.
            sessionLock.lock();
            try {
                threadLock.lock();
                try {
                    if (receiverStopped) {
                        log.info(Messages.getMessage("DEVDERUI0025", this));
                    } else {
                        log.info(Messages.getMessage("DEVDERUI0026", this));
                        startReconnectThread(true);
                    }
                } finally {
                    threadLock.unlock();
                }
            } finally {
                sessionLock.unlock();
            }
        }
    }
    /**
     * Listener for exclusive durables with in-order acks; the client acks through the handler
     * passed with each event.
     */
    public class InOrderAckEventListenerImpl extends AbstractEventListener {
        private InOrderAckListener inOrderAckListener;

        public InOrderAckEventListenerImpl(InOrderAckListener inOrderAckListener) {
            super();
            this.inOrderAckListener = inOrderAckListener;
        }

        @Override
        protected void sendEventToClientListener(final Event erEvent, final nConsumeEvent event) {
            // The handler holds the UM event, so ackUpToEvent acks exactly that delivery.
            inOrderAckListener.onEvent(erEvent, createReceiveInfo(), new InOrderAckHandler() {
                @Override
                public void ackUpToEvent() {
                    ack(erEvent, event);
                }
            });
        }

        protected void ack(Event erEvent, nConsumeEvent event) {
            // Throws IllegalStateException if the receiver has been stopped, so a late ack from
            // the client fails loudly rather than reaching a closed session.
            assertReceiverIsRunning();
            try {
                // Failures are logged and reported, not thrown back to the client.
                event.ack(true, true);
                if (TRACE_ENABLED) {
                    log.trace(EVENT_ACKED_LOG_PATTERN, erEvent);
                }
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERUE0003"), e);
                sendNotification(e);
            }
        }

        private ReceiveInfo createReceiveInfo() {
            // This receive info gives null for isRedelivered in every case.
            return new ReceiveInfo() {
                @Override
                public Boolean isRedelivered() {
                    return null;
                }
            };
        }
    }
        
    /**
     * Listener for exclusive any-order and shared durables: client acks are collected into
     * nonAckedUmEvents and sent in batches by UmAckThread.
     */
    public class AnyOrderAckEventListenerImpl extends AbstractEventListener {
        /**
         * Allows the batch to be dropped once after a disconnect; it is set again after each wait
         * for a full batch to empty.
         */
        private boolean shouldClearNonAckedEvents = true;
        private AnyOrderAckListener anyOrderAckListener;
        
        public AnyOrderAckEventListenerImpl(AnyOrderAckListener anyOrderAckListener){
            super();
            this.anyOrderAckListener = anyOrderAckListener;
        }

        @Override
        protected void sendEventToClientListener(final Event erEvent, final nConsumeEvent event) {
            anyOrderAckListener.onEvent(erEvent, createReceiveInfo(event), new AnyOrderAckHandler() {
                @Override
                public void ackEvent() {
                    ack(event);
                }
            });
        }
        
        protected void ack(nConsumeEvent event) {
            if (TRACE_ENABLED) {
                log.trace("{} is waiting on lock in SharedDurableEventListenerImpl.ack()...", Thread.currentThread());
            }
            // The receiver state check and the batch update happen under ackLock, the lock the ack
            // thread uses to take batches.
            ackLock.lock();
            try {
                if (TRACE_ENABLED) {
                    log.trace("{} acquired the lock in SharedDurableEventListenerImpl.ack().", Thread.currentThread());
                }
                assertReceiverIsRunning();
                // Blocks while the batch is full; with batchSize 100, the 101st ack waits until
                // the ack thread has taken the first 100.
                while (nonAckedEventsCounter == batchSize) {
                    if (TRACE_ENABLED) {
                        log.trace("{} is waiting for {} to ack the unacked events...", Thread.currentThread(), ackThread);
                    }
                    try {
                        ackBatchEmptied.await();
                        shouldClearNonAckedEvents = true;
                    } catch (InterruptedException ie) {
                        // Restores the interrupt status and fails the ack with
                        // IllegalStateException, so the id is never added.
                        Thread.currentThread().interrupt();
                        if (log.isDebugEnabled()) {
                            log.debug("{} was interrupted while waiting for {} to ack the unacked events.", Thread.currentThread(), ackThread);
                        }
                        throw new IllegalStateException(Messages.getMessage("DEVDERUE0001", Thread.currentThread(), ackThread), ie);
                    }
                }
                // Must come before the id is stored so a dropped batch does not discard the
                // current event's id.
                checkRedelivered(event);
                nonAckedUmEvents[nonAckedEventsCounter] = event.getEventID();
                nonAckedEventsCounter++;
                // With batchSize 100, the ack that brings the counter to 100 wakes the ack thread
                // at once.
                if (nonAckedEventsCounter == batchSize) {
                    ackBatchFilled.signalAll();
                }
            } finally {
                ackLock.unlock();
            }
        }
        
        private ReceiveInfo createReceiveInfo(final nConsumeEvent event) {
            return new ReceiveInfo() {
                @Override
                public Boolean isRedelivered() {
                    return event.getHeader().isRedelivered();
                }
            };
        }
        
        private void checkRedelivered(nConsumeEvent event) {
            // Only the first redelivered event after a session disconnect drops the pending ids;
            // both flags are then cleared so later redeliveries keep the batch.
            if (event.getHeader().isRedelivered() && shouldClearNonAckedEvents && wasSessionDisconnected) {
                clearNonAckedEvents();
                shouldClearNonAckedEvents = false;
                wasSessionDisconnected = false;
            }
        }
    }
    
    /**
     * Listener for serial durables: it reuses the any-order delivery path but acks each event
     * directly instead of batching.
     */
    public class SerialAnyOrderAckEventListenerImpl extends AnyOrderAckEventListenerImpl {

        public SerialAnyOrderAckEventListenerImpl(AnyOrderAckListener listener) {
            super(listener);
        }

        @Override
        protected void ack(nConsumeEvent event) {
            try {
                // Not batched and no check that the receiver is still running; failures are logged
                // and reported.
                event.ack(true, false);
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERUE0003"), e);
                sendNotification(e);
            }
        }        
    }
    
    /**
     * Listener for exclusive non-durable subscribers: every event is acked right after the client
     * callback.
     */
    public class AutoAckEventListenerImpl extends AbstractEventListener {
        private AutoAckListener autoAckListener;
        
        public AutoAckEventListenerImpl(AutoAckListener autoAckListener){
            super();
            this.autoAckListener = autoAckListener;
        }

        @Override
        public void sendEventToClientListener(Event erEvent, nConsumeEvent event) {
            try {
                // The finally block acks even if the client throws, so the event is not
                // redelivered; the exception still goes up to processReceivedEvent.
                autoAckListener.onEvent(erEvent);
            } finally {
                ack(erEvent, event);
            }
        }
        
        private void ack(Event erEvent, nConsumeEvent event) {
            try {
                event.ack(true, false);
                if (TRACE_ENABLED) {
                    log.trace(EVENT_ACKED_LOG_PATTERN, erEvent);
                }
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERUE0003"), e);
                sendNotification(e);
            }
        }
    }
    
    public UmReceiver(UmConfiguration configuration, Service service,
            TypeRepository typeRepository, SubscriberInfo subscriberInfo) {
        super(configuration, service, typeRepository, subscriberInfo);
        
        // A durable manager is needed only for named subscribers, which go through durables in
        // registerEventListener and stopReceiver.
        if (NamedSubscriberParams.class.isInstance(subscriberInfo.getSubscriberParams())) {
            durableSubscriptionsManager = new UmDurableSubscriptionsManager(getConfiguration(), service, typeRepository,
                    getEventType().getFullyQualifiedName(), getStreamId());
        }
        
        configureBurstLogger();
        if (log.isDebugEnabled()){
            log.debug("{} was created", this);
        }
    }

    private StreamId getStreamId() {
      // Returns null when no subscriber info was given.
      if (subscriberInfo == null) {
         return null;
      }
      return subscriberInfo.getSubscriberParams().getStreamId();
    }
    
    @Override
    public void onStart() throws Exception {
        EventRoutingUmLoggingUtil.logStarting(log, this);
        // The whole start runs under sessionLock so no event delivery or reconnect sees a
        // half-built state.
        sessionLock.lock();
        try {        
            // Only the batching subscriber kinds need the ack buffer; its size comes from
            // configureBatchSize.
            if (isSharedDurable()){
                configureBatchSize();
                configureBatchTimeout();
                nonAckedUmEvents = new long[batchSize];
                nonAckedEventsCounter = 0;
            }
            // Both flags are reset so a receiver that was stopped earlier can start again.
            receiverStopped = false;
            canReceiveEvents = true;
            // Throws only nNameAlreadyBoundException; other client failures are left to a
            // reconnect thread.
            startReceiverWithReconnect();
        } finally {
            sessionLock.unlock();
        }
        EventRoutingUmLoggingUtil.logStarted(log, this);
    }
    
    @Override
    public void stopReceivingEvents() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("{} is stopping to receive events.", this);
        }
        boolean hasLock = false;
        try {
            // Waits at most the configured time (5000 ms by default) and goes on even without the
            // lock, logging a warning below.
            hasLock = sessionLock.tryLock(UmUtils.getIntValueFromSystemProperty(PARAM_ACQUIRE_LOCK_ON_STOP_TIMEOUT, DEFAULT_ACQUIRE_LOCK_ON_STOP_TIMEOUT), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // The ack thread is stopped first so that pending acks are sent while the session is
            // still open.
            stopAckThread();
            // From here on, events still arriving in processReceivedEvent are dropped unacked.
            canReceiveEvents = false;
            // With no session there is nothing to remove, for example while the receiver is
            // disconnected.
            if (umSession != null) {
                unsubscribe();
            }
        } finally {
            if (hasLock) {
                sessionLock.unlock();
            } else {
                log.warn(Messages.getMessage("DEVDERUW0040", this));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("{} stopped receiving events.", this);
        }
    }
    
    @Override
    public void onStop(StopOption... stopOptions) throws Exception {
        EventRoutingUmLoggingUtil.logStopping(log, this);
        boolean skipNotification = false; // by default send notification
        boolean removeDurableSubscription = false; // by default not to remove subscription
        
        // Options that are not ReceiverStopOption are ignored; with none given the subscription is
        // kept and a notification is sent.
        for (StopOption stopOption : stopOptions) {
            if (ReceiverStopOption.class.isInstance(stopOption)) {
                ReceiverStopOption option = ReceiverStopOption.class.cast(stopOption);
                
                if (option == ReceiverStopOption.REMOVE_SUBSCRIPTION) {
                    removeDurableSubscription = true;
                }
                else if (option == ReceiverStopOption.SKIP_NOTIFICATION) {
                    skipNotification = true;
                }
            } 
        }
        if (log.isDebugEnabled()){
            log.debug("{}: removeDurableSubscription - {}, skipNotification - {}.", this, removeDurableSubscription, skipNotification);
        }
        stopReceiver(removeDurableSubscription, skipNotification);
        EventRoutingUmLoggingUtil.logStopped(log, this);
    }
    
    private void configureBatchSize() {
        int maxUnacknowledgedEvents = getMaxUnacknowledgedEvents();
        int defaultValue = DEFAULT_BATCH_SIZE;        
        // Small windows use half the window as the default batch: max 200 gives 100, max 50 gives
        // 25, max 1 gives 1; the system property can override the result.
        if (maxUnacknowledgedEvents <= DEFAULT_BATCH_SIZE) {
            defaultValue = (maxUnacknowledgedEvents == 1) ? 1 : maxUnacknowledgedEvents / 2;
        }        
        batchSize = UmUtils.getIntValueFromSystemProperty(PARAM_ACK_BATCH_SIZE, defaultValue);
        log.debug("{} has been configured with ack batch size of {} events.", this, batchSize);                
    }

    private int getMaxUnacknowledgedEvents() {
        if (SharedDurableParams.class.isInstance(subscriberInfo.getSubscriberParams())){
            return SharedDurableParams.class.cast(subscriberInfo.getSubscriberParams()).getMaxUnacknowledgedEvents();            
        }
        // Used as the default window for subscribers that are not shared durables.
        return 200;
    }

    private int getSerialMaxUnacknowledgedEvents() {
        if (SerialDurableParams.class.isInstance(subscriberInfo.getSubscriberParams())){
            return SerialDurableParams.class.cast(subscriberInfo.getSubscriberParams()).getMaxUnacknowledgedEvents();            
        }
        // Used as the default window when the params are not SerialDurableParams.
        return 100;
    }
    
    private void configureBatchTimeout() {
        batchTimeout = UmUtils.getIntValueFromSystemProperty(PARAM_ACK_BATCH_TIMEOUT, DEFAULT_ACK_TIMEOUT);
        log.debug("{} has been configured with events batch timeout of {} ms.", this, batchTimeout);
    }

    private void configureBurstLogger() {
        // Defaults are 2 for the rule counter and 1000 for the time frame; both are static
        // setters, so they apply to every burst logger user.
        SimpleBurstLoggerImpl.setRuleMaxCounter(UmUtils.getIntValueFromSystemProperty(PROP_BURST_LOGGER_RULE_MAX_COUNTER, 2));
        SimpleBurstLoggerImpl.setTimeFrame(UmUtils.getIntValueFromSystemProperty(PROP_BURST_LOGGER_TIME_FRAME, 1000));
    }
    
    private void stopAckThread() {
        if (ackThread != null) {
            log.debug("Interrupting the ack thread...");
            // Sets the stop flag and interrupts; the thread sends any pending ids before it exits.
            ackThread.stopThread();            
            long timeout = 5000; // ms
            if (log.isDebugEnabled()){
                log.debug("Waiting {} ms for the ack thread to complete...", timeout);
            }
            try {
                // Waits at most 5000 ms for the final batch to be sent.
                ackThread.join(timeout);
            } catch (InterruptedException ie) {
                log.error(Messages.getMessage("DEVDERUE0009", this), ie);
                Thread.currentThread().interrupt();
            }
            // Cleared whether or not the thread ended, so the next startAckThread creates a new
            // one.
            ackThread = null;
        }
    }

    /**
     * Starts the sequence of actions needed in order to receive events. If a
     * connection failure occurs a reconnection thread will be started. In case
     * the durable subscription already exists nNameAlreadyBoundException will be
     * thrown.
     * 
     * 
     * @throws nNameAlreadyBoundException
     */
    private void startReceiverWithReconnect() throws nNameAlreadyBoundException {
        try {
            startReceiverWithNotification(true);
        } catch (nNameAlreadyBoundException nnalbe) {
            // Don't retry - something that needs to be addressed by caller.
            throw nnalbe;
        } catch (nBaseClientException e) {
            // Connection problems will be retried by spawning a separate thread
            log.warn(Messages.getMessage("DEVDERUW0024", this), e);
            // receiverStopped is read under threadLock, the lock stopReconnectThread uses to set
            // it, so no reconnect thread is started after a stop has begun.
            threadLock.lock();
            try {
                if (receiverStopped) {
                    if (log.isDebugEnabled()) {
                        log.debug("{} experienced a connection failure at startup, but it is being stopped, so this failure will be ignored", this);
                    }
                } else {
                    startReconnectThread(true);
                }
            } finally {
                threadLock.unlock();
            }
        }
    }
    
    /**
     * Starts the reconnection thread <code>reconnectThread</code> unless it
     * already exists.
     */
    protected void startReconnectThread(boolean delayedStart) {
        // Every caller in this class holds threadLock, so at most one reconnect thread is created
        // at a time.
        if (reconnectThread == null) {
            reconnectThread = new UmReconnectThread(toString(), delayedStart) {
                @Override
                public void reconnect(boolean shouldLog) throws Exception {
                    // Reconnects under sessionLock; the field is cleared only on success, so a
                    // failed attempt leaves the thread registered and no second one is started.
                    sessionLock.lock();
                    try {
                        startReceiverWithNotification(shouldLog);
                        reconnectThread = null;
                    } finally {
                        sessionLock.unlock();
                    }
                }

                @Override
                public void disconnected(Exception ex) {
                    sessionLock.lock();
                    try {
                        // The thread reports a disconnect; the session is closed under sessionLock
                        // so the next attempt builds a new one.
                        closeSession();
                    } finally {
                        sessionLock.unlock();
                    }
                }
            };
            reconnectThread.start();
        } else {
            if (log.isDebugEnabled()) {
                log.debug("The reconnection thread has already been started.");
            }
        }
    }
    
    /**
     * Carry out the sequence of actions required to start the Receiver. All issues are reported by the method's exception. 
     * @param shouldLog
     * @throws nBaseClientException
     */
    protected void startReceiver(boolean shouldLog) throws nBaseClientException {
        UmConfiguration configuration = (UmConfiguration) getConfiguration();
        
        if (shouldLog && log.isDebugEnabled()){
            log.debug("UM server URL: {}", configuration.getProviderUrl());
        }

        String umChannelName = UmUtils.channelNameFromEventTypeName(getEventType().getFullyQualifiedName(), getStreamId());
        if (shouldLog && log.isDebugEnabled()){
            log.debug("UM channel name: {}", umChannelName);
        }
                        
        // Order matters: the channel must exist before a listener is registered on it, and the ack
        // thread starts last, once a durable can be acked.
        prepareSessionAndChannel(configuration, umChannelName, shouldLog);

        // A new listener is created on each start, so per-listener state such as
        // shouldClearNonAckedEvents starts fresh after every reconnect.
        eventListener = createEventListener(shouldLog);            
        registerEventListener(shouldLog);
        startAckThread();
    }

    private void startAckThread() {
        // Only the batching subscriber kinds get an ack thread, and an existing one is kept across
        // reconnects.
        if (isSharedDurable() && ackThread == null) {
            ackThread = new UmAckThread("UmAckThread_" + System.currentTimeMillis());
            ackThread.start();
        }
    }
    
    /**Carry out the sequence of actions required to start the Receiver with sending notification.*/
    private void startReceiverWithNotification(boolean shouldLog) throws nBaseClientException {
        try {
            startReceiver(shouldLog);
            // Success sends a connected notification; a failure sends a disconnected one carrying
            // the exception and is rethrown to the caller.
            sendNotification(true, null);
        } catch (nBaseClientException nbce) {
            sendNotification(false, nbce);
            throw nbce;
        }        
    }
    
    /**
     * Stops the receiving of events. It makes sure that the reconnect thread gets finished before entering the 
     * session closing routine, i.e. closeSessionAndSendNotification().
     * 
     * @param removeDurableSubscription
     * @param skipNotification
     * @throws Exception
     */
    private void stopReceiver(boolean removeDurableSubscription,
            boolean skipNotification) throws Exception {
        // Stops the reconnect thread before waiting for sessionLock, so a reconnect attempt cannot
        // reopen the session while it is being closed.
        stopReconnectThread(removeDurableSubscription);
        boolean hasLock = false;
        try {
            hasLock = sessionLock.tryLock(UmUtils.getIntValueFromSystemProperty(PARAM_ACQUIRE_LOCK_ON_STOP_TIMEOUT, DEFAULT_ACQUIRE_LOCK_ON_STOP_TIMEOUT), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            // The durable is deleted only when removal was asked for and the subscriber has a
            // non-empty id and a fetched channel; otherwise nothing is removed.
            if (umSession != null) {
                String durableSubscriptionName = getSubscriberId(false);
                if (removeDurableSubscription && durableSubscriptionName != null && !durableSubscriptionName.isEmpty() && umChannel != null) {
                    durableSubscriptionsManager.deleteDurable(durableSubscriptionName, umChannel);
                }
            }
            else if (removeDurableSubscription) {
                // Removal was asked for but there is no session, so it fails; the finally block
                // still closes and notifies.
                String eventTypeName = getEventType().getFullyQualifiedName();
                throw new EventRoutingException(Messages.getMessage("DEVDERUE0043", getSubscriberId(false),
                        StreamIdHelper.concat(eventTypeName, getStreamId())));                
            }
        } finally {
            // Runs even when the deletion or the exception above fails, so the session is always
            // released.
            closeSessionAndSendNotification(skipNotification);
            if (hasLock) {
                sessionLock.unlock();
            } else {
                log.warn(Messages.getMessage("DEVDERUW0040", this));
            }
        }
    }
    
    /**
     * Marks the receiver as stopped and shuts down the reconnection thread - {@link #reconnectThread}. When the
     * durable subscription is to be removed, the method first waits for the reconnection thread to be finished.
     * @throws InterruptedException
     */
    protected void stopReconnectThread(boolean removeDurableSubscription)
            throws InterruptedException {
        threadLock.lock();
        try {
            // Set first so that disconnect and channel-deletion handlers, which check it under
            // threadLock, stop starting reconnects.
            receiverStopped = true;
            if (reconnectThread != null) {
                if (removeDurableSubscription) {
                    // When the durable is to be removed, waits up to one reconnect interval plus
                    // 500 ms so that a pending reconnect can reopen the session needed for the
                    // deletion.
                    reconnectThread.join(reconnectThread.getReconnectInterval() + 500);
                }
                // Checked again because a successful reconnect clears the field while the join
                // waits.
                if (reconnectThread != null && reconnectThread.isAlive()) {
                    reconnectThread.shutdown();
                } 
            }
        } finally {
            threadLock.unlock();
        }
    }

    /**Closes all resources needed for the receiver and sends the notification regarding receiver disconnection.*/
    private void closeSessionAndSendNotification(boolean skipNotification) {
        // The disconnect notification is sent after the session is closed, unless
        // SKIP_NOTIFICATION was given.
        closeSession();
        if (!skipNotification) {
            if (log.isDebugEnabled()) {
                log.debug("Sending disconnect notification on close() of {}...", this);
            }
            sendNotification(false, null);
        }
    }
    
    /**
     * Creates a session from {@link UmConfiguration} unless a connected one exists, and fetches the channel
     * object with the given name from UM.
     * If the session object could not be created an exception will be thrown.
     * 
     * @param configuration
     * @param umChannelName
     * @param shouldLog
     * @throws nBaseClientException 
     */
    private void prepareSessionAndChannel(UmConfiguration configuration, String umChannelName, boolean shouldLog) throws nBaseClientException{
        if (shouldLog && log.isDebugEnabled()){
            log.debug("Existing session: {}, connected: {}", umSession, (umSession != null) ? umSession.isConnected() : "N/A");
        }
        // A connected session is reused; a missing or disconnected one is replaced, and only the
        // new one gets the handlers below.
        if (umSession == null || !umSession.isConnected()){
            umSession = UmUtils.createSession(configuration);
            // Registers this receiver so disconnected, reconnected and tryAgain below get the
            // session's connection events.
            umSession.addReconnectHandler(this);
            umSession.addAsyncExceptionListener(new nAsyncExceptionListener(){
                @Override
                public void handleException(nBaseClientException nbce) {
                    // Not-subscribed errors are dropped; other async errors are logged and
                    // forwarded to listeners.
                    if(nbce instanceof nUserNotSubscribedException){
                        return; // not-subscribed errors are ignored
                    }
                    log.error(Messages.getMessage("DEVDERUE0020", this), nbce);
                    // We should pass this exception to client event listener, so he could react.
                    sendNotification(nbce);
                }
            });
        }
        // The channel is fetched again on every start, even when the session was reused.
        umChannel = UmUtils.getUmChannel(umSession, umChannelName, CHANNEL_TYPE, shouldLog);
    }
    
    protected nEventListener createEventListener(boolean shouldLog) {
        if (shouldLog && log.isDebugEnabled()) {
            log.debug("Creating an event listener");
        }
        nEventListener eventListener;
        SubscriberInfo subscriberInfo = getSubscriberInfo();
        // The subscriber info type chooses the listener: in-order acks, batched any-order acks for
        // exclusive any-order and shared durables, direct acks for serial durables, and auto-ack
        // for the rest.
        if (ExclusiveDurableInOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
            eventListener = new InOrderAckEventListenerImpl(ExclusiveDurableInOrderAckSubscriberInfo.class.cast(subscriberInfo).getInOrderAckListener());
        } else if (ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo)) {
            eventListener = new AnyOrderAckEventListenerImpl(ExclusiveDurableAnyOrderAckSubscriberInfo.class.cast(subscriberInfo).getAnyOrderAckListener());
        } else if (SharedDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
            eventListener = new AnyOrderAckEventListenerImpl(SharedDurableSubscriberInfo.class.cast(subscriberInfo).getAnyOrderAckListener());
        } else if (SerialDurableSubscriberInfo.class.isInstance(subscriberInfo)) {
            eventListener = new SerialAnyOrderAckEventListenerImpl(SerialDurableSubscriberInfo.class.cast(subscriberInfo).getAnyOrderAckListener());
        } else { // ExclusiveNonDurable
            // Any other subscriber info is cast as exclusive non-durable; a different type would
            // fail here with ClassCastException.
            eventListener = new AutoAckEventListenerImpl(ExclusiveNonDurableSubscriberInfo.class.cast(subscriberInfo).getAutoAckListener());
        }
        return eventListener;
    }

    private boolean isSharedDurable() {
        SubscriberInfo subscriberInfo = getSubscriberInfo();
        // True for the two subscriber kinds that get AnyOrderAckEventListenerImpl, the ones that
        // use the ack batch and ack thread.
        return ExclusiveDurableAnyOrderAckSubscriberInfo.class.isInstance(subscriberInfo) || SharedDurableSubscriberInfo.class.isInstance(subscriberInfo);
    }

    private void registerEventListener(boolean shouldLog) throws nBaseClientException {
        if (shouldLog && log.isDebugEnabled()) {
            log.debug("Registering the event listener on the channel");
        }
        
        // Named subscribers go through a durable; the last argument of addSubscriber depends on
        // the subscriber type.
        if (NamedSubscriberParams.class.isInstance(subscriberInfo.getSubscriberParams())) {            
            durable = durableSubscriptionsManager.createDurable(umChannel, subscriberInfo);
            if(subscriberInfo.getSubscriberType() == SubscriberInfo.SubscriberType.SHARED_DURABLE){
                // Shared durables use the configured max unacknowledged events, 200 when the
                // params give none.
                umChannel.addSubscriber(eventListener, durable, "", getMaxUnacknowledgedEvents());                                 
            }
            else if(subscriberInfo.getSubscriberType() == SubscriberInfo.SubscriberType.EXCLUSIVE_DURABLE_ANY_ORDER_ACK){
                // Exclusive any-order durables pass Integer.MAX_VALUE here; their acks are limited
                // by batchSize in the listener.
                umChannel.addSubscriber(eventListener, durable, "", Integer.MAX_VALUE);                                 
            }
            else if(subscriberInfo.getSubscriberType() == SubscriberInfo.SubscriberType.SERIAL_DURABLE){ 
                // Serial durables use their own configured limit, 100 when the params give none.
                umChannel.addSubscriber(eventListener, durable, "", getSerialMaxUnacknowledgedEvents());                                 
            }
            else {
                // Remaining named subscribers, the in-order exclusive durables, use the boolean
                // overload.
                umChannel.addSubscriber(eventListener, durable, "", false);
            }
        } else { // ExclusiveNonDurableSubscriberParams
            // Non-durable subscribers register the listener without a durable.
            umChannel.addSubscriber(eventListener);
        }
        if (shouldLog && log.isDebugEnabled()) {
            log.debug("The event listener was registered on the channel");
        }
    }
    
    /**
     * Gets the subscriber id from {@link SubscriberParams} extracted from {@link SubscriberInfo}.
     * 
     * @param shouldLog
     * @return
     */
    private String getSubscriberId(boolean shouldLog) {
        SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
        // Null for subscribers without NamedSubscriberParams, which stopReceiver treats as having
        // no durable to delete.
        String subscriberId = NamedSubscriberParams.class.isInstance(subscriberParams) ? NamedSubscriberParams.class.cast(subscriberParams).getSubscriberId() : null;
        if (shouldLog && log.isDebugEnabled()) {
            log.debug("Subscriber ID: {}", subscriberId);
        }
        return subscriberId;
    }

    private void unsubscribe() {
        // Removal is attempted only on a connected, unpaused session with a channel; in any other
        // case the subscriber stays registered until the session closes.
        if (umSession.isConnected() && !umSession.isPaused() && umChannel != null) {
            if (log.isDebugEnabled()) {
                log.debug("Channel queue size before removing the subscriber: {}", umChannel.getQueueSize());
            }
            try {
                // Failure is only logged so that stopping can go on.
                umChannel.removeSubscriber(eventListener);                
            } catch (nBaseClientException nbce) {
                log.error(Messages.getMessage("DEVDERUE0042", this), nbce);
            }
        }
    }

    /**Closes the session and sets {@link #umSession} to <b>null</b>.*/
    private void closeSession() {
        if (umSession != null) {
            if (log.isDebugEnabled()) {
                log.debug("Closing the session...");
            }
            // The field is nulled after closing, so repeated calls do nothing and later checks see
            // no session.
            umSession.close();
            umSession = null;
            if (log.isDebugEnabled()) {
                log.debug("The session was closed");
            }
        }
    }
    
    /**Re-initializes {@link #nonAckedUmEvents} with the new array and sets {@link #nonAckedEventsCounter} to the default value.*/
    private void clearNonAckedEvents(){
        // Replaces the array instead of zeroing it; the ack thread has already copied the ids it
        // sends, and only the counter marks valid slots.
        this.nonAckedUmEvents = new long[batchSize];
        nonAckedEventsCounter = 0;
    }
    
    /**
     * Checks whether the receiver has been stopped. If so, an exception will 
     * be thrown.
     */
    private void assertReceiverIsRunning() {
        // Reads the volatile flag without taking threadLock, so a stop that starts right after
        // this check is not seen.
        if (receiverStopped) {
            throw new IllegalStateException(Messages.getMessage("DEVDERUE0019"));
        }       
    }
    
    @Override
    public String toString() {
        String eventTypeName = getEventType().getFullyQualifiedName();
        SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
        String subscriberId = NamedSubscriberParams.class.isInstance(subscriberParams) ?
                NamedSubscriberParams.class.cast(subscriberParams).getSubscriberId() : null;

        return "UmReceiver [eventType=" +
                StreamIdHelper.concat(eventTypeName, getStreamId()) +
                ", subscriberId=" + subscriberId + ", " + super.toString() + "]";
    }
    
    /**
     * Called by the UM session on loss of connection; it acts only when the current session is
     * gone or not connected.
     */
    @Override
    public void disconnected(nSession anSession) {
        if (log.isDebugEnabled()) {
            log.debug("The receiver session got disconnected: {}", anSession);
        }
        // Set before taking sessionLock so that checkRedelivered, which runs under ackLock, sees
        // it for the redeliveries that follow.
        wasSessionDisconnected = true;
        sessionLock.lock();
        try {
            // A session replaced by a newer connected one is ignored; otherwise listeners are told
            // of the disconnect, the session is closed and a reconnect is started.
            if (umSession == null || !umSession.isConnected()) {
                sendNotification(false, null);
                closeSession();
                threadLock.lock();
                try {
                    if (receiverStopped) {
                        // stopping currently -> reconnect attempts are ignored
                        if (log.isDebugEnabled()) {
                            log.debug("{} received a session disconnection event, but it is being stopped, so this event will be ignored", this);
                        }
                    } else {
                        // Started without a delay, unlike after a failed start or a channel
                        // deletion.
                        startReconnectThread(false);
                    }
                } finally {
                    threadLock.unlock();
                }
            }
        } finally {
            sessionLock.unlock();
        }
    }

    @Override
    public void reconnected(nSession anSession) {
        if (log.isDebugEnabled()) {
            log.debug("The session got reconnected: {}", anSession);
        }
    }

    @Override
    public boolean tryAgain(nSession anSession) {
        if (log.isDebugEnabled()) {
            log.debug("The session is about to try again: {}", anSession);
        }
        // Returns false in every case; reconnection here is done by the receiver's own reconnect
        // thread started from disconnected.
        return false;
    }

    /**
     * Exposes the outcome of the ack thread's last wait; null until the ack thread has waited
     * once.
     */
    public Boolean wasBatchEverFilled() {
        return wasBatchEverFilled;
    }
}
