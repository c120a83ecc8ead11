package com.zallador.events.routing.impl;

import com.pcbsys.nirvana.client.nSession;
import com.zallador.events.Event;
import com.zallador.events.lic.LicenseException;
import com.zallador.events.lic.LicenseManager;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingStoppedException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.routing.InvalidConfigurationException;
import com.zallador.events.routing.InvalidLicenseException;
import com.zallador.events.routing.NotPublishableException;
import com.zallador.events.routing.SendingObserver;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.configuration.ConfigurationHelper;
import com.zallador.events.routing.configuration.EventRoutingConfiguration;
import com.zallador.events.routing.configuration.EventRoutingConfigurationException;
import com.zallador.events.routing.configuration.EventRoutingConfigurationFactory;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.PersistedConfigurationFactory;
import com.zallador.events.routing.configuration.RuntimeConfigurationListener;
import com.zallador.events.routing.configuration.ServiceChangeListener;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.service.ServiceType;
import com.zallador.events.routing.configuration.service.ServiceTypeProvider;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.ip.durable.DurableIpSubscriptionsManager;
import com.zallador.events.routing.impl.ip.service.IpService;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsEventTypeEntry;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsManager;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.logging.FilterLogger;
import com.zallador.events.routing.logging.SimpleBurstLoggerFactory;
import com.zallador.events.routing.service.AbstractServiceImpl;
import com.zallador.events.routing.service.LifeCycle;
import com.zallador.events.routing.service.Receiver;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.Service;
import com.zallador.events.routing.service.ServiceProvider;
import com.zallador.events.routing.service.ServiceProviderRegistry;
import com.zallador.events.routing.service.SubscriberInfo;
import com.zallador.events.routing.subscriber.AnyOrderAckListener;
import com.zallador.events.routing.subscriber.AutoAckListener;
import com.zallador.events.routing.subscriber.DurableSubscriber;
import com.zallador.events.routing.subscriber.ExclusiveDurableParams;
import com.zallador.events.routing.subscriber.ExclusiveNonDurableParams;
import com.zallador.events.routing.subscriber.InOrderAckListener;
import com.zallador.events.routing.subscriber.NonDurableSubscriber;
import com.zallador.events.routing.subscriber.SerialDurableParams;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.Repositories;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.TypeRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes events to the configured services. It owns the service instances, the per event type and
 * stream infrastructures, the sending observers and the clean-up thread started by initialize().
 */
public class EventRoutingImpl implements EventRouting, EventRoutingInternal {

    private static final Logger log = LoggerFactory.getLogger(EventRoutingImpl.class);

    /**
     * Flag indicating if the "debug" level of logging is enabled.
     */
    private static boolean DEBUG_LOG_ENABLED = log.isDebugEnabled();

    private static final FilterLogger simpleBurstLogger = SimpleBurstLoggerFactory.getLogger(log);
    private static final long LICENSECHECK = 2000L;

    /**
     * Time in milliseconds to wait before deciding the clean up thread to have hung for some reason.
     */
    private static final int CLEAN_UP_THREAD_JOIN_TIMEOUT = 20000; // 20 seconds

    /**
     * A file extension of a file containing the IP Storage data after Digital Event Services terminates.
     */
    private static final String IP_STORAGE_FILE_EXT = ".mem";

    private static final String DURABLE_SUBSCRIBER_IDS_FILE = "ip-durable-subscriptions.json";
    private static final String INACTIVE_SUBSCRIBER_IDS_FILE = "inactive-durable-subscriptions.json";

    /**
     * Possible states of the {@link EventRouting} component.
     */
    private enum EventRoutingState {
        INITIAL,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
    }

    private ServiceChangeListener serviceChangeListener;
    private RuntimeConfigurationListener runtimeChangeListener;
    private ServiceProviderRegistry serviceProviderRegistry;
    private EventRoutingConfigurationFactory eventRoutingConfigurationFactory;
    private EventRoutingConfiguration eventRoutingConfiguration;

    /**
     * Contains the services configured for the referenced services, wrapping the service configuration objects.
     */
    private Map<String, Service> services = Collections.synchronizedMap(new HashMap<>());

    /**
     * Caches the types in local variable to avoid useless calls to repositories.
     */
    private TypeRepository typeRepository;

    /** The persisted configuration reference. */
    private PersistedConfiguration configuration;
    private ServiceTypeProvider serviceTypeProvider;
    /**
     * Volatile so checkState in any thread sees the transitions made by initialize() and
     * destroy(). The order is INITIAL, STARTING, STARTED, STOPPING, STOPPED.
     */
    private volatile EventRoutingState state = EventRoutingState.INITIAL;

    /**
     * Set containing {@link SendingObserverWrapper} objects.
     */
    private Set<SendingObserverWrapper> observerWrappers = new HashSet<>();

    /** The cache of references to event types being used. */
    private final ConcurrentMap<String, EventTypeInfrastructure> usedEventTypes = new ConcurrentHashMap<>();

    /**
     * Manages the IDs of durable IP subscriptions, which are kept in a json file.
     */
    private DurableIpSubscriptionsManager durableIpSubscriptionsManager;

    private InactiveSubscriptionsManager inactiveSubscriptionsManager;

    /**
     * Guards canSubscribe together with inactiveSubscriptionFileProcessed. Subscribing threads
     * wait on the condition until CleanUpThread signals it.
     */
    private Lock inactiveSubscriptionLock = new ReentrantLock();

    private Condition inactiveSubscriptionFileProcessed = inactiveSubscriptionLock.newCondition();

    /**
     * Can user subscribe?
     */
    private volatile boolean canSubscribe;

    /**
     * Clean up thread left messages in IP storage from previous run of Digital Event Services by any reason as uncompleted delivery.
     * This thread will be launched during initialize and will exist only until the leftovers are removed.
     */
    private Thread cleanUpThread;

    /**
     * Clean up thread left messages in IP storage from previous run of Digital Event Services by any reason as uncompleted delivery.
     */
    private class CleanUpThread extends Thread{

        /**
         * Persistent IP storage files left from the previous run of Digital Event Services.
         * Their content will be flushed out after startup.
         */
        private File[] persistentStorageFiles;
        private boolean storageExists;

        /**
         * checkStorageExists runs here, on the thread calling initialize(), not in run(). The
         * storage files are listed before the thread starts, and a PersistedConfigurationException
         * propagates out of initialize().
         */
        public CleanUpThread() throws PersistedConfigurationException {
            setName("CleanUpThread");
            storageExists = checkStorageExists();
        }

        /**
         * Compare configuration of the inactive subscribers and the source service for the inactive subscriber. Then, flush data from storage
         * for previous run of DES.
         */
        @Override
        public void run() {

            if(log.isDebugEnabled()) log.debug("[start] CleanUpThread.run");

             // Check if source service has changed for the inactive subscribers.
            compareConfigurationOfInactiveSubscribers();

            //signal processing is finished
            lock();
            try {
                if(log.isDebugEnabled()) {
                    log.debug("Signaling that the inactive-durable-subscriptions.json has been processed.");                }
                // canSubscribe is set and waiters are woken before the storage flush. Subscribers
                // are released once inactive subscriptions are compared, while emit calls still
                // wait for the whole thread in assertCleanUpThreadFinished. This also runs when
                // the comparison failed, because compareConfigurationOfInactiveSubscribers catches
                // and logs every exception.
                canSubscribe = true;
                inactiveSubscriptionFileProcessed.signalAll();
            } finally {
                unlock();
            }

            if(storageExists) {
                flushEventsOnStartup();
            }

            if(log.isDebugEnabled()) log.debug("[end] CleanUpThread.run");
        }

        /**
         * Flush remaining events from IP storage from the previous run of DES.
         */
        private void flushEventsOnStartup() {
            for(File reliableStorageFile : persistentStorageFiles) {
                if(log.isDebugEnabled()) {
                    log.debug("Processing reliable IP storage: {}", reliableStorageFile);
                }
                String eventTypeName = convertStorageNameToEventTypeName(reliableStorageFile.getName());
                if(eventTypeName != null) {
                    try {
                        StreamId streamId = convertStorageNameToStreamId(reliableStorageFile.getName());
                        prepareFlushing(eventTypeName, streamId);
                    } catch(EventRoutingException e) {
                        // A failure for one storage file is logged, and the loop goes on with the
                        // remaining files.
                        log.error(Messages.getMessage("DEVDERE0004", eventTypeName), e);
                    }
                }
                if(log.isDebugEnabled()) {
                    log.debug("Done processing reliable IP storage: {}", reliableStorageFile);
                }
            }
        }

        /**
         * Check if it exists persistent IP storage files to flush out.
         *
         * @return <code>true</code> if there are remaining storage files.
         * @throws PersistedConfigurationException if an exception occurs during get a service configuration
         */
        private boolean checkStorageExists() throws PersistedConfigurationException {
            if(log.isDebugEnabled()) log.debug("[start] checkStorageExists");
            Path storageDirectory = configuration.getRuntimeConfiguration().getStorageLocationPath();

            File storageDirectoryFile = null;

            try {
                // Without a configured storage location, the storage directory is <configuration
                // directory>/DigitalEventServices/runtime/storage. The json files built in
                // initialize() live in the same directory.
                storageDirectoryFile = storageDirectory == null ? new File(computeDefaultLocation()) : storageDirectory.toFile();
            } catch(EventRoutingConfigurationException e) {
                throw new PersistedConfigurationException(e);
            }
            File[] persistentStorageFiles = listPersistentIpStorageFiles(storageDirectoryFile);

            if(log.isDebugEnabled()) {
                printReliableStoragesInfo(persistentStorageFiles);
            }
            // listFiles may return null, for example on an I/O error, so null is treated the same
            // as an empty array.
            if(persistentStorageFiles != null && persistentStorageFiles.length > 0) {
                if(log.isDebugEnabled()) log.debug("There are left events in the storage.");

                this.persistentStorageFiles = persistentStorageFiles;
                return true;
            } else {
                if(log.isDebugEnabled()) log.debug("No persistent IP storages left from the previous run of Digital Event Services to flush.");
            }

            if(log.isDebugEnabled()) log.debug("[end] checkStorageExists");
            return false;
        }

    }

    /**
     * Order matters here. The configuration and its listeners come first, then the subscription id
     * managers, then the In-Process service. The clean-up thread starts last, and STARTED is set
     * without waiting for it.
     */
    public void initialize() throws Exception {
        EventRoutingLoggingUtil.logStarting(log, this);

        // Any state other than STARTED makes checkState reject emits, subscriptions and observer
        // registration while initialization is in progress.
        state = EventRoutingState.STARTING;
        File configurationDirectory = ConfigurationHelper.getConfigurationDirectory();

        this.configuration = PersistedConfigurationFactory.createFilePersistedConfiguration(configurationDirectory);
        this.eventRoutingConfiguration = eventRoutingConfigurationFactory.createEventRoutingConfiguration(configurationDirectory.toPath());
        this.serviceChangeListener = new EventRoutingServiceChangeListenerImpl(this);
        this.configuration.registerServiceChangeListener(this.serviceChangeListener);
        this.runtimeChangeListener = new EventRoutingRuntimeConfigurationListener(this);
        this.configuration.registerRuntimeConfigurationListener(this.runtimeChangeListener);

        File durableSubscriptionIdsFile = Paths.get(configurationDirectory.getAbsolutePath(),
                "DigitalEventServices/runtime/storage",
                DURABLE_SUBSCRIBER_IDS_FILE).toFile();
        this.durableIpSubscriptionsManager = new DurableIpSubscriptionsManager(durableSubscriptionIdsFile);

        File inactiveDurableSubscriptionIdsFile = Paths.get(configurationDirectory.getAbsolutePath(),
                "DigitalEventServices/runtime/storage",
                INACTIVE_SUBSCRIBER_IDS_FILE).toFile();
        this.inactiveSubscriptionsManager = new InactiveSubscriptionsManager(inactiveDurableSubscriptionIdsFile, this);

        addIpService();

        //Start a thread which will check if there are persistent storages to flush out from the previous run and flush out them.
        startCleanUpThread();

        // STARTED is set while the clean-up thread may still be running. Emits then block in
        // assertCleanUpThreadFinished, and subscriptions block in
        // waitInactiveSubscriptionFileProcessed until it has progressed far enough.
        state = EventRoutingState.STARTED;
        EventRoutingLoggingUtil.logStarted(log, this);
    }

    /**
     * Stop Event Routing.
     */
    public void destroy() throws Exception {
        // STOPPING is set first, so new emits and subscriptions fail in checkState. The clean-up
        // thread is awaited before the infrastructures it may be flushing are shut down.
        EventRoutingLoggingUtil.logStopping(log, this);

        state = EventRoutingState.STOPPING;

        //Check if the clean up thread is still alive and if yes, it will wait until its completion.
        assertCleanUpThreadFinished();

        this.configuration.unregisterServiceChangeListener(this.serviceChangeListener);
        for(EventTypeInfrastructure eti : usedEventTypes.values()) {
            eti.shutdown();
        }
        usedEventTypes.clear();

        this.configuration.unregisterRuntimeConfigurationListener(this.runtimeChangeListener);

        synchronized(this.observerWrappers) {
            log.debug("Terminating observers ...");
            // Terminates a snapshot of the set, so the set may change during terminate() without
            // breaking the iteration. A removeObserver call from this same thread can still take
            // the monitor, because it is reentrant.
            SendingObserverWrapper[] observerWrappersArray = this.observerWrappers.toArray(new SendingObserverWrapper[0]);
            for(SendingObserverWrapper observer : observerWrappersArray) {
                try {
                    observer.terminate();
                } catch(Exception e) {
                    log.error("Failed to terminate '" + observer + "'.", e);
                }
            }
        }

        // Collections.synchronizedMap uses the map itself as its lock. Holding it makes the
        // check-then-create in getService and this iteration atomic against other users of
        // services.
        synchronized(this.services) {
            log.debug("Destroying services ...");
            Iterator<Service> servicesIterator = this.services.values().iterator();
            while(servicesIterator.hasNext()) {
                // A service is removed from the map only after its destroy() returns. An exception
                // ends the loop, leaves the remaining services in the map and leaves the state at
                // STOPPING.
                AbstractServiceImpl.class.cast(servicesIterator.next()).destroy();
                servicesIterator.remove();
            }
        }

        state = EventRoutingState.STOPPED;
        EventRoutingLoggingUtil.logStopped(log, this);
    }

    private void lock() {
        this.inactiveSubscriptionLock.lock();
    }

    private void unlock() {
        this.inactiveSubscriptionLock.unlock();
    }

    /**
     * Lock thread which start subscribing before {@link CleanUpThread} finish to process inactive-durable-subscriptions.json file.
     */
    private void waitInactiveSubscriptionFileProcessed() {
        lock();

        try {
            // The loop re-tests canSubscribe after every wake-up, so a spurious wake-up cannot let
            // a subscriber through early. If canSubscribe is already true, the method returns
            // without waiting.
            while (!canSubscribe) {
                // Not yet processed the inactive-durable-subscriptions.json file .
                if(log.isDebugEnabled()) {
                    log.debug("Start waiting for inactive-durable-subscriptions.json to be processed.");
                }
                inactiveSubscriptionFileProcessed.await();
                if(log.isDebugEnabled()) {
                    log.debug("Done waiting for inactive-durable-subscriptions.json to be processed.");
                }
            }
        } catch (InterruptedException e) {

            if(log.isDebugEnabled()) {
                log.debug("Interrupted while waiting for the inactive-durable-subscriptions.json to be processed.");
            }

        } finally {
            unlock();
        }
    }

    @Override
    public InterestList registerSendingObserver(SendingObserver observer, EventType... interestList)
            throws EventRoutingException {
        // Both the varargs array and each element must be non-null. The message names the index of
        // the first null element.
        Assert.notNull(observer, "observer");
        Assert.notNull(interestList, "interestList");
        for (int i = 0; i < interestList.length; i++) {
            Assert.notNull(interestList[i], "interestList[" + i + "]");
        }

        SendingObserverWrapper observerWrapper = null;
        synchronized (this.observerWrappers) {
            // The state is checked while holding observerWrappers. destroy() sets STOPPING before
            // it takes this monitor to terminate observers. So a registration either fails here or
            // is already in the set when destroy() terminates them.
            checkState("registerSendingObserver");

            // Check if the same observer hasn't been registered.
            for (SendingObserverWrapper currentObserverWrapper : this.observerWrappers) {
                // Duplicates are found by equals() on the wrapped observer, so an observer equal
                // to a registered one is rejected.
                if (currentObserverWrapper.getTargetObserver().equals(observer)) {

                    if (log.isDebugEnabled()) {
                        log.debug("Sending observer {} has been already registered.", observer);
                    }

                    throw new EventRoutingException(Messages.getMessage("DEVDERE0025", observer));
                }
            }

            observerWrapper = new SendingObserverWrapper(observer, this);
            this.observerWrappers.add(observerWrapper);
        }

        try {
            observerWrapper.addEventTypes(interestList);

            if (log.isDebugEnabled()) {
                log.debug("Added sending observer {}.", observer);
            }

            return observerWrapper;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to create sending observer {}.", observer, e);
            }

            throw new EventRoutingException(Messages.getMessage("DEVDERE0026", observer), e);
        }
    }

    @Override
    public void emit(Event event) throws EventRoutingException {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling synchronous emit");
        }
        sendEvent(event, null, true);
    }

    @Override
    public void emit(Event event, StreamId streamId) throws EventRoutingException {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling synchronous emit with streamid");
        }
        sendEvent(event, streamId, true);
    }

    @Override
    public void tryEmit(Event event) throws EventRoutingException {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling synchronous tryEmit");
        }
        sendEvent(event, null, false);
    }

    @Override
    public void tryEmit(Event event, StreamId streamId ) throws EventRoutingException{
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling synchronous tryEmit with streamid");
        }
        sendEvent(event, streamId, false);
    }

    @Override
    public void emit(Event event, DeliveryCompleteHandler handler) {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling asynchronous emit");
        }
        sendEventAsync(event, null, handler, true);
    }

    @Override
    public void emit(Event event, StreamId streamId, DeliveryCompleteHandler handler) {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling asynchronous emit with streamid");
        }
        sendEventAsync(event, streamId, handler, true);
    }

    @Override
    public void tryEmit(Event event, DeliveryCompleteHandler handler) {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling asynchronous tryEmit");
        }
        sendEventAsync(event, null, handler, false);
    }

    @Override
    public void tryEmit(Event event, StreamId streamId, DeliveryCompleteHandler handler) {
        if(DEBUG_LOG_ENABLED) {
            log.debug("Calling asynchronous tryEmit with streamid");
        }
        sendEventAsync(event, streamId, handler, false);
    }

    @Override
    public DurableSubscriber subscribeExclusiveDurable(InOrderAckListener listener, ExclusiveDurableParams params)
            throws EventRoutingException {

        // Same order in every subscribe method: license, state, then the wait for the inactive
        // subscription file. The wait happens before the arguments are validated, so invalid
        // arguments are reported only after it.
        checkLicense();
        checkState("subscribeExclusiveDurable");
        waitInactiveSubscriptionFileProcessed();
        Assert.notNull(params, "params");
        Assert.notNull(listener, "listener");
        Assert.notNull(params.getEventType(), "params.eventType");

        checkPublishableType(params.getEventType());
        EventTypeInfrastructure eti = getEventTypeInfrastructure(params.getEventType().getFullyQualifiedName(), params.getStreamId());
        return eti.subscribeExclusiveDurable(listener, params);
    }

    @Override
    public DurableSubscriber subscribeExclusiveDurable(AnyOrderAckListener listener, ExclusiveDurableParams params)
            throws EventRoutingException {

        checkLicense();
        checkState("subscribeExclusiveDurable");
        waitInactiveSubscriptionFileProcessed();
        Assert.notNull(params, "params");
        Assert.notNull(listener, "listener");
        Assert.notNull(params.getEventType(), "params.eventType");

        checkPublishableType(params.getEventType());
        EventTypeInfrastructure eti = getEventTypeInfrastructure(params.getEventType().getFullyQualifiedName(), params.getStreamId());
        return eti.subscribeExclusiveDurable(listener, params);
    }

    @Override
    public DurableSubscriber subscribeSharedDurable(AnyOrderAckListener listener, SharedDurableParams params)
            throws EventRoutingException {

        checkLicense();
        checkState("subscribeSharedDurable");
        waitInactiveSubscriptionFileProcessed();
        Assert.notNull(params, "params");
        Assert.notNull(listener, "listener");
        Assert.notNull(params.getEventType(), "params.eventType");

        checkPublishableType(params.getEventType());
        EventTypeInfrastructure eti = getEventTypeInfrastructure(params.getEventType().getFullyQualifiedName(), params.getStreamId());
        return eti.subscribeSharedDurable(listener, params);
    }

    @Override
    public DurableSubscriber subscribeSerialDurable(AnyOrderAckListener listener, SerialDurableParams params)
            throws EventRoutingException {

        checkLicense();
        checkState("subscribeSerialDurable");
        waitInactiveSubscriptionFileProcessed();
        Assert.notNull(params, "params");
        Assert.notNull(listener, "listener");
        Assert.notNull(params.getEventType(), "params.eventType");
        checkPublishableType(params.getEventType());
        EventTypeInfrastructure eti = getEventTypeInfrastructure(params.getEventType().getFullyQualifiedName(), params.getStreamId());
        return eti.subscribeSerialDurable(listener, params);
    }

    @Override
    public NonDurableSubscriber subscribeExclusiveNonDurable(AutoAckListener listener,
            ExclusiveNonDurableParams params) throws EventRoutingException {

        checkLicense();
        checkState("subscribeExclusiveNonDurable");
        waitInactiveSubscriptionFileProcessed();
        Assert.notNull(params, "params");
        Assert.notNull(listener, "listener");
        Assert.notNull(params.getEventType(), "params.eventType");

        checkPublishableType(params.getEventType());
        EventTypeInfrastructure eti = getEventTypeInfrastructure(params.getEventType().getFullyQualifiedName(), params.getStreamId());
        return eti.subscribeExclusiveNonDurable(listener, params);
    }

    @Override
    public Service getService(String name) throws EventRoutingException {
        synchronized (this.services) {
            if (!this.services.containsKey(name)) {
                try {
                    String serviceTypeName = this.configuration.getServiceTypeName(name);
                    // A name unknown to the persisted configuration yields a null type name and is
                    // rejected here.
                    if (serviceTypeName == null) {
                        throw new EventRoutingException(Messages.getMessage("DEVDERE0060", name));
                    }
                    Object serviceConfig = eventRoutingConfiguration.getService(name);
                    Service service = getService(serviceTypeName, serviceConfig, name);
                    // A service whose initialize() fails is wrapped in
                    // InvalidConfigurationException and is not cached, so the next call with that
                    // name tries again.
                    try {
                        AbstractServiceImpl.class.cast(service).initialize();
                    } catch (Exception e) {
                        throw new InvalidConfigurationException(e);
                    }
                    this.services.put(name, service);
                } catch (PersistedConfigurationException | EventRoutingConfigurationException pce) {
                    throw new InvalidConfigurationException(pce);
                }
            }
            return this.services.get(name);
        }
    }

    @Override
    public Class<?> getServiceConfigurationClass(String name, String serviceTypeName)
            throws EventRoutingException, PersistedConfigurationException {
        ServiceType serviceType = serviceTypeProvider.getServiceTypeForName(serviceTypeName);
        if (serviceType == null) {
            throw new EventRoutingException(Messages.getMessage("DEVDERE0038", serviceTypeName));
        } else {
            return serviceType.getServiceConfigurationObjectClass();
        }
    }

    @Override
    public void removeService(String name) throws Exception {
        synchronized (this.services) {
            if (this.services.containsKey(name)) {
                // destroy() runs before removal. If it throws, the service stays in the map.
                AbstractServiceImpl.class.cast(this.services.get(name)).destroy();
                this.services.remove(name);
            }
        }
    }

    @Override
    public ConcurrentMap<String, EventTypeInfrastructure> getEventTypeInfrastructures() {
        // Returns the live map, not a copy. Changes made through it affect routing.
        return usedEventTypes;
    }

    @Override
    public TypeRepository getTypeRepository() {
        return this.typeRepository;
    }

    @Override
    public Set<SendingObserverWrapper> getObservers() {
        synchronized (this.observerWrappers) {
            // Returns a copy, so callers can iterate it without holding observerWrappers.
            return new HashSet<>(this.observerWrappers);
        }
    }

    @Override
    public void removeObserver(SendingObserverWrapper observer) {
        synchronized (this.observerWrappers) {
            this.observerWrappers.remove(observer);
        }
    }

    @Override
    public IpChannel getIpChannel(String subscriberId, SubscriberInfo subscriberInfo) throws EventRoutingException {
        String eventTypeName = subscriberInfo.getSubscriberParams().getEventType().getFullyQualifiedName();
        StreamId streamId = subscriberInfo.getSubscriberParams().getStreamId();
        return getEventTypeInfrastructure(eventTypeName, streamId).getIpChannel(subscriberId, subscriberInfo);
    }

    @Override
    public DurableIpSubscriptionsManager getDurableIpSubscriptionsManager() {
        return durableIpSubscriptionsManager;
    }

    @Override
    public InactiveSubscriptionsManager getInactiveSubscriptionsManager() {
        return inactiveSubscriptionsManager;
    }

    @Override
    public Object getServiceConfiguration(String serviceName) throws PersistedConfigurationException {
        String serviceTypeName = configuration.getServiceTypeName(serviceName);
        ServiceType serviceType = serviceTypeProvider.getServiceTypeForName(serviceTypeName);
        return this.configuration.getService(serviceName, serviceType.getServiceConfigurationObjectClass());
    }

    /**
     * Sets the {@link ServiceTypeProvider}.
     *
     * @param serviceTypeProvider {@link ServiceTypeProvider} to be set
     */
    public void setServiceTypeProvider(ServiceTypeProvider serviceTypeProvider) {
        if (log.isDebugEnabled()) {
            log.debug("[start] setServiceTypeProvider");
        }
        this.serviceTypeProvider = serviceTypeProvider;
        if (log.isDebugEnabled()) {
            log.debug("[end] setServiceTypeProvider");
        }
    }

    /**
     * Sets the {@link ServiceProviderRegistry}.
     *
     * @param serviceProviderRegistry {@link ServiceProviderRegistry} to be set
     */
    public void setServiceProviderRegistry(ServiceProviderRegistry serviceProviderRegistry) {
        if (log.isDebugEnabled()) {
            log.debug("[start] setServiceProviderRegistry");
        }
        this.serviceProviderRegistry = serviceProviderRegistry;
        if (log.isDebugEnabled()) {
            log.debug("[end] setServiceProviderRegistry");
        }
    }

    /**
     * Sets the {@link Repositories}.
     *
     * @param repositories the {@link Repositories} object to set
     */
    public void setRepositories(Repositories repositories) throws RepositoryException {
        // The repository is wrapped in TypeRepositoryCacheImpl before use. initialize() passes
        // typeRepository to the In-Process service and getService passes it to each created
        // service, so setting it afterwards does not reach them.
        this.typeRepository = new TypeRepositoryCacheImpl(repositories.getTypeRepository());
    }

    /**
     * Sets the {@link EventRoutingConfigurationFactory}.
     *
     * @param eventRoutingConfigurationFactory set value of eventRoutingConfigurationFactory
     */
    public void setEventRoutingConfigurationFactory(EventRoutingConfigurationFactory eventRoutingConfigurationFactory) {
        this.eventRoutingConfigurationFactory = eventRoutingConfigurationFactory;
    }

    /**
     * Builds a new, uninitialized service that is not put into services. compareSourceServices
     * relies on this to get a throwaway instance for an old configuration.
     */
    private Service getService(String serviceTypeName, Object serviceConfig, String name) throws EventRoutingException {
        ServiceProvider serviceProvider = this.serviceProviderRegistry.getServiceProvider(serviceTypeName);
        if (serviceProvider == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to look-up {} implementation of type '{}'.",
                        ServiceProvider.class.getName(),
                        serviceTypeName);
            }

            String message = Messages.getMessage("DEVDERE0000", ServiceProvider.class.getName(), serviceTypeName);
            throw new EventRoutingException(message);
        }

        Service service = serviceProvider.getService(serviceConfig, eventRoutingConfiguration);
        service.setName(name);
        service.setTypeRepository(typeRepository);
        return service;
    }

    private void sendEvent(Event event, StreamId streamId, boolean blockOnQueueFull) throws EventRoutingException {
        checkState(blockOnQueueFull ? "emit" : "tryEmit");
        checkLicense();
        Assert.notNull(event, "event");
        checkPublishableType(event.getTypeDefinition());

        // New events are sent only after the clean-up thread has flushed the leftovers of the
        // previous run, or after the join has timed out.
        assertCleanUpThreadFinished();
        getEventTypeInfrastructure(event.getTypeDefinition().getFullyQualifiedName(), streamId).send(event,
                blockOnQueueFull);
    }

    private void sendEventAsync(Event event, StreamId streamId, DeliveryCompleteHandler handler,
            boolean blockOnQueueFull) {

        Assert.notNull(event, "event");
        Assert.notNull(handler, "handler");
        String s = blockOnQueueFull ? "emit" : "tryEmit";

        // Null event or handler throws to the caller. State, license and publishability failures
        // go to handler.onFailure and return, so the handler never sees a send for a rejected
        // event.
        try {
            checkState(s);
            checkLicense();
            checkPublishableType(event.getTypeDefinition());
        } catch (EventRoutingException erse) {
            handler.onFailure(erse);
            return;
        }

        assertCleanUpThreadFinished();
        getEventTypeInfrastructure(event.getTypeDefinition().getFullyQualifiedName(), streamId).send(event, handler,
                blockOnQueueFull);
    }

    private void checkLicense() throws InvalidLicenseException {
        try {
            LicenseManager.instance().checkLicense();
        } catch (LicenseException e) {
            String message = Messages.getMessage("DEVDERE0071");
            simpleBurstLogger.error(LICENSECHECK, message, e);
            throw new InvalidLicenseException(e);
        }
    }

    private EventTypeInfrastructure getEventTypeInfrastructure(String eventTypeName, StreamId streamId) {
        String key = StreamIdHelper.concat(eventTypeName, streamId);
        EventTypeInfrastructure eti = this.usedEventTypes.get(key);
        // Double-checked creation. The lock-free get serves the common case. The second get under
        // the lock keeps two threads from both creating an infrastructure for one key. init() runs
        // before the instance goes into the map, so other threads never get an uninitialized
        // instance.
        if (eti == null) {
            synchronized (this.usedEventTypes) {
                eti = this.usedEventTypes.get(key);
                if (eti == null) {

                    eti = new EventTypeUsage(eventTypeName, streamId, this);
                    ((EventTypeUsage) eti).init();

                    this.usedEventTypes.putIfAbsent(key, eti);
                }
            }
        }

        return eti;
    }

    private void addIpService() throws Exception {
        IpService ipService = new IpService(this);
        ipService.setTypeRepository(this.typeRepository);
        ipService.initialize();
        this.services.put("In-Process", ipService);
    }

    private String computeDefaultLocation() throws EventRoutingConfigurationException {
        Path configDir = ConfigurationHelper.getConfigurationDirectory().toPath();
        return configDir.resolve("DigitalEventServices/runtime/storage").toString();
    }

    @Override
    public void checkState(String operation) throws EventRoutingStoppedException {
        // INITIAL, STARTING, STOPPING and STOPPED are all rejected. The operation name only goes
        // into the message.
        if (this.state != EventRoutingState.STARTED){
            String message = Messages.getMessage("DEVDERE0002", operation);
            if (log.isDebugEnabled()) {
                log.debug("{} {}", message, this.state);
            }
            throw new EventRoutingStoppedException(message);
        }
    }

    /**
    * Start a thread which will check if there are persistent storages to flush out from the previous run,
    * and flush out them.
    *
    * @throws PersistedConfigurationException if an exception occurs during get a service configuration
    */
    private void startCleanUpThread() throws PersistedConfigurationException {

        if(log.isDebugEnabled()) {
            log.debug("[start] startCleanUpThread");
            log.debug("Starting a thread to prepare the leftovers from previous execution...");
        }

        cleanUpThread = new CleanUpThread();
        cleanUpThread.start();

        if(log.isDebugEnabled()) {
            log.debug("[end] startCleanUpThread");
        }
    }

    /**
     * Find files with persistent storages from the previous run of Digital Event Services.
     * The search is done by filtering file names with IP_STORAGE_FILE_EXT extension.
     *
     * @param storageDirectoryFile the directory where to find files with persistent storages.
     * @return an array of <code>{@link File}</code> objects representing the files with persistent storages.
     */
    private File[] listPersistentIpStorageFiles(File storageDirectoryFile) {
        // A missing storage directory, or a path that is not a directory, yields an empty array,
        // so there is nothing to flush.
        if(storageDirectoryFile.exists() && storageDirectoryFile.isDirectory()) {
            return storageDirectoryFile.listFiles( new FileFilter() {

               @Override
               public boolean accept(File pathname) {
                   return pathname.getName().endsWith(IP_STORAGE_FILE_EXT);
               }
            });
        } else {
            if(log.isDebugEnabled()) log.debug("{} does not exist or is not a directory", storageDirectoryFile);
        }
        return new File[0];
    }

    /**
     * Print all persistent storage files.
     *
     * @param reliableStorageFiles persistent storage files
     */
     private void printReliableStoragesInfo(File[] reliableStorageFiles) {

        StringBuilder output = new StringBuilder();
        output.append('{');
        for(int i = 0; i < reliableStorageFiles.length; i++) {
            output.append(reliableStorageFiles[i].getPath());
            if(i < reliableStorageFiles.length - 1) {
                output.append(", ");
            }
        }
        output.append('}');

        log.debug("Returned reliable storage files: {}", output.toString());
     }

    /**
     * Name of a storage for an event type is an event type name + "-" + stream id + IP_STORAGE_FILE_EXT extension.
     * E.g. a storage name can be "temperature-1.mem" or just "temperature.mem" if a stream identifier has not been configured.
     * This methods convert a storage name to the event type name.
     *
     * @param storageName a storage name with extension -- e.g. "temperature-1.mem"
     * @return the event type name -- e.g. for the above the parameter the event type name will be "temperature"
     */
    public String convertStorageNameToEventTypeName(String storageName) {
        if(storageName != null) {
            int pos = storageName.indexOf(IP_STORAGE_FILE_EXT);
            if(pos != -1) {
                // lastIndexOf('-') searches the whole name, so any '-' is taken as the stream id
                // separator. For "temperature-1.mem", pos is 13 and streamIdPos is 11, giving
                // "temperature". "temperature.mem" has no '-' and gives "temperature" from pos 11.
                // "a-b.mem" gives "a".
                int streamIdPos = storageName.lastIndexOf('-');
                if(streamIdPos != -1) {
                    return storageName.substring(0, streamIdPos);
                }
                return storageName.substring(0, pos);
            }
        }
        return null;
    }

    /**
     * Convert storage name to stream id.
     *
     * @param storageName event type name plus stream id if configured with an extension of IP_STORAGE_FILE_EXT,
     *                    e.g. "temperature-1.mem"
     * @return a stream id -- e.g. from the above given storage name it will return "1"
     * @throws EventRoutingException
     */
    public StreamId convertStorageNameToStreamId(String storageName) throws EventRoutingException {
        if(storageName != null) {
            int streamIdPos = storageName.lastIndexOf('-');
            int pos = storageName.indexOf(IP_STORAGE_FILE_EXT);
            if(pos != -1 && streamIdPos != -1) {
                 // For "temperature-1.mem", streamIdPos is 11 and pos is 13, so the stream id text
                 // is "1". A name without '-' returns null, the same stream id used for a storage
                 // with no stream id. An exception from StreamId.from is caught per file in
                 // flushEventsOnStartup.
                 return StreamId.from(storageName.substring(streamIdPos + 1, pos));
            }
        }
        return null;
    }

    /**
     * Preparation for flushing out the persistent storage.
     * In order to flush the storage, its sending infrastructure will be prepared.
     *
     * @param eventTypeName name of an event type associated with the storage.
     * @param streamId the stream identifier associated with the storage
     * @throws EventRoutingException
     */
    private void prepareFlushing(String eventTypeName, StreamId streamId) throws EventRoutingException {
        EventTypeInfrastructure eventTypeUsage = getEventTypeInfrastructure(eventTypeName, streamId);

        // The infrastructure's own lock is held while its sending side is prepared for the
        // leftover storage.
        eventTypeUsage.lock();
        try {
            eventTypeUsage.prepareSendingInfrastructure(eventTypeName, null);
        } finally {
            eventTypeUsage.unlock();
        }
    }

    /**
     * Assert that the clean up thread is finished.
     * <P>
     * If the clean up thread is not finished, i.e. it is not <code>null</code> then this thread will wait
     * until the clean up thread is finished or is interrupted.
     */
    private synchronized void assertCleanUpThreadFinished() {
        if(cleanUpThread != null) {
            if(log.isDebugEnabled()) {
                log.debug("The clean up thread is still alive.");
            }

            try {
                //join this thread to the clean up thread until the clean up thread finishes
                 if(log.isDebugEnabled()) {
                     log.debug("Joining the clean up thread...");
                 }

                // Waits at most CLEAN_UP_THREAD_JOIN_TIMEOUT (20000 ms). Once join returns, the
                // reference is cleared whether or not the thread has ended, so only the first
                // caller waits. The method is synchronized, so concurrent callers queue behind
                // that wait and then find null.
                cleanUpThread.join(CLEAN_UP_THREAD_JOIN_TIMEOUT);

                //the clean up thread completed its job; reset it.
                cleanUpThread = null;

                if(log.isDebugEnabled()) {
                    log.debug("The clean up thread completed.");
                }
            } catch (InterruptedException ie) {
                if(log.isDebugEnabled()) {
                    log.debug("Interrupted while waiting for the clean up thread to complete.", ie);
                }
                log.error(Messages.getMessage("DEVDERE0001"));
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Check if the configuration of the inactive subscribers has changed.
     * If they cannot be recreate, then mbeans in monitoring will be created, but not connected to any receiver.
     * All the subscribers cannot receive until the source service is changed.
     */
    private void compareConfigurationOfInactiveSubscribers() {
        List<InactiveSubscriptionsEventTypeEntry> inactiveSubscriptionsEventTypes = null;
        try {
            // An empty file means nothing to compare. A read failure is logged and nothing is
            // compared. A failure on one entry is logged and the others still run. Nothing
            // escapes, so CleanUpThread always reaches the signal.
            if (inactiveSubscriptionsManager.isFileEmpty()) {
                if(log.isDebugEnabled()) {
                    log.debug("There are no inactive subscribers.");
                }
                return;
            }
            inactiveSubscriptionsEventTypes = inactiveSubscriptionsManager.getEventTypeEntries();
        } catch (Exception e) {
            log.error(Messages.getMessage("DEVDERE0120", inactiveSubscriptionsManager.getJsonFile()), e);
            return;
        }

        for (InactiveSubscriptionsEventTypeEntry eventTypeEntry : inactiveSubscriptionsEventTypes) {
            try {
                compareSourceServices(eventTypeEntry);
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0121", eventTypeEntry.getName()), e);
            }
        }
    }

    /**
     * Check if previous source service and current source service are same. If not, recreate a corresponding receiver if needed.
     *
     * @throws Exception if the source services cannot be compared or the subscriptions cannot be recreated
     */
    private void compareSourceServices(InactiveSubscriptionsEventTypeEntry eventTypeEntry) throws Exception {
        String eventTypeNameWithStreamId = eventTypeEntry.getName();
        String oldSourceServiceName = eventTypeEntry.getSourceServiceName();
        ServiceEntry currentSourceService = configuration.getSourceService(eventTypeNameWithStreamId);

        String eventTypeName = StreamIdHelper.extractEventTypeName(eventTypeNameWithStreamId);
        StreamId streamId = StreamIdHelper.extractStreamId(eventTypeNameWithStreamId);

        ReceivingInfrastructure receivingInfrastructure = getEventTypeInfrastructure(eventTypeName, streamId).getReceivingInfrastructure();

        //Source service was not defined for this event type and now it is defined.
        if(oldSourceServiceName == null) {
            // No source service was recorded before. Subscriptions are created only if one is
            // configured now. The MBean is added either way, possibly with a null service entry.
            if(currentSourceService != null) {
                receivingInfrastructure.createInactiveSubscriptions(currentSourceService.getServiceName());
            }
            receivingInfrastructure.addInactiveSubscribersMbean(eventTypeName, currentSourceService);
            return;
        }

        //Source service was removed for this event type.
        if (currentSourceService == null) {
            // The source service was removed. Its subscriptions are dropped, and the stored source
            // service for the event type is deleted.
            receivingInfrastructure.removeInactiveSubscriptions(oldSourceServiceName);
            inactiveSubscriptionsManager.deleteSourceService(eventTypeName);
        } else if (!oldSourceServiceName.equals(currentSourceService.getServiceName())) {
            recreateDurableIfNeeded(eventTypeName, oldSourceServiceName, currentSourceService, receivingInfrastructure);
        } else if (!currentSourceService.isInProcess() && !compareConfigurationsObject(eventTypeName, currentSourceService)) {
            String sourceServiceType = eventTypeEntry.getSourceServiceType();
            Class<?> serviceConfigurationClass = getServiceConfigurationClass(oldSourceServiceName, sourceServiceType);
            Object sourceServiceConfiguration = eventTypeEntry.getSourceServiceConfiguration(serviceConfigurationClass);
            Service service = getService(sourceServiceType, sourceServiceConfiguration, oldSourceServiceName);
            receivingInfrastructure.removeInactiveSubscriptions(service);
            receivingInfrastructure.createInactiveSubscriptions(currentSourceService.getServiceName());
        }

        receivingInfrastructure.addInactiveSubscribersMbean(eventTypeName, currentSourceService);
    }

    /**
     * Keeps the inactive subscriptions if the new source service has the same configuration,
     * otherwise recreates them for the new source service.
     */
    private void recreateDurableIfNeeded(String eventTypeName, String oldSourceServiceName, ServiceEntry currentSourceService,
            ReceivingInfrastructure receivingInfrastructure) throws IOException, PersistedConfigurationException, EventRoutingException {

        // Can durable be recreated
        if (!currentSourceService.isInProcess() && !"In-Process".equals(oldSourceServiceName)
                && compareConfigurationsObject(eventTypeName, currentSourceService)) {
            // The subscriptions stay in place, and only the stored source service name is updated.
            inactiveSubscriptionsManager.setSourceServiceName(eventTypeName, currentSourceService.getServiceName());

        } else {
            receivingInfrastructure.removeInactiveSubscriptions(oldSourceServiceName);
            receivingInfrastructure.createInactiveSubscriptions(currentSourceService.getServiceName());
        }
    }

    /**
     * Compare configuration of old source service and configuration of current source service.
     *
     * @return {@code true} if equals, otherwise {@code false}
     * @throws PersistedConfigurationException
     * @throws IOException
     * @throws EventRoutingException
     */
    private boolean compareConfigurationsObject(String eventTypeName, ServiceEntry currentSourceService)
            throws PersistedConfigurationException, IOException, EventRoutingException {
        String currentSourceServiceName = currentSourceService.getServiceName();
        String serviceTypeName = configuration.getServiceTypeName(currentSourceServiceName);
        if (serviceTypeName == null) {
            throw new EventRoutingException(Messages.getMessage("DEVDERE0060", currentSourceServiceName));
        }
        Class<?> serviceConfigClass = getServiceConfigurationClass(currentSourceServiceName, serviceTypeName);
        Object serviceConfig = configuration.getService(currentSourceServiceName, serviceConfigClass);
        // Equality comes from the configuration class's equals(). The stored configuration is the
        // receiver, so a missing stored configuration fails here rather than comparing unequal.
        return inactiveSubscriptionsManager.getSourceServiceConfiguration(eventTypeName).equals(serviceConfig);
    }

    public void setPersistedConfiguration(PersistedConfiguration conf) {
        this.configuration = conf;
    }

    public void setEventRoutingConfiguration(EventRoutingConfiguration conf) {
        this.eventRoutingConfiguration = conf;
    }

    /* Getters for tests */

    /**
     * @return {@code true} if a started sending route exists for the given destination service
     */
    boolean existsStartedSendingRouteForDestinationService(String eventTypeName, StreamId streamId,
            String destinationServiceName) {
        // Like the other test helpers, this goes through getEventTypeInfrastructure, which creates
        // and initializes an infrastructure when none exists for the key.
        AbstractRoute sendingRoute = ((EventTypeUsage) getEventTypeInfrastructure(eventTypeName, streamId))
                .getSendingRouteForDestinationService(destinationServiceName);
        return sendingRoute != null && sendingRoute.getState() == LifeCycle.State.STARTED;
    }

    /**
     * A helper method for getting a session of the sender positioned on a destination to send to.
     */
    nSession getUmSenderSession(EventType eventType, String destinationServiceName)
            throws ReflectiveOperationException {
        Service service = getServiceTest(destinationServiceName);

        // Reads private fields by name. Renaming "session", "umSession" or "reconnectThread" in
        // the sender and receiver classes breaks these helpers at run time.
        Field sessionField = service.getClass().getDeclaredField("session");
        sessionField.setAccessible(true);
        return (nSession) sessionField.get(service);
    }

    /**
     * A helper method for getting a session of the receiver associated with a subscriber with given {@code subscriberId}
     * on a source to consume from.
     *
     * @throws ReflectiveOperationException
     */
    nSession getUmReceiverSession(EventType eventType, String subscriberId) throws ReflectiveOperationException {
        // A null stream id means these helpers only reach the infrastructure for the event type
        // without a stream id.
        EventTypeUsage etu = (EventTypeUsage) getEventTypeInfrastructure(eventType.getFullyQualifiedName(), null);
        Receiver receiver = etu.getReceiverForSubscriberId(subscriberId);

        Field sessionField = receiver.getClass().getDeclaredField("umSession");
        sessionField.setAccessible(true);
        return (nSession) sessionField.get(receiver);
    }

    Thread getUmReceiverReconnectThread(EventType eventType, SubscriberObserver observer)
            throws ReflectiveOperationException {
        EventTypeUsage etu = (EventTypeUsage) getEventTypeInfrastructure(eventType.getFullyQualifiedName(), null);
        Receiver receiver = etu.getReceiverForObserver(observer);

        Field reconnectThreadField = receiver.getClass().getDeclaredField("reconnectThread");
        reconnectThreadField.setAccessible(true);
        return (Thread) reconnectThreadField.get(receiver);
    }

    IpStorage getIpStorage(EventType eventType, StreamId streamId) {
        return getEventTypeInfrastructure(eventType.getFullyQualifiedName(), streamId).getIpStorage();
    }

    long getIpStorageSize(EventType eventType, StreamId streamId, boolean reliable) {
        return getIpStorage(eventType, streamId).getCurrentSize(reliable);
    }

    long getIpStorageCapacity(EventType eventType, boolean reliable) {
        return getIpStorage(eventType, null).getCapacity(reliable);
    }

    Sender getSender(EventType eventType, StreamId streamId, String destinationService) {
        return ((EventTypeUsage) getEventTypeInfrastructure(eventType.getFullyQualifiedName(), streamId))
                .getSenderForDestinationService(destinationService);
    }

    Service getServiceTest(String name) {
        return this.services.get(name);
    }

    Map<String, Service> getServicesTest() {
        return this.services;
    }

    List<String> getDurableIpSubscriptions(String eventTypeName) throws IOException {
        return this.durableIpSubscriptionsManager.getDurableSubscriptionIds(eventTypeName);
    }

    /**
     *
     * @return PersistedConfiguration
     */
    @Override
    public PersistedConfiguration getPersistedConfiguration() {
        return configuration;
    }

     public EventRoutingConfiguration getEventRoutingConfiguration() {
        return this.eventRoutingConfiguration;
    }

    /**
     * Check that event type is publishable.
     *
     * @throws EventRoutingException it the type is not publishable
     */
    private void checkPublishableType(EventType eventType) throws EventRoutingException {
        if (!eventType.getEventTypeInfo().isPublishable()) {
            throw new NotPublishableException(Messages.getMessage("DEVDERE0100", eventType.getFullyQualifiedName()));
        }
    }

}
