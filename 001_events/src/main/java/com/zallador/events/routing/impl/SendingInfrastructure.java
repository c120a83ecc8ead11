package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.EventLike;
import com.zallador.events.common.EventException;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.InvalidConfigurationException;
import com.zallador.events.routing.InvalidEventException;
import com.zallador.events.routing.NoDestinationServicesException;
import com.zallador.events.routing.StorageEmptyHandler;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.configuration.ChangedEventTypeEntry;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.impl.ip.InactiveDurableSubscriberIpStorageReader;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.StopOption;
import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfoLike;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryNotUniqueException;
import com.zallador.events.type.repository.TypeRepository;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that takes care for storing and sending Event objects. It contains a single (for all destination services)
 * IpStorage or each single sending route if storing is not needed.
 */
public class SendingInfrastructure
        implements StorageEmptyHandler {

    /**
     * Logger for the class.
     */
    private static final Logger log = LoggerFactory.getLogger(SendingInfrastructure.class);
    /**
     * PersistedConfiguration object.
     */
    private PersistedConfiguration configuration;
    /**
     * Send routes map.
     */
    private Map<String, AbstractRoute> sendingRoutes = new HashMap<>();

    /**
     * This is set only while events left in the storage are drained before non-queued sending. It
     * is cleared in onStorageEmpty or when routes stop.
     */
    private AutoclosableRoute autoclosableRoute;
    /**
     * List of destination services entries.
     */
    private volatile List<ServiceEntry> destinationServices = new ArrayList<>();
    /**
     * UseLocalStoreAndForwardQueue enum.
     */
    private UseLocalStoreAndForwardQueue useLocalStoreAndForwardQueue = UseLocalStoreAndForwardQueue.YES;
    /**
     * IpStorage object.
     */
    private IpStorage ipStorage;
    /**
     * Boolean showing whether the event type is reliable or not.
     */
    private Boolean isPersistent;
    private String eventTypeName;
    private StreamId streamId;

    private EventTypeInfrastructure eti;
    private EventRoutingInternal eventRouting;

    /**
     * This is either the shared storage or the last non-queued sender created.
     */
    private EventSender eventSender;

    /**
     * True after the storage was shut down empty, which suppresses the draining route.
     */
    private boolean noLeftEvents;

    private StorageEmptyHandler storageEmptyHandler;

    /**
     * @param eti              EventTypeInfrastructure object.
     * @param eventTypeName    event type name.
     * @param streamId         stream id.
     * @param configuration    configuration object.
     * @param eventRouting     eventRouting object.
     * @param storageEmptyHandler StorageEmptyHandler object.
     */
    public SendingInfrastructure(EventTypeInfrastructure eti, String eventTypeName, StreamId streamId, PersistedConfiguration configuration, EventRoutingInternal eventRouting, StorageEmptyHandler storageEmptyHandler) {
        this.eti = eti;
        this.eventTypeName = eventTypeName;
        this.streamId = streamId;
        this.configuration = configuration;
        this.eventRouting = eventRouting;
        this.storageEmptyHandler = storageEmptyHandler;
    }

    /**
     * Send event.
     *
     * @param event           the event to be emitted.
     * @param shouldRedeliver flag that says if event should be redelivered if the sending of the event fails
     * @throws com.zallador.events.routing.EventRoutingException when an error happens.
     */
    void send(Event event, boolean shouldRedeliver) throws EventRoutingException {
        try {
            eventRouting.checkState(shouldRedeliver ? "emit" : "tryEmit");
            checkEventId(event);
            prepareSendingInfrastructure(event.getTypeDefinition());

            // This runs before handing the event to the sender, so stored leftovers are read out
            // before this event is sent.
            waitForAutoclosableRoute(shouldRedeliver);

            eventSender.send(event, shouldRedeliver);
        } catch (NoDestinationServicesException ndse) {
            log.debug(ndse.getLocalizedMessage());
        }
    }

    /**
     * Asynchronously send an event.
     *
     * @param event           the event to send.
     * @param handler         handler for success and failure for asynchronous sending.
     * @param shouldRedeliver flag that says if event should be redelivered if the sending of the event fails
     */
    void send(Event event, DeliveryCompleteHandler handler, boolean shouldRedeliver) {

        try {
            eventRouting.checkState(shouldRedeliver ? "emit" : "tryEmit");
            checkEventId(event);
            prepareSendingInfrastructure(event.getTypeDefinition());

            waitForAutoclosableRoute(shouldRedeliver);

            eventSender.sendAsync(event, handler, shouldRedeliver);
        } catch (NoDestinationServicesException ndse) {
            // With no destination services, the handler is still told success, although nothing
            // was sent.
            log.debug(ndse.getLocalizedMessage());
            handler.onSuccess();
        } catch (EventRoutingException e) {
            handler.onFailure(e);
        } catch (Exception e) {
            log.debug("Failed to send event asynchronously.", e);
            Exception wrapper = new EventRoutingException(Messages.getMessage("DEVDERE0035"), e);
            handler.onFailure(wrapper);
        }
    }

    @SuppressWarnings("squid:SkipLockPairCheck")
    private void waitForAutoclosableRoute(boolean shouldRedeliver) throws EventRoutingException {
        // This only applies while stored events are being drained by the draining route. tryEmit
        // fails fast if that route's sender reported an error. emit blocks until the route has
        // stopped.
        if (autoclosableRoute != null) {
            Exception exception = autoclosableRoute.getDestinationServiceSenderException();
            if (!shouldRedeliver && exception != null) {
                throw new EventRoutingException(exception);
            }
            autoclosableRoute.waitForRouteStopped();
        }
    }

    /**
     * Shutdown the ipStorage (set from EventRouting).
     */
    void shutDown() {
        // A stop failure is only logged. The field is cleared anyway, and the routes are left as
        // they are.
        stopIpStorage(ipStorage);
        ipStorage = null;
    }

    /**
     * Reads UseLocalStoreAndForwardQueue from the ET infrastructure.
     *
     * @throws com.zallador.events.routing.EventRoutingException when an error happens.
     */
    private void setUseLocalStoreAndForwardQueue() throws EventRoutingException {
        useLocalStoreAndForwardQueue = eti.getUseLocalStoreAndForwardQueue();
    }

    /**
     * Prepare the Sending infrastructure for send.
     *
     * @param eventTypeName eventType name.
     * @param variantKey    variant key.
     * @throws com.zallador.events.routing.EventRoutingException                                              when an error happens.
     * @throws com.zallador.events.routing.InvalidConfigurationException when the configuration is not valid.
     */
    void prepareSendingInfrastructure(String eventTypeName, String variantKey) throws EventRoutingException, InvalidConfigurationException {
        // Idempotent
        if (sendingInfrastructureExists()) {
            return;
        }

        if (variantKey != null) {
            eti.checkEventTypeVariant(eventTypeName, variantKey);
        } else {
            eti.checkEventType(eventTypeName);
        }

        // The destination list is read again after the listener is registered, and the stored list
        // comes from that second read.
        if (readDestinationServices().isEmpty()) {
            throw new NoDestinationServicesException("No destination services have been configured for event type '" + eventTypeName + "'.");
        }

        try {
            eti.addListenerIfAbsent();
        } catch (PersistedConfigurationException pce) {
            log.debug("Failed to register a listener for event type '{}'.", eventTypeName, pce);
            throw new EventRoutingException(Messages.getMessage("DEVDERE0013", eventTypeName), pce);
        }
        destinationServices = readDestinationServices();
        setUseLocalStoreAndForwardQueue();

        try {
            // The storage is created before the routes, because queued routes read from it and it
            // becomes the event sender.
            if (useLocalStoreAndForwardQueue.equals(UseLocalStoreAndForwardQueue.YES)) {
                createIpStorage(destinationServices);
            }

            // in case of both, SR + IPS create a SendingRoute and a IpStorage
            // in case of only SR, create only SendingRoute.
            createSendingRoutes(destinationServices);
        } catch (EventRoutingRuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new EventRoutingException(e);
        }
    }

    /**
     * This is the factory for the storage. The caller starts and configures the returned instance.
     */
    protected IpStorage createIpStorage(String location, TypeRepository typeRepository, String eventTypeName,
                                        StreamId streamId, boolean persistent, Lock lock) throws Exception {
        return new IpStorage(location, typeRepository, eventTypeName, streamId, persistent, lock);
    }

    /**
     * The destination services are read fresh from the configuration, not taken from the field.
     */
    void createIpStorageIfNecessary() throws Exception {
        if (ipStorage == null) {
            createIpStorage(readDestinationServices());
        }
    }

    /**
     * Create route for every destination service - can be IPS or Non-queued route.
     *
     * @param destinationServices list of ServiceEntry objects.
     * @throws com.zallador.events.routing.EventRoutingException when an error happens.
     */
    void createSendingRoutes(List<ServiceEntry> destinationServices) throws EventRoutingException {
        try {
            // In-process services get no route and no MBean update.
            for (ServiceEntry service : destinationServices) {
                if (!eti.isInProcessService(service)) {
                    if (useLocalStoreAndForwardQueue.equals(UseLocalStoreAndForwardQueue.YES)) {
                        createQueuedSendingRoute(service.getServiceName());
                    } else {
                        createNonQueuedSendingRoute(service.getServiceName());
                    }
                    eti.updateServiceMBeanUsage(service);
                }
            }
        } catch (Exception e) {
            String message = Messages.getMessage("DEVDERE0018", destinationServices);
            if (log.isDebugEnabled()) {
                log.debug(message, e);
            }
            // don't leave a partially-initialized list of routes
            for (ServiceEntry service : destinationServices) {
                AbstractRoute sendingRoute = sendingRoutes.get(service.getServiceName());
                if (sendingRoute != null) {
                    try {
                        sendingRoute.stop();
                        sendingRoutes.remove(service.getServiceName());
                    } catch (Exception e1) {
                        log.error(Messages.getMessage("DEVDERE0019", sendingRoute), e1);
                    }
                }
            }
            throw new EventRoutingException(message, e);
        }
    }

    /**
     * Create non-queued route for send.
     *
     * @param destinationServiceName destination service name.
     * @throws Exception when an error happens.
     */
    private void createNonQueuedSendingRoute(String destinationServiceName) throws Exception {
        // The draining route must exist before the non-queued route starts, so that send() waits
        // on it.
        createAutoclosableRouteIfNeeded(destinationServiceName);
        AbstractRoute sendingRoute = new NonQueuedSendingRoute(destinationServiceName, eventTypeName, streamId, eventRouting, eti.getLock());
        sendingRoute.start();
        sendingRoutes.put(destinationServiceName, sendingRoute);
        // Each non-queued route replaces eventSender, so with several services the last one
        // created is the sender.
        eventSender = new NonQueuedEventSender(sendingRoute, isCurrentEventTypePersistent());
        if (log.isDebugEnabled()) {
            log.debug("Created Non-queued sending route for eventType {}", StreamIdHelper.concat(eventTypeName, streamId));
        }
    }

    /**
     * The draining route is created only if the storage was not just shut down empty and the
     * storage directory holds at least one ".mem" file. It reads with a reader id equal to the
     * service name, and registers this object to be told when the storage is empty.
     */
    private void createAutoclosableRouteIfNeeded(String destinationServiceName) throws Exception {
        if (noLeftEvents || !checkForStorage()) {
            return;
        }
        createIpStorageIfNecessary();
        if (log.isDebugEnabled()) {
            log.debug("Creating sending route to read events left in the storage before switching to non-queued route.");
        }
        autoclosableRoute = new AutoclosableRoute(destinationServiceName, destinationServiceName, eventTypeName,
                                                  streamId, eventRouting, ipStorage, this, eti.getLock());
        autoclosableRoute.start();
    }

    /**
     * Create queued route for send.
     *
     * @param destinationServiceName destination service name.
     * @param ipStorageReaderId             IpStorageReader id.
     * @param hashKey                hash key.
     * @throws Exception when an error happens.
     */
    void createQueuedSendingRoute(String destinationServiceName, String ipStorageReaderId, String hashKey,
                                  SenderCreatedListener senderCreatedListener) throws Exception {
        // create queued route reading from ipStorage.
        AbstractRoute sendingRoute = new SendingRoute(destinationServiceName, ipStorageReaderId, eventTypeName, streamId, eventRouting, ipStorage, senderCreatedListener, eti.getLock());
        sendingRoute.start();
        sendingRoutes.put(hashKey, sendingRoute);
        eventSender = ipStorage;
        if (log.isDebugEnabled()) {
            log.debug("Created Queued sending route for eventType {}", StreamIdHelper.concat(eventTypeName, streamId));
        }
    }

    /**
     * Create queued route for send.
     *
     * @param destinationServiceName destination service name.
     * @throws Exception when an error happens.
     */
    private void createQueuedSendingRoute(String destinationServiceName) throws Exception {
        createQueuedSendingRoute(destinationServiceName,destinationServiceName,destinationServiceName,null);
    }

    private boolean checkForStorage() throws Exception {
        if (log.isDebugEnabled()) {
            log.debug("[start] checkForStorage");
        }
        // A null listFiles result, from an I/O error, counts as no storage.
        String storageLocation = getStorageLocation();
        File[] reliableStorageFiles = listReliableIpStorageFiles(new File(storageLocation));
        if (reliableStorageFiles != null && reliableStorageFiles.length > 0) {
            return true;
        }
        if (log.isDebugEnabled()) {
            log.debug("No reliable IP storages found.");
        }
        return false;
    }

    /**
     * Return storage dir.
     *
     * @return storage dir name.
     */
    private String getStorageLocation() throws InvalidConfigurationException {
        Path locationPath;
        try {
            locationPath = configuration.getRuntimeConfiguration().getStorageLocationPath();
        } catch (PersistedConfigurationException e) {
            throw new InvalidConfigurationException(e);
        }
        // Without a configured path, the default is "DigitalEventServices/runtime/storage" under
        // the configuration location.
        return locationPath == null ? computeDefaultIpStorageLocation() : locationPath.toString();
    }

    /**
     * Return array of reliable files from the storage dir.
     *
     * @return file array , empty if directory doesnt exist.
     */
    private File[] listReliableIpStorageFiles(File storageDirectoryFile) {
        if (storageDirectoryFile.exists() && storageDirectoryFile.isDirectory()) {
            return storageDirectoryFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().endsWith(".mem");
                }
            });
        } else {
            if (log.isDebugEnabled()) {
                log.debug("{} does not exist or is not a directory", storageDirectoryFile);
            }
            return new File[0];
        }
    }

    /**
     * Updates the storage capacities if there is a storage.
     *
     * @param properties Properties with new values.
     */
    void updateIpStorageCapacities(Map<String, Object> properties) {
        // Without a storage, the new capacities are ignored.
        if (ipStorage != null) {
            ipStorage.update(properties);
        }
    }

    /**
     * Start sending route for given service name.
     *
     * @param serviceName service name.
     */
    void startSendingRouteForService(String serviceName) {
        // This does nothing without a storage, which includes all of non-queued mode.
        if (ipStorage != null) {
            try {
                // This list shadows the field. The catch below clears the field, not this list.
                List<ServiceEntry> destinationServices = getDestinationServicesWithName(serviceName);
                createSendingRoutes(destinationServices);
            } catch (Exception e) {
                // Clearing the field makes updateDestinationServices return early until the
                // infrastructure is prepared again.
                destinationServices.clear();
                log.error(Messages.getMessage("DEVDERE0015"), e);
            }
        }
    }

    /**
     * Start sending routes for given destination services.
     *
     * @param services destination services.
     * @throws Exception when an error happens.
     */
    void startSendingRoutesForServices(List<ServiceEntry> services) throws Exception {
        if (ipStorage == null && useLocalStoreAndForwardQueue.equals(UseLocalStoreAndForwardQueue.YES)) {
            createIpStorage(services);
        }
        try {
            createSendingRoutes(services);
        } catch (Exception e) {
            destinationServices.clear();
            log.error(Messages.getMessage("DEVDERE0015"), e);
        }
    }

    /**
     * Stop sending route for given service.
     *
     * @param serviceName service name.
     * @throws Exception when an error happens.
     */
    void stopSendingRouteForService(String serviceName, StopOption... stopOptions) throws Exception {
        // The service match ignores case, but the route map lookup in stopSendingRoute is
        // case-sensitive. Stopping any single service also stops and drops the draining route.
        if (sendingInfrastructureExists() && usesDestinationService(serviceName)) {
            stopSendingRoute(serviceName, stopOptions);
            if (autoclosableRoute != null) {
                autoclosableRoute.stop();
                autoclosableRoute = null;
            }
        }
    }

    /**
     * Stop sending route for given service.
     *
     * @param serviceName service name.
     * @throws Exception when an error happens.
     */
    void stopSendingRoute(String serviceName, StopOption... stopOptions) throws Exception {
        AbstractRoute sendingRoute = sendingRoutes.get(serviceName);
        if (sendingRoute != null) {
            sendingRoute.stop(stopOptions);
            sendingRoutes.remove(serviceName);
            if (log.isDebugEnabled()) {
                log.debug("The sending route for eventType {} was stopped", StreamIdHelper.concat(eventTypeName, streamId));
            }
        }
    }

    /**
     * Stop all sending routes.
     */
    void stopAllSendingRoutes() {
        // clear and destroy stopped route Map
        for (Map.Entry<String, AbstractRoute> routeEntry : sendingRoutes.entrySet()) {
            // A route whose stop fails is logged and still dropped from the map. The draining
            // route is kept if its stop throws. The storage itself is left running.
            try {
                routeEntry.getValue().stop();
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0105"), e);
            }
        }
        sendingRoutes.clear();
        if (autoclosableRoute != null) {
            try {
                autoclosableRoute.stop();
                autoclosableRoute = null;
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0135"), e);
            }
        }
        // With no sender and no routes, the next send rebuilds the infrastructure, unless the only
        // destination is in-process.
        eventSender = null;
    }

    /**
     * Get ipStorage.
     *
     * @return IpStorage .
     */
    IpStorage getIpStorage() {
        return ipStorage;
    }

    /**
     * Whether events of the current event type are sent persistently; calculated once and cached.
     *
     * @return boolean value.
     * @throws com.zallador.events.routing.configuration.PersistedConfigurationException when an error happens.
     * @throws com.zallador.events.routing.EventRoutingException                                             when an error happens.
     */
    boolean isCurrentEventTypePersistent() throws PersistedConfigurationException, EventRoutingException {
        // Null means not computed yet. The first call may query the type repository and updates
        // the info MBean. Later calls return the cached value.
        if (isPersistent == null) {
            isPersistent = calculateDeliveryMode();
        }
        return isPersistent;
    }

    /**
     * Calculate the delivery mode.
     *
     * @return true if events are sent persistently.
     * @throws com.zallador.events.routing.EventRoutingException when an error happens.
     */
    boolean calculateDeliveryMode(EventTypeSettings eventTypeSettings) throws EventRoutingException {
        boolean persistent;
        // An explicit BestEffort or Reliable setting wins. Missing settings, a missing
        // reliability, or any other value fall back to the DeliveryQoS declared in the type
        // repository.
        if (eventTypeSettings != null) {
            EventTypeSettings.EventTypeReliability eventTypeReliability = eventTypeSettings.getReliability();
            if (eventTypeReliability != null) {
                switch (eventTypeReliability) {
                    case BestEffort:
                        persistent = false;
                        break;
                    case Reliable:
                        persistent = true;
                        break;
                    default:
                        persistent = isEventTypeReliable();
                }
            } else {
                persistent = isEventTypeReliable();
            }
        } else {
            persistent = isEventTypeReliable();
        }
        // The MBean is updated on every call, not only on the first.
        eti.setDeliveryModeInInfoMBean(persistent);
        return persistent;
    }

    /**
     * Get Route for destination service by key.
     *
     * @param destinationServiceName destination service name.
     * @return Route.
     */
    AbstractRoute getSendingRouteForDestinationService(String destinationServiceName) {
        return sendingRoutes.get(destinationServiceName);
    }

    /**
     * Get sender for destination service by key.
     *
     * @param destinationServiceName destination service name.
     * @return sender.
     */
    Sender getSenderForDestinationService(String destinationServiceName) {
        // The cast follows the current mode. The map entry must exist and be of the matching route
        // type, or this throws.
        if (UseLocalStoreAndForwardQueue.YES.equals(useLocalStoreAndForwardQueue)) {
            return ((SendingRoute) sendingRoutes.get(destinationServiceName)).getDestinationServiceSender();
        } else {
            return ((NonQueuedSendingRoute) sendingRoutes.get(destinationServiceName)).getDestinationServiceSender();
        }
    }

    /**
     * Update sending routes according to the changed number of destination services.
     *
     * @param changes change set for the inspected event type.
     * @throws Exception when an error happens.
     */
    void updateDestinationServices(ChangedEventTypeEntry changes) throws Exception {
        // An empty list means prepareSendingInfrastructure has not run or a route start failed and
        // cleared it. Either way there are no routes to adjust.
        if (destinationServices.isEmpty()) {
            if(log.isDebugEnabled()) {
                log.debug("Sending infrastructutre has not been prepared therefore no routes needs to be updated.");
            }
            return;
        }
        // A service present both before and after the change, compared by exact name, goes to
        // doNothingList if the queue mode is unchanged. If the mode changed, its route is stopped
        // but the service stays in startList, so it is rebuilt for the new mode. Example: before
        // [A, B], after [B, C], mode unchanged: A is stopped completely, C is started, B is
        // untouched, and the result is [B, C]. With the mode changed, B is also stopped and
        // restarted.
        List<ServiceEntry> startList = new ArrayList<>(changes.getDestinationServiceEntriesAfter());
        List<ServiceEntry> stopList = new ArrayList<>(destinationServices);
        List<ServiceEntry> doNothingList = new ArrayList<>();
        List<ServiceEntry> stopOnlyServices = new ArrayList<>();

        // remove from both start/stop lists destination services with the same name (before and after)
        for (Iterator<ServiceEntry> startIt = startList.iterator(); startIt.hasNext();) {
            ServiceEntry startService = startIt.next();
            for (Iterator<ServiceEntry> stopIt = stopList.iterator(); stopIt.hasNext();) {
                ServiceEntry stopService = stopIt.next();
                if (startService.getServiceName().equals(stopService.getServiceName())) {
                    if (useLocalStoreAndForwardQueueChanged(changes)) {
                        stopOnlyServices.add(stopService);
                        stopIt.remove();
                    } else {
                        doNothingList.add(startService);
                        startIt.remove();
                        stopIt.remove();
                    }
                    break;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("stopList: {}", stopList);
            log.debug("stopOnlyServices: {}", stopOnlyServices);
            log.debug("startList: {}", startList);
            log.debug("doNothingList: {}", doNothingList);
        }

        // The order matters: stop old routes, maybe shut down the storage, switch the mode, then
        // start. startSendingRoutesForServices picks storage creation and route kind from the mode
        // field, so the mode must be switched first.
        for (ServiceEntry se : stopList) {
            stopSendingRouteForService(se.getServiceName(), SenderStopOption.COMPLETELY_REMOVE_SERVICE);
        }
        for (ServiceEntry se : stopOnlyServices) {
            stopSendingRouteForService(se.getServiceName());
        }
        stopStorageIfNeeded(changes);
        useLocalStoreAndForwardQueue = changes.getUseLocalStoreAndForwardQueueAfter();
        startSendingRoutesForServices(startList);

        for (ServiceEntry se : doNothingList) {
            eti.updateServiceMBeanUsage(se);
        }

        // doNothingList is a fresh local list, so appending startList to it does not touch the
        // change set. The volatile field is then pointed at it.
        destinationServices = doNothingList;
        destinationServices.addAll(startList);
    }

    /**
     * Enum constants are singletons, so the identity comparison is exact.
     */
    private boolean useLocalStoreAndForwardQueueChanged(ChangedEventTypeEntry changes) {
        return changes.getUseLocalStoreAndForwardQueueBefore() != changes.getUseLocalStoreAndForwardQueueAfter();
    }

    private void stopStorageIfNeeded(ChangedEventTypeEntry changes) throws IOException {
        // This is reset on every update. It is true only when switching to non-queued mode with an
        // empty storage. Then the storage is stopped and the next non-queued route skips the
        // draining route.
        noLeftEvents = false;
        if (changes.getUseLocalStoreAndForwardQueueAfter() == UseLocalStoreAndForwardQueue.NO && shouldStopIpStorage()) {
            if(log.isDebugEnabled()) {
                log.debug("There are no events left in the storage. Stopping it now...");
            }
            shutDown();
            noLeftEvents = true;
        }
    }

    private boolean shouldStopIpStorage() throws IOException {
        return ipStorage != null && ipStorage.size() == 0L;
    }

    /**
     * Get list of destination services.
     *
     * @return copy of ServiceEntry list.
     */
    List<ServiceEntry> getDestinationServices() {
        return new ArrayList<>(destinationServices);
    }

    boolean usesDestinationService(String serviceName) {
        for (ServiceEntry se : destinationServices) {
            if (se.getServiceName().equalsIgnoreCase(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter for isPersistent.
     *
     * @return isPersistent.
     */
    public Boolean getIsPersistent() {
        return isPersistent;
    }

    /**
     * Setter for isPersistent.
     *
     * @param isPersistent isPersistent.
     */
    public void setIsPersistent(Boolean isPersistent) {
        this.isPersistent = isPersistent;
        // eventSender must be set, which means the infrastructure is prepared, or this throws.
        eventSender.setPersistentMode(isPersistent);
    }

    /**
     * The check needs storage or non-queued mode, plus at least one route to an out-of-process
     * service. The in-process-only branch also sets eventSender to the storage field, which is
     * null in non-queued mode.
     */
    private boolean sendingInfrastructureExists() {
        if (ipStorage != null || useLocalStoreAndForwardQueue.equals(UseLocalStoreAndForwardQueue.NO)) {
            for (AbstractRoute sendingRoute : sendingRoutes.values()) {
                if (!ReceivingInfrastructureUtils.isInProcessService(sendingRoute.getServiceName())) {
                    return true;
                }
            }
            // case: the only destination service is InProcess
            if (destinationServices.size() == 1 && destinationServices.get(0).isInProcess()) {
                eventSender = ipStorage;
                return true;
            }
        }
        return false;
    }

    private void checkEventId(Event event) throws EventRoutingException {
        try {
            // Reliable events must carry an event id other than the default value.
            if (isCurrentEventTypePersistent() &&
                EventLike.STRING_DEFAULT_VALUE.equals(event.getEventId())) {
                if(log.isDebugEnabled()) {
                    log.debug("Event of type '{}' is sent as reliable, but does not contain a valid event id.", eventTypeName);
                }
                throw new InvalidEventException(Messages.getMessage("DEVDERE0043", eventTypeName));
            }
        } catch (EventException | PersistedConfigurationException e) {
            throw new EventRoutingException(e);
        }
    }

    private void prepareSendingInfrastructure(EventType eventType) throws EventRoutingException, InvalidConfigurationException {
        prepareSendingInfrastructure(eventType.getFullyQualifiedName(), eventType.getVariantKey());
    }

    private List<ServiceEntry> readDestinationServices() throws InvalidConfigurationException {
        try {
            return configuration.getDestinationServices(eventTypeName);
        } catch (PersistedConfigurationException pce) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to retrieve destination services for event type '{}'.", eventTypeName, pce);
            }
            throw new InvalidConfigurationException(Messages.getMessage("DEVDERE0017", eventTypeName), pce);
        }
    }

    private void createIpStorage(List<ServiceEntry> destinationServices) throws Exception {
        if (ipStorage == null) {
            // check for storage settings, use default if not set.
            Map<String, Object> properties;
            try {
                // throws PCE and IOException
                properties = calculateIpStorageProperties(destinationServices);
            } catch (PersistedConfigurationException | IOException e) {
                throw new InvalidConfigurationException(e);
            }

            // get storage location from the Persisted configuration , if null we set it to the default loc.
            String location = getStorageLocation();

            // The storage is started first, then configured, then given the inactive readers, and
            // only then becomes the sender.
            if (ipStorage == null) {
                ipStorage = createIpStorage(location,eventRouting.getTypeRepository(), eventTypeName, streamId,
                                            isCurrentEventTypePersistent(), eti.getLock());
                ipStorage.start();
                ipStorage.update(properties);
                addInactiveDurableIpSubscribersToIpStorage();
                eventSender = ipStorage;
            }
        }
    }

    /**
     * Calculates IP storage properties from runtime configuration and event type settings
     *
     * @return IP storage properties map
     * @throws Exception when the configuration cannot be read.
     */
    private Map<String, Object> calculateIpStorageProperties(Collection<ServiceEntry> destinationServices) throws Exception {
        // Capacities come from the runtime defaults unless the event type sets them, where -1
        // means unset. Example: default on-disk 1000 with type value -1 gives 1000; with type
        // value 500 it gives 500.
        Map<String, Object> properties = new HashMap<>();

        // add some props from runtime configuration
        RuntimeConfiguration runtimeConfig = configuration.getRuntimeConfiguration();
        properties.put("syncBatchSize", runtimeConfig.getSyncBatchSize());
        properties.put("syncTimeout", runtimeConfig.getSyncTimeout());

        // set default configured values for on disk/in memory capacity
        long onDiskCapacity = runtimeConfig.getDefaultOnDiskCapacityAsLong();
        long inMemoryCapacity = runtimeConfig.getDefaultInMemoryCapacityAsLong();

        // override default capacity values with values set for the specific event type set
        EventTypeSettings etSettings = configuration.getEventTypes().getEventTypeSettings(eventTypeName);
        if (etSettings != null) {
            long evenTypeOnDiskCapacity = etSettings.getOnDiskCapacityAsLong();
            if (evenTypeOnDiskCapacity != -1) {
                onDiskCapacity = evenTypeOnDiskCapacity;
            }
            long eventTypeInMemoryCapacity = etSettings.getInMemoryCapacityAsLong();
            if (eventTypeInMemoryCapacity != -1) {
                inMemoryCapacity = eventTypeInMemoryCapacity;
            }
        }
        properties.put("onDiskCapacity", onDiskCapacity);
        properties.put("inMemoryCapacity", inMemoryCapacity);

        // Only reliable types list their readers: out-of-process service names plus durable IP
        // subscriber ids. The key is left out if the list is empty.
        if (isCurrentEventTypePersistent()) {
            Collection<String> reliableServices = new ArrayList<>();
            destinationServices.forEach(service -> {
                 if (!eti.isInProcessService(service)) {
                     reliableServices.add(service.getServiceName());
                 }
            });
            // add all reliable subscribers
            Collection<String> durableSubscriberIds = eventRouting.getDurableIpSubscriptionsManager()
                    .getDurableSubscriptionIds(StreamIdHelper.concat(eventTypeName,streamId));
            if (durableSubscriberIds != null) {
                for (String durableSubscriberId : durableSubscriberIds) {
                    reliableServices.add(ReceivingInfrastructureUtils.generateIpSubscriberId(durableSubscriberId));
                }
            }
            if (!reliableServices.isEmpty()) {
                properties.put("reliableIpStorageReaders", reliableServices);
            }
        }
        return properties;
    }

    private String computeDefaultIpStorageLocation() {
        Path configDir = configuration.getLocation();
        return configDir.resolve("DigitalEventServices/runtime/storage").toString();
    }

    private void addInactiveDurableIpSubscribersToIpStorage() throws IOException {
        Collection<String> durableSubscriberIds = eventRouting.getDurableIpSubscriptionsManager()
                .getDurableSubscriptionIds(StreamIdHelper.concat(eventTypeName, streamId));
        if (durableSubscriberIds != null) {
            for (String durableSubscriberId : durableSubscriberIds) {
                // One inactive reader per durable subscription id, using the same id form as in
                // reliableIpStorageReaders.
                InactiveDurableSubscriberIpStorageReader reader = new InactiveDurableSubscriberIpStorageReader();
                reader.setId(ReceivingInfrastructureUtils.generateIpSubscriberId(durableSubscriberId));
                ipStorage.addIpStorageReader(reader);
            }
        }
    }

    /**
     * Destroy ipStorage if not null.
     *
     * @param storage IpStorage to destroy.
     */
    private void stopIpStorage(IpStorage storage) {
        if (storage != null) {
            try {
                storage.stop();
            } catch (Exception e) {
                log.error(Messages.getMessage("DEVDERE0104", eventTypeName), e);
            }
        }
    }

    /**
     * Calculates the delivery mode from the settings of the current event type.
     *
     * @return true if events are sent persistently.
     * @throws PersistedConfigurationException if reading configuration fails.
     * @throws EventRoutingException           if reading eventTypes.
     */
    private boolean calculateDeliveryMode() throws PersistedConfigurationException, EventRoutingException {
        //get event settings for event name, if not null we get the routing.
        return calculateDeliveryMode(configuration.getEventTypes().getEventTypeSettings(eventTypeName));
    }

    /**
     * Returns the EventType corresponding to the (fully qualified ) name passed in.
     *
     * @param eventTypeName the name of the EventType
     * @return The EventType object
     * @throws EventRoutingException If an exception occurs when reading the object from the TypeRepository.
     */
    private EventType getEventTypeFromName(String eventTypeName) throws EventRoutingException {
        TypeRepository typeRepository = eventRouting.getTypeRepository();
        try {
            try {
                // For a variant type, any variant is returned, namely the first. If there are no
                // variants, the method returns null, and the type then counts as not reliable.
                return typeRepository.getUniqueEventType(eventTypeName);
            } catch (RepositoryNotUniqueException rnue) {
                // event type is not unique - so it is a variant - return any type
                List<EventType> eventTypes = null;
                eventTypes = typeRepository.getEventTypeVariants(eventTypeName);
                if (eventTypes != null && !eventTypes.isEmpty()) {
                    return eventTypes.get(0);
                }
            }
        } catch (RepositoryException re) {
            log.debug("Failed to look-up event type '" + eventTypeName + "'.");
            throw new EventRoutingException(Messages.getMessage("DEVDERE0014", eventTypeName), re);
        }
        return null;
    }

    /**
     * Returns true if the EventType has DeliveryQoS.RELIABLE, otherwise false.
     *
     * @return Indication whether the EventType has DeliveryQoS.RELIABLE
     * @throws EventRoutingException If the EventType could not be found in the TypeRepository
     */
    private boolean isEventTypeReliable() throws EventRoutingException {
        EventType eventType = getEventTypeFromName(eventTypeName);
        return eventType != null && eventType.getEventTypeInfo().getDeliveryQoS() == EventTypeInfoLike.DeliveryQoS.RELIABLE;
    }

    /**
     * The result holds at most one entry, the first case-insensitive match.
     */
    private List<ServiceEntry> getDestinationServicesWithName(String serviceName) {
        List<ServiceEntry> destServicesWithName = new ArrayList<>();
        for (ServiceEntry se : destinationServices) {
            if (se.getServiceName().equalsIgnoreCase(serviceName)) {
                destServicesWithName.add(se);
                break;
            }
        }
        return destServicesWithName;
    }

    @Override
    public void onStorageEmpty() {
        // The owner is notified before the draining route is cleared. After that, sends no longer
        // wait.
        storageEmptyHandler.onStorageEmpty();
        autoclosableRoute = null;
    }
}
