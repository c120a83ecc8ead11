/*
 * Wraps a SendingObserver and pushes it aggregated RoutingStatus objects built from the
 * ServiceStatus reports of every destination service its event types route to. addEventTypes and
 * removeEventTypes keep eventTypeToServicesMap, the per-pair connection flags and the service
 * observer registrations in step. Service connections are initialized only after the wrapper's
 * monitor is released. notify(String, ServiceStatus) handles start-up until every event type and
 * service pair has reported connected, after which notify(ServiceStatus) takes over. The inner
 * listener applies configuration changes to an event type's destination services, and terminate
 * removes everything and blocks later add and remove calls.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.InterestList;
import com.zallador.events.routing.ObserverTerminatedException;
import com.zallador.events.routing.RoutingStatus;
import com.zallador.events.routing.SendingObserver;
import com.zallador.events.routing.ServiceStatus;
import com.zallador.events.routing.ServiceStatusObserver;
import com.zallador.events.routing.configuration.ChangedEventTypeEntry;
import com.zallador.events.routing.configuration.EventTypeChangeListener;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.service.AbstractServiceImpl;
import com.zallador.events.routing.service.Service;
import com.zallador.events.type.EventType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendingObserverWrapper implements ServiceStatusObserver, InterestList {

    private static final Logger log = LoggerFactory.getLogger(SendingObserverWrapper.class);

    /**
     * Joins an event type name and a service id into a sender key, so "a.B" and "svc1" give
     * "a.B_svc1"; the configuration listener builds the same key with a literal "_".
     */
    private static final String SENDER_SEPARATOR = "_";

    /**
     * Receives each aggregated status through notifyQuietly, which logs its runtime exceptions
     * instead of passing them on.
     */
    private SendingObserver observer;

    /**
     * Latest status per service id; entries are dropped when no event type references the service
     * any more, and the whole map is replaced when a configuration change both keeps and adds
     * services.
     */
    private Map<String, ServiceStatus> serviceIdToServiceStatusMap = new HashMap<>();

    /**
     * Keys form the interest list; each value is the service names from the persisted
     * configuration, in configuration order, and getAllServices unions all values.
     */
    private Map<EventType, List<String>> eventTypeToServicesMap = new HashMap<>();

    /**
     * Sender key to whether a connected status has arrived for that pair; any false value holds
     * back notify(ServiceStatus), and all true values make notify(String, ServiceStatus) return
     * early.
     */
    private Map<String, Boolean> firstConnectedNotificationReceivedMap = new HashMap<>();

    private EventRoutingInternal eventRouting;

    /**
     * Set in terminate's finally block; once set, both notify methods return early and add or
     * remove calls throw.
     */
    private boolean terminated;

    /**
     * Size of senders at the end of the last accepted per-event-type notification, so a repeated
     * status is still forwarded when it added a new sender.
     */
    private int previousSenderSize;

    private EventTypeChangeListenerImpl listener;
    /**
     * Last aggregate built by notify(String, ServiceStatus); it is the base for the next one and
     * is cleared whenever an event type is removed.
     */
    private RoutingStatus lastRoutingStatus;
    /**
     * Sender keys seen so far, whether connected or not; replaced with an empty set on each
     * service removal from configuration.
     */
    private Set<String> senders = new HashSet<String>();

    public SendingObserverWrapper(SendingObserver observer, EventRoutingInternal eventRouting) {
        this.observer = observer;
        this.eventRouting = eventRouting;

        // The listener registers with the configuration per event type name, only when
        // addEventTypes adds that name.
        listener = new EventTypeChangeListenerImpl(eventRouting.getPersistedConfiguration());
        log.debug("Created {} as a wrapper of {}.", this, observer);
    }

    @Override
    public synchronized void notify(ServiceStatus newStatus) {
        if (terminated) {
            return;
        }
        // Records the "In-Process" service before the gate below, so it counts toward the size
        // check at once.
        checkServices(newStatus);

        // Don't replace the status with the latest until the initial status
        // has been obtained for all senders.
        if (firstConnectedNotificationReceivedMap.containsValue(false)) {
            return;
        }

        // The previous status returned by put is what the repeat check compares against.
        ServiceStatus oldStatus = serviceIdToServiceStatusMap.put(newStatus.getId(), newStatus);

        dumpStatusInfo(newStatus, oldStatus);

        // A status with the same connected flag and the same exception class, or both without an
        // exception, is a repeat and sends nothing.
        if (oldStatus != null && oldStatus.isConnected() == newStatus.isConnected()) {
            if (isDisconnectedExceptionSame(oldStatus, newStatus)) {
                return;
            }
        }

        // Compared by count only; with two referenced services and one stored status nothing is
        // sent yet.
        if (serviceIdToServiceStatusMap.size() == getAllServices().size()) {
            Map<EventType, List<ServiceStatus>> notification = new HashMap<>();
            for (Map.Entry<EventType, List<String>> eventTypeToServiceIds : eventTypeToServicesMap.entrySet()) {
                List<ServiceStatus> statuses = new ArrayList<>();
                for (String id : eventTypeToServiceIds.getValue()) {
                    statuses.add(serviceIdToServiceStatusMap.get(id));
                }
                notification.put(eventTypeToServiceIds.getKey(), statuses);
            }
            // Each event type maps to its services' statuses in the order of its service list.
            notifyQuietly(new RoutingStatusImpl(notification));
        }
    }

    @Override
    public synchronized void notify(String eventTypeName, ServiceStatus newStatus) {

        // With no pairs at all allSendersConnected is false, so this path still runs.
        if (terminated || allSendersConnected()) {
            return;
        }

        // Requires the event type to be on the interest list and the service to be referenced by
        // any event type, not necessarily this one.
        if (!interrestedInEventTypeAndService(eventTypeName, newStatus.getId())) {
            return;
        }
        if (newStatus.isConnected()) {
            firstConnectedNotificationReceivedMap.put(getSenderName(eventTypeName, newStatus.getId()), true);
        }

        // Added even for a disconnected status, so shouldSendNotification counts pairs that have
        // reported at all.
        senders.add(getSenderName(eventTypeName, newStatus.getId()));

        // For "In-Process" this is always null, so such a status is never dropped as a repeat
        // here.
        ServiceStatus oldStatus = getOldStatus(newStatus);

        if (oldStatus != null && oldStatus.isConnected() == newStatus.isConnected()) {
            // A repeat is dropped only if it added no new sender since the previous call.
            if (isDisconnectedExceptionSame(oldStatus, newStatus) && senders.size() == previousSenderSize ) {
                return;
            }
        }
        dumpStatusInfo(newStatus, oldStatus);

        if (serviceIdToServiceStatusMap.size() == getAllServices().size()) {

            // Starts from the previous aggregate, so with event types A and B a status for A
            // replaces A's list while B keeps its earlier list.
            Map<EventType, List<ServiceStatus>> notification = initializeNotification();

            lastRoutingStatus = new RoutingStatusImpl (createNotification(eventTypeName, notification));

            // Pushed when the seen senders match the flagged pairs in number, or every configured
            // pair appears in senders.
            if(senders.size()==firstConnectedNotificationReceivedMap.size() || shouldSendNotification())
                notifyQuietly(lastRoutingStatus);
        }
        previousSenderSize = senders.size();
    }

    private String getSenderName(String eventTypeName, String serviceId) {
        return eventTypeName+ SENDER_SEPARATOR +serviceId;
    }

    /**
     * Mutates and returns the given map, replacing the list of every EventType whose fully
     * qualified name matches, so all variants sharing a name are refreshed.
     */
    private Map<EventType, List<ServiceStatus>> createNotification(String eventTypeName, Map<EventType, List<ServiceStatus>> notification) {
        for (Map.Entry<EventType, List<String>> eventTypeToServiceIds : eventTypeToServicesMap.entrySet()) {
            if (eventTypeToServiceIds.getKey().getFullyQualifiedName().equals(eventTypeName)) {
                List<ServiceStatus> statuses = new ArrayList<>();
                for (String id : eventTypeToServiceIds.getValue()) {
                    statuses.add(serviceIdToServiceStatusMap.get(id));
                }
                notification.put(eventTypeToServiceIds.getKey(), statuses);
            }
        }
        return notification;

    }
    /**
     * First call gives every event type an empty list; later calls copy the previous map, whose
     * lists are replaced rather than changed by createNotification.
     */
    private Map<EventType, List<ServiceStatus>> initializeNotification() {
        Map<EventType, List<ServiceStatus>> notification;

        if (lastRoutingStatus == null) {
            notification = new HashMap<>();
            for (Map.Entry<EventType, List<String>> eventTypeToServiceIds : eventTypeToServicesMap.entrySet()) {
                notification.put(eventTypeToServiceIds.getKey(), new ArrayList<>());
            }
        } else {
            notification = new HashMap<>(lastRoutingStatus.getEntries());
        }
        return notification;
    }

    private boolean interrestedInEventTypeAndService(String eventTypeName, String serviceName) {
        for (EventType eventType : eventTypeToServicesMap.keySet()) {
            if (eventType.getFullyQualifiedName().equals(eventTypeName) && getAllServices().contains(serviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when at least one pair exists and every pair has reported connected.
     */
    private boolean allSendersConnected() {
        return !firstConnectedNotificationReceivedMap.isEmpty() && !firstConnectedNotificationReceivedMap.containsValue(false);
    }

   /**
    * True only if every configured event type and service pair has a sender key; with no event
    * types it returns true.
    */
   private boolean shouldSendNotification() {
        for (Map.Entry<EventType, List<String>> eventType : eventTypeToServicesMap.entrySet()) {
            for (String service : eventType.getValue()) {
                if(!senders.contains(getSenderName(eventType.getKey().getFullyQualifiedName(), service))){
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void addEventTypes(EventType... eventTypes) throws EventRoutingException {

        Set<Service> servicesToInit = new HashSet<>();
        synchronized (this) {
            // Throws ObserverTerminatedException after terminate.
            checkStatus("addEventTypes");

            // Snapshot used later to find services that become referenced only through this call.
            Set<String> servicesBefore = getAllServices();
            dumpState("[before] addEventTypes", servicesBefore);

            PersistedConfiguration persistedConfiguration = eventRouting.getPersistedConfiguration();

            try {

                // Checks every given type before any change, so a type that is already present
                // rejects the call before anything is registered.
                for (EventType eventType : eventTypes) {
                    if (eventTypeToServicesMap.containsKey(eventType)) {
                        throw new EventRoutingException(Messages.getMessage("DEVDERE0052", eventType, observer));
                    }
                }

                for (EventType eventType : eventTypes) {

                    // Catches a type listed twice in the same call, since its first occurrence has
                    // already been put.
                    if (eventTypeToServicesMap.containsKey(eventType)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Event type '{}' has been already added to the interest list of '{}'.", eventType, observer);
                        }
                        throw new EventRoutingException(Messages.getMessage("DEVDERE0052", eventType, observer));
                    }
                    // register configuration listener
                    listener.addEventType(eventType);

                    List<String> eventTypeServices = new ArrayList<>();
                    // The empty list is put first and filled through the same reference below.
                    eventTypeToServicesMap.put(eventType, eventTypeServices);

                    List<ServiceEntry> destinationServices = persistedConfiguration.getDestinationServices(eventType
                                                                                                .getFullyQualifiedName());
                    for (ServiceEntry service : destinationServices) {
                        eventTypeServices.add(service.getServiceName());
                        // Each new pair starts as false, which holds back notify(ServiceStatus)
                        // until that pair reports connected.
                        firstConnectedNotificationReceivedMap.put(getSenderName(eventType.getFullyQualifiedName(), service.getServiceName()), false);
                    }
                }

                Set<String> servicesAfter = getAllServices();
                dumpState("[after] addEventTypes", servicesAfter);

                // Only services not referenced before get this wrapper as observer and an
                // initialization; a service already used by another event type is left alone.
                for (String serviceName : servicesAfter) {
                    if (!servicesBefore.contains(serviceName)) {
                        Service service = eventRouting.getService(serviceName);
                        service.addObserver(this);

                        // this service need to be initialized
                        servicesToInit.add(service);
                    }
                }
            } catch (Exception e) {
                // Any exception here, including the EventRoutingException thrown above, is
                // rethrown wrapped in a new EventRoutingException.
                throw new EventRoutingException(e);
            }
        }

        // synchronously initialize services after the synchronized block

        try {
            for (Service service : servicesToInit) {
                // The cast requires AbstractServiceImpl; any other Service implementation fails
                // with ClassCastException, which is wrapped like other failures.
                AbstractServiceImpl.class.cast(service).initializeConnection();
            }
        } catch (Exception e) {
            throw new EventRoutingException(e);
        }
    }

    @Override
    public synchronized void removeEventTypes(EventType... eventTypes) throws EventRoutingException {

        checkStatus("removeEventType");
        try {
            Set<String> servicesBefore = getAllServices();

            dumpState("[before] removeEventTypes", servicesBefore);

            for (EventType eventType : eventTypes) {

                if (!eventTypeToServicesMap.containsKey(eventType)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Event type '{}' is not present the interest list of '{}'.", eventType, observer);
                    }
                    throw new EventRoutingException(Messages.getMessage("DEVDERE0056", eventType, observer));
                }

                for(String serviceName : eventTypeToServicesMap.get(eventType)) {
                    // Flags are removed using the service list before the entry itself is removed.
                    firstConnectedNotificationReceivedMap.remove(getSenderName(eventType.getFullyQualifiedName(), serviceName));
                }
                // unregister configuration listener
                listener.removeEventType(eventType);

                eventTypeToServicesMap.remove(eventType);
                // Forces the next start-up aggregate to be rebuilt from empty lists.
                lastRoutingStatus = null;
            }

            Set<String> servicesAfter = getAllServices();

            // Detaches only services referenced before but not after, and drops their stored
            // status.
            for (String service : servicesBefore) {
                if (!servicesAfter.contains(service)) {
                    serviceIdToServiceStatusMap.remove(service);
                    eventRouting.getService(service).removeObserver(this);
                }
            }
            dumpState("[after] removeEventTypes", servicesAfter);
        } catch (Exception e) {
            throw new EventRoutingException(e);
        }

    }

    @Override
    public synchronized void terminate() throws EventRoutingException {
        if (terminated) {
            return;
        }
        log.debug("{} is terminating...", this);

        eventRouting.removeObserver(this);
        try {
            // The array is a snapshot, needed because removeEventTypes removes from the same map
            // it would otherwise be iterating.
            removeEventTypes(eventTypeToServicesMap.keySet().toArray(new EventType[eventTypeToServicesMap.size()]));
        } finally {
            terminated = true;
        }
    }

    /**
     * The method is intended to be invoked in order to reset the configured service.
     *
     * @param serviceName
     *            the name of the service that should be reset
     * @throws Exception
     *             thrown in case of service resetting error
     */
    public void resetService(String serviceName) throws Exception {

        Service newService = null;
        synchronized (this) {
            // Only a service referenced by some event type is reset.
            if (getAllServices().contains(serviceName)) {
                // service has to be reseted
                log.debug("{} is reseting service {}...", this, serviceName);

                Service service = eventRouting.getService(serviceName);
                // The old instance is detached first so it sends no more statuses to this wrapper.
                service.removeObserver(this);

                // Pushes a synthetic disconnected status through notify, which re-enters the
                // monitor already held; nothing is sent if the service has no stored status.
                sendDisconnectedServiceStatus(serviceName);

                // create a new instance of a service
                newService = eventRouting.getService(serviceName);
                // This instance gets the observer and is initialized once the monitor is released.
                newService.addObserver(this);
            }
        }
        // synchronously initialize service outside a synchronized block
        if (newService != null) {
            AbstractServiceImpl.class.cast(newService).initializeConnection();
        }
    }

    public SendingObserver getTargetObserver() {
        return observer;
    }

    @Override
    public String toString() {
        return "SendingObserverWrapper@" + Integer.toHexString(hashCode());
    }

    /**
     * Returns a new set each call, so duplicates across event types count once and changes to it
     * do not touch the map.
     */
    private Set<String> getAllServices() {
        Set<String> allServices = new HashSet<>();
        eventTypeToServicesMap.values().forEach(services -> allServices.addAll(services));
        return allServices;
    }

    private void sendDisconnectedServiceStatus(final String service) {
        // Does nothing without a stored status, since the last connect time comes from it.
        final ServiceStatus serviceStatus = serviceIdToServiceStatusMap.get(service);
        if (serviceStatus == null) {
            if (log.isDebugEnabled()) {
                log.debug("There is no status for service:" + service);
            }
            return;
        }
        final Instant disconnectTime = Instant.now();
        final Instant lastConnectedTime = serviceStatus.getConnectTime();
        // Goes through the normal repeat check, so if the stored status is already disconnected
        // without an exception nothing is sent.
        notify(new ServiceStatus() {

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            public String getId() {
                return service;
            }

            @Override
            public Exception getException() {
                return null;
            }

            @Override
            public Instant getDisconnectTime() {
                return disconnectTime;
            }

            @Override
            public Instant getConnectTime() {
                return lastConnectedTime;
            }
        });
    }

    /**
     * Runtime exceptions from the observer are logged, not passed on, so the notify call that
     * triggered it still finishes.
     */
    private void notifyQuietly(RoutingStatus status) {
        log.debug("Pushing routing status {}...", status);
        try {
            observer.notify(status);
        } catch (RuntimeException re) {
            log.error(Messages.getMessage("DEVDERE0009", observer), re);
        }
    }

    private void checkStatus(String operation) throws ObserverTerminatedException {
        if (terminated) {
            throw new ObserverTerminatedException(Messages.getMessage("DEVDERE0044", operation));
        }
    }

    private void checkServices(ServiceStatus serviceStatus) {

      // The first "In-Process" status is stored with sender key "In-Process_In-Process"; later
      // ones are not stored here.
      if(serviceStatus.getId().equals("In-Process")) {
           if(!serviceIdToServiceStatusMap.containsKey(serviceStatus.getId())) {
               serviceIdToServiceStatusMap.put(serviceStatus.getId(), serviceStatus);
               senders.add(getSenderName(serviceStatus.getId(), serviceStatus.getId()));
           }
      }
    }
    private void dumpStatusInfo(ServiceStatus newStatus, ServiceStatus oldStatus) {
        if (log.isDebugEnabled()) {
            log.debug("{} received a notification from service {}: ", this, newStatus.getId());
            log.debug("old status: {}", toString(oldStatus));
            log.debug("new status: {}", toString(newStatus));
        }
    }

    private void dumpState(String operation, Set<String> services) {
        dumpState(this, operation, services);
    }

    /**
     * Builds the multi-line dump only when debug logging is on.
     */
    private void dumpState(Object object, String operation, Set<String> services) {
        if (log.isDebugEnabled()) {
            StringBuilder result = new StringBuilder(object.toString())
                                                                       .append(' ').append(operation)
                                                                       .append(System.lineSeparator());
            result.append("eventTypeToServicesMap: {");
            Iterator<Map.Entry<EventType, List<String>>> iterator = eventTypeToServicesMap.entrySet()
                                                                                       .iterator();
            while (iterator.hasNext()) {
                Map.Entry<EventType, List<String>> entry = iterator.next();
                result.append(entry.getKey().getFullyQualifiedName())
                      .append('=')
                      .append(entry.getValue());
                if (iterator.hasNext()) {
                    result.append(' ')
                          .append(',');
                }
            }

            result.append('}')
                  .append(System.lineSeparator())
                  .append("services: ")
                  .append(services)
                  .append(System.lineSeparator())
                  .append("serviceIdToServiceStatusMap:")
                  .append(System.lineSeparator())
                  .append(" [")
                  .append(System.lineSeparator());
            for (ServiceStatus status : serviceIdToServiceStatusMap.values()) {
                result.append("  ")
                      .append(toString(status))
                      .append(System.lineSeparator());
            }
            result.append(" ]");
            log.debug(result.toString());
        }
    }

    private String toString(ServiceStatus status) {
        // Null-safe, because the first status for a service has no previous one.
        if (status == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder(status.getId());
        result.append(" (connectTime=")
              .append(status.getConnectTime())
              .append(", disconnectTime=")
              .append(status.getDisconnectTime())
              .append(", exception=")
              .append(status.getException())
              .append(')');
        return result.toString();
    }

    /**
     * Find if oldStatus exception and new status exception type is the same. @return true if same or false
     * otherwise
     */
    private boolean isDisconnectedExceptionSame(ServiceStatus oldStatus, ServiceStatus newStatus) {
        Exception oldStatusException = oldStatus.getException();
        Exception newStatusException = newStatus.getException();
        if (oldStatusException == null && newStatusException == null) {
            return true;
        } else if (oldStatusException != null && newStatusException != null) {
            // Only classes are compared, so two IOExceptions with different messages count as the
            // same, while one exception and one null do not.
            if (oldStatusException.getClass()
                                  .equals(newStatusException.getClass())) {
                return true;
            }
        }
        return false;
    }
    private ServiceStatus getOldStatus(ServiceStatus newStatus) {
        // Every id except "In-Process" is stored here and its previous status returned.
        if("In-Process".equals(newStatus.getId())) {
            return null;
        }
        else {
            return   serviceIdToServiceStatusMap.put(newStatus.getId(), newStatus);
        }
    }

    /**
     * Groups EventType variants by fully qualified name so the configuration listener is
     * registered once per name and unregistered when the last variant goes.
     */
    private class EventTypeChangeListenerImpl implements EventTypeChangeListener {

        private Map<String, List<EventType>> eventTypeNameToVariantsMap = new HashMap<>();
        private PersistedConfiguration configuration;

        public EventTypeChangeListenerImpl(PersistedConfiguration configuration) {
            this.configuration = configuration;
        }

        public void addEventType(EventType eventType) throws PersistedConfigurationException {

            String eventTypeName = eventType.getFullyQualifiedName();
            if (!eventTypeNameToVariantsMap.containsKey(eventTypeName)) {
                eventTypeNameToVariantsMap.put(eventTypeName, new ArrayList<>());
                // Registered only on the first variant of a name; later variants are just added to
                // the list.
                configuration.registerEventTypeChangeListener(eventTypeName, this);
                log.debug("[{}] registered event type change listener for event type {}.", SendingObserverWrapper.this, eventTypeName);
            }
            eventTypeNameToVariantsMap.get(eventTypeName)
                                              .add(eventType);
        }

        public void removeEventType(EventType eventType) {

            String eventTypeName = eventType.getFullyQualifiedName();
            List<EventType> variants = eventTypeNameToVariantsMap.get(eventTypeName);
            // Callers pass only types already added; removeEventTypes checks this before calling.
            variants.remove(eventType);
            if (variants.isEmpty()) {
                eventTypeNameToVariantsMap.remove(eventTypeName);
                configuration.unregisterEventTypeChangeListener(eventTypeName, this);
                log.debug("[{}] unregistered event type change listener for event type {}.", SendingObserverWrapper.this, eventTypeName);
            }
        }

        /**
         * Settings changes do not affect routing status.
         */
        @Override
        public void onSettingsChanged(EventTypeSettings newSettings, EventTypeSettings oldSettings) {
            // do nothing
        }

        @Override
        public void onEventTypeChanged(ChangedEventTypeEntry changes) {
            List<ServiceEntry> unsubscribeList = new ArrayList<>(changes.getDestinationServiceEntriesBefore());
            List<ServiceEntry> subscribeList = new ArrayList<>(changes.getDestinationServiceEntriesAfter());
            boolean isThereNewServices = false;
            boolean isThereOldServices = false;

            // Names present in both lists are removed from both, leaving removals in
            // unsubscribeList and additions in subscribeList; before [s1, s2] and after [s2, s3]
            // leave [s1] and [s3], with both flags set.
            for (var subscribeListIt = subscribeList.iterator(); subscribeListIt.hasNext();) {
                ServiceEntry subscribeEntry = subscribeListIt.next();
                boolean matched = false;
                for (var unsubscribeListIt = unsubscribeList.iterator(); unsubscribeListIt.hasNext();) {
                    ServiceEntry unsubscribeEntry = unsubscribeListIt.next();
                    if (unsubscribeEntry.getServiceName().equals(subscribeEntry.getServiceName())) {
                        unsubscribeListIt.remove();
                        subscribeListIt.remove();
                        isThereOldServices = true;
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    isThereNewServices = true;
                }
            }

            String eventTypeName = changes.getEventType();
            try {
                List<Service> servicesToInit = new ArrayList<>();

                synchronized (SendingObserverWrapper.this) {
                    dumpState(SendingObserverWrapper.this, "[before] onEventTypeChanged", getAllServices());
                    log.info("On eventTypeChange here");
                    // Applies the same change to every variant sharing the name.
                    for (EventType eventType : eventTypeNameToVariantsMap.get(eventTypeName)) {
                        List<String> eventTypeServices = eventTypeToServicesMap.get(eventType);
                        for (ServiceEntry serviceEntry : unsubscribeList) {
                            String service = serviceEntry.getServiceName();

                            // unsubscribe
                            sendDisconnectedServiceStatus(service);
                            eventTypeServices.remove(service);
                            // Resets all seen senders, for every event type, so start-up pairing
                            // has to be observed again.
                            senders = new HashSet<String>();
                            firstConnectedNotificationReceivedMap.remove(eventType.getFullyQualifiedName()+"_"+service);
                            // the service is not referenced anymore
                            if (!getAllServices().contains(service)) {
                                serviceIdToServiceStatusMap.remove(service);
                                eventRouting.getService(service).removeObserver(SendingObserverWrapper.this);
                            }
                        }

                        for (ServiceEntry serviceEntry : subscribeList) {
                            // Skips names already in the list; new pairs are flagged false and
                            // initialized after the monitor is released.
                            if (!eventTypeServices.contains(serviceEntry.getServiceName())) {
                                eventTypeServices.add(serviceEntry.getServiceName());
                                firstConnectedNotificationReceivedMap.put(eventType.getFullyQualifiedName()+"_"+serviceEntry.getServiceName(), false);
                                Service service = eventRouting.getService(serviceEntry.getServiceName());
                                service.addObserver(SendingObserverWrapper.this);
                                servicesToInit.add(service);
                            }
                        }
                    }
                    // When services were both kept and added, all statuses are discarded and every
                    // flag is set back to false, so notify(ServiceStatus) waits for every pair
                    // again.
                    if(isThereNewServices && isThereOldServices) {
                        serviceIdToServiceStatusMap = new HashMap<>();
                        for (Map.Entry<String, Boolean> entry : firstConnectedNotificationReceivedMap.entrySet()) {
                            // Replacing the value of an existing key is not a structural change to
                            // the HashMap, so this loop does not fail.
                            firstConnectedNotificationReceivedMap.put(entry.getKey(), false);
                        }
                    }
                    dumpState(SendingObserverWrapper.this, "[after] onEventTypeChanged", getAllServices());
                }

                // synchronously initialize services after the synchronized block
                for (Service service : servicesToInit) {
                    AbstractServiceImpl.class.cast(service).initializeConnection();
                }
            } catch (Exception e) {
                // Failures are logged rather than thrown, since this callback declares no checked
                // exceptions.
                log.error("Failed to handle configuration change for event type '{}'.", eventTypeName, e);
            }
        }

        @Override
        public void onDelete() {
        }
    }
}
