/*
 * Holds the sending and receiving infrastructure for one event type name (or pattern) on one
 * stream id, and serializes most of their use through a single ReentrantLock. After the
 * constructor, init must run before any other method, because it builds an optional JMX info MBean
 * and then the two infrastructures that every other method delegates to. A configuration change
 * listener is registered lazily by addListenerIfAbsent. Its callbacks take the lock and do nothing
 * once the listener field has been cleared. closeSubscriber and shutdown clear that registration,
 * and a storage-empty notification shuts the sending side down.
 */
package com.zallador.events.routing.impl;

import com.zallador.events.Event;
import com.zallador.events.messages.internal.Messages;
import com.zallador.events.routing.DeliveryCompleteHandler;
import com.zallador.events.routing.EventRoutingException;
import com.zallador.events.routing.EventRoutingRuntimeException;
import com.zallador.events.routing.InvalidConfigurationException;
import com.zallador.events.routing.StorageEmptyHandler;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.configuration.ChangedEventTypeEntry;
import com.zallador.events.routing.configuration.EventTypeChangeListener;
import com.zallador.events.routing.configuration.EventTypeSettings;
import com.zallador.events.routing.configuration.PersistedConfiguration;
import com.zallador.events.routing.configuration.PersistedConfigurationException;
import com.zallador.events.routing.configuration.RuntimeConfiguration;
import com.zallador.events.routing.configuration.ServiceEntry;
import com.zallador.events.routing.configuration.ServiceGroup;
import com.zallador.events.routing.configuration.ServiceGroups;
import com.zallador.events.routing.configuration.ServiceUsage;
import com.zallador.events.routing.configuration.UseLocalStoreAndForwardQueue;
import com.zallador.events.routing.impl.ip.IpStorage;
import com.zallador.events.routing.impl.ip.channels.IpChannel;
import com.zallador.events.routing.impl.subscriber.InactiveSubscriptionsEventTypeEntry;
import com.zallador.events.routing.impl.subscriber.SubscriberImpl;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.routing.monitoring.EventTypeInfoMBean;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.routing.service.Receiver;
import com.zallador.events.routing.service.Sender;
import com.zallador.events.routing.service.StopOption;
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
import com.zallador.events.routing.subscriber.Subscriber;
import com.zallador.events.routing.subscriber.SubscriberObserver;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.RepositoryException;
import com.zallador.events.type.repository.RepositoryNotUniqueException;
import com.zallador.events.type.repository.TypeRepository;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible to manage the sending and the receiving infrastructure for a concrete event type or a
 * pattern of event types.
 */
public class EventTypeUsage implements EventTypeInfrastructure, StorageEmptyHandler {

  private static final Logger log = LoggerFactory.getLogger(EventTypeUsage.class);

  /**
   * Null means no listener is registered with the configuration. It is volatile because
   * addListenerIfAbsent reads and writes it without the lock. The change callbacks re-check it
   * under the lock so notifications that arrive after unregistration are ignored.
   */
  private volatile com.zallador.events.routing.configuration.EventTypeChangeListener eventTypeListener;
  /**
   * Guards send, subscribe, close, shutdown and both change callbacks. lock() and unlock() expose
   * it so callers can hold it across several calls, and being reentrant, a thread already holding
   * it can still call the locking methods.
   */
  private ReentrantLock lock = new ReentrantLock();

  /**
   * Taken from eventRouting in the constructor and shared with both infrastructures, which receive
   * it in init.
   */
  private PersistedConfiguration configuration;

  private EventRoutingInternal eventRouting;

  private String eventTypeName;

  private StreamId streamId;

  private SendingInfrastructure sendingInfrastructure;

  private ReceivingInfrastructure receivingInfrastructure;

  /**
   * Stays null when JMX is disabled or registration fails, so every user of it checks for null
   * first.
   */
  private EventTypeInfoMBean eventTypeInfoMBean;

  /**
   * Create a new usage for an event type (pattern).
   * 
   * @param eventTypeName
   *          The name of the event type (pattern).
   * @param streamId
   *          The stream id.
   * @param eventRouting
   *          The event routing.
   */
  public EventTypeUsage(String eventTypeName, StreamId streamId, EventRoutingInternal eventRouting) {
    // Only stores references; nothing is built until init, so calling a delegating method before
    // init dereferences a null infrastructure.
    this.eventTypeName = eventTypeName;
    this.streamId = streamId;
    this.configuration = eventRouting.getPersistedConfiguration();
    this.eventRouting = eventRouting;
  }

  /** Method for intializing the infrastructure */
  public void init() {
    if (EventRoutingInternal.isJmxEnabled()) {
      eventTypeInfoMBean = new EventTypeInfoMBean();
      // The MBean is named by the event type name joined with the stream id, the same key
      // getServiceMBean and the inactive-subscriptions lookup use.
      eventTypeInfoMBean.setEventTypeName(StreamIdHelper.concat(eventTypeName, streamId));
      // A failed registration drops the MBean so setDeliveryModeInInfoMBean and shutdown skip it
      // instead of touching an unregistered bean.
      if (!eventTypeInfoMBean.register()) {
        eventTypeInfoMBean = null;
      }
    }

    // Built through an overridable factory, while the receiving side is constructed directly; both
    // get this instance as their owning infrastructure.
    this.sendingInfrastructure = createSendingInfrastructure(this, eventTypeName, streamId, configuration, eventRouting);
    this.receivingInfrastructure = new ReceivingInfrastructure(this, eventTypeName, streamId, configuration, eventRouting);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getEventTypeName() {
    return eventTypeName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void send(final Event event, boolean blockOnQueueFull) throws EventRoutingException {
    // Sending happens under the lock. If the delegate waits for queue space, the lock stays held
    // for that time, so subscribes, closes, shutdown and change notifications wait as well.
    lock();
    try {
      sendingInfrastructure.send(event, blockOnQueueFull);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void send(final Event event, DeliveryCompleteHandler handler, boolean blockOnQueueFull) {
    // Same locking as the other send overload, but this variant declares no checked exception, and
    // completion is reported through the handler.
    lock();
    try {
      sendingInfrastructure.send(event, handler, blockOnQueueFull);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DurableSubscriber subscribeExclusiveDurable(InOrderAckListener receiver,
      ExclusiveDurableParams params) throws EventRoutingException {
    // All subscribe variants share the one lock, so subscriber registration never interleaves with
    // sending, closing or a configuration change.
    lock();
    try {
      return receivingInfrastructure.subscribeExclusiveDurable(receiver, params);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DurableSubscriber subscribeExclusiveDurable(AnyOrderAckListener receiver,
      ExclusiveDurableParams params) throws EventRoutingException {
    lock();
    try {
      return receivingInfrastructure.subscribeExclusiveDurable(receiver, params);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DurableSubscriber subscribeSharedDurable(AnyOrderAckListener receiver,
      SharedDurableParams params) throws EventRoutingException {
    lock();
    try {
      return receivingInfrastructure.subscribeSharedDurable(receiver, params);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DurableSubscriber subscribeSerialDurable(AnyOrderAckListener receiver,
                                                  SerialDurableParams params) throws EventRoutingException {
    lock();
    try {
      return receivingInfrastructure.subscribeSerialDurable(receiver, params);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NonDurableSubscriber subscribeExclusiveNonDurable(AutoAckListener receiver,
      ExclusiveNonDurableParams params) throws EventRoutingException {
    lock();
    try {
      return receivingInfrastructure.subscribeExclusiveNonDurable(receiver, params);
    } finally {
      unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void closeSubscriber(SubscriberImpl subscriber, boolean unsubscribe) throws EventRoutingException {
    lock();
    try {
      // Any failure, including an EventRoutingException from the delegate, is rewrapped as
      // DEVDERE0042 with the cause kept.
      receivingInfrastructure.closeSubscriber(subscriber, unsubscribe);
    } catch(Exception e) {
      throw new EventRoutingException(Messages.getMessage("DEVDERE0042"), e);
    } finally {
      // Runs even when closing failed. Once there are no subscribers and no destination services,
      // this usage stops listening for configuration changes and forgets its source service. A
      // later addListenerIfAbsent can register again.
      if (receivingInfrastructure.isEmptySubscribersList() && sendingInfrastructure.getDestinationServices().isEmpty()) {
        unregisterEventTypeChangeListener();
        receivingInfrastructure.resetSourceService();
      }

      unlock();
    }
  }

  @Override
  public void createSendingRoute(final String destinationServiceName, final String ipStorageReaderId,
                                 final String hashKey, final SenderCreatedListener senderCreatedListener) throws Exception {
    // The route-management methods from here on delegate without taking this instance's lock,
    // unlike send and the subscribe methods.
    sendingInfrastructure.createQueuedSendingRoute(destinationServiceName, ipStorageReaderId, hashKey, senderCreatedListener);
  }

  @Override
  public void startSendingRouteForService(final String serviceName) {
    sendingInfrastructure.startSendingRouteForService(serviceName);
  }

  @Override
  public void stopSendingRoute(String serviceName, StopOption... stopOptions) throws Exception {
    sendingInfrastructure.stopSendingRoute(serviceName, stopOptions);
  }

  @Override
  public void stopSendingRouteForService(String serviceName, StopOption... stopOptions) throws Exception {
    sendingInfrastructure.stopSendingRouteForService(serviceName, stopOptions);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startSubscriberRoutesForService() {
    receivingInfrastructure.startAllSubscriberRoutes();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stopSubscriberRoutesForService() {
    receivingInfrastructure.stopAllSubscriberRoutes();
  }

  @Override
  public void addListenerIfAbsent() throws PersistedConfigurationException, EventRoutingException {
    // Registers at most once. Repeat calls are no-ops until unregisterEventTypeChangeListener
    // clears the field.
    if(this.eventTypeListener == null) {
      this.eventTypeListener = createEventTypeChangeListener();
      configuration.registerEventTypeChangeListener(eventTypeName, eventTypeListener);

      if (EventRoutingInternal.isJmxEnabled()) {
        sendingInfrastructure.isCurrentEventTypePersistent();
      }

    }
  }

  @Override
  public void addListenerOnSubscribe(EventType eventType) {
    try {
      // Turns the checked exceptions from registration into the unchecked
      // EventRoutingRuntimeException, message DEVDERE0012 with the event type and the cause. Debug
      // logging happens only when enabled.
      addListenerIfAbsent();
    } catch (EventRoutingException | PersistedConfigurationException pce) {
      if(log.isDebugEnabled()) {
        log.debug("Failed to register a listener for event type '{}'.", eventType, pce);
      }
      throw new EventRoutingRuntimeException(Messages.getMessage("DEVDERE0012", eventType), pce);
    }
  }

  @Override
  public void prepareSendingInfrastructure(String eventTypeName, String variantKey) throws EventRoutingException, InvalidConfigurationException {
    sendingInfrastructure.prepareSendingInfrastructure(eventTypeName, variantKey);
  }

  @Override
  public void createIpStorageIfNecessary() throws Exception {
    sendingInfrastructure.createIpStorageIfNecessary();
  }

  @Override
  public void updateIpStorageCapacities(final Map<String, Object> properties) {
    sendingInfrastructure.updateIpStorageCapacities(properties);
  }

  @Override
  public void updateEventTypeCapacities(EventTypeSettings newSettings, EventTypeSettings oldSettings) throws PersistedConfigurationException {
    // A value of -1 in the settings means "use the runtime default". For example, new settings
    // with in-memory -1 and on-disk 5000 yield the default in-memory capacity and 5000. If
    // newSettings is null but oldSettings is not, the settings were removed and both capacities
    // fall back to the defaults.
    Map<String, Object> properties = new HashMap<String, Object>();
    Long newInMemoryCapacity = null;
    Long newOnDiskCapacity = null;

    if (newSettings != null) {
      // in memory capacity
      newInMemoryCapacity = newSettings.getInMemoryCapacityAsLong();
      // The getter must not return null, because comparing the Long with -1L unboxes it.
      if (newInMemoryCapacity == -1L) {
        newInMemoryCapacity = configuration.getRuntimeConfiguration().getDefaultInMemoryCapacityAsLong();
      }
      // on disk capacity
      newOnDiskCapacity = newSettings.getOnDiskCapacityAsLong();
      if (newOnDiskCapacity == -1L) {
        newOnDiskCapacity = configuration.getRuntimeConfiguration().getDefaultOnDiskCapacityAsLong();
      }

    } else if (oldSettings != null) {
      RuntimeConfiguration runtimeConfig = configuration.getRuntimeConfiguration();
      newInMemoryCapacity = runtimeConfig.getDefaultInMemoryCapacityAsLong();
      newOnDiskCapacity = runtimeConfig.getDefaultOnDiskCapacityAsLong();
    }

    // When both settings are null, both entries stay null. onSettingsChanged returns before
    // calling this in that case.
    properties.put("inMemoryCapacity", newInMemoryCapacity);
    properties.put("onDiskCapacity", newOnDiskCapacity);

    updateIpStorageCapacities(properties);
  }

  @Override
  public void checkEventTypeVariant(String eventTypeName, String variantKey) throws EventRoutingException {
    // Returns normally only when the variant exists. A repository failure becomes DEVDERE0027 with
    // the cause, and a missing type becomes DEVDERE0070.
    TypeRepository typeRepository = eventRouting.getTypeRepository();
    EventType lookedUpEventType = null;
    try {
      lookedUpEventType = typeRepository.getEventType(eventTypeName, variantKey);
    } catch (RepositoryException re) {
      log.debug("Failed to look-up event type '{}' with variant key '{}'.", eventTypeName, variantKey);
      throw new EventRoutingException(Messages.getMessage("DEVDERE0027", eventTypeName, variantKey), re);
    }

    if (lookedUpEventType == null) {
      log.debug("Event type '{}' with variant key '{}' does not exist.", eventTypeName, variantKey);
      throw new EventRoutingException(Messages.getMessage("DEVDERE0070", eventTypeName, variantKey));
    }
  }

  @Override
  public void checkEventTypeVariant(EventType eventType) throws EventRoutingException {
    // Checks an already resolved type by its fully qualified name and variant key through the
    // string overload.
    final String eventTypeName = eventType.getFullyQualifiedName();
    final String variantKey = eventType.getVariantKey();
    checkEventTypeVariant(eventTypeName, variantKey);
  }

  @Override
  public void checkEventType(String eventTypeName) throws EventRoutingException {
    // Uses the same unique-or-first-variant lookup as getEventTypeFromName, and reports
    // DEVDERE0039 when nothing matches.
    EventType eventType = getEventTypeFromName(eventTypeName);
    if (eventType == null) {
      throw new EventRoutingException(Messages.getMessage("DEVDERE0039", eventTypeName));
    }
  }

  /**
   * Get the lock used to synchronize methods of this class.
   * 
   * @return The lock.
   */
  @Override
  public ReentrantLock getLock() {
    // This is the same lock instance used internally. Code holding it from outside blocks send,
    // the subscribe methods, closeSubscriber, shutdown and the change callbacks.
    return lock;
  }

  /**
   * Lock this instance.
   */
  @Override
  public void lock() {
    lock.lock();
  }

  /**
   * Unlock this instance.
   */
  @Override
  public void unlock() {
    lock.unlock();
  }

  @Override
  public void onStorageEmpty() {
    // Called as the StorageEmptyHandler. The sending side is shut down under the lock so it cannot
    // overlap a send in progress.
    lock();
    try {
      if (log.isDebugEnabled()) {
        log.debug("Shutting down local storage.");
      }
      sendingInfrastructure.shutDown();
    } finally {
      unlock();
    }
  }

  private void updateUseLocalStoreAndForwardQueueInServiceMbean(ChangedEventTypeEntry changes)
    throws PersistedConfigurationException, EventRoutingException {
    // configuredValue must be non-null when debug logging is on, since toString is called on it.
    UseLocalStoreAndForwardQueue configuredValue = changes.getUseLocalStoreAndForwardQueueAfter();

    if (log.isDebugEnabled()) {
      log.debug("updateUseLocalStoreAndForwardQueueInServiceMbean", this.eventTypeName, configuredValue.toString());
    }

    if (EventRoutingInternal.isJmxEnabled()) {
      List<ServiceEntry> services = changes.getDestinationServiceEntriesAfter();

      ServiceMBean.UseLocalStoreAndForwardQueue mbeanValue; 

      // Maps the configuration enum onto the MBean enum. NO maps to NO, and every other value maps
      // to YES.
      if(configuredValue == UseLocalStoreAndForwardQueue.NO) {
        mbeanValue = ServiceMBean.UseLocalStoreAndForwardQueue.NO;
      } else {
        mbeanValue = ServiceMBean.UseLocalStoreAndForwardQueue.YES;
      }
      
      // Updates every destination service that is present after the change, then the source
      // service if one remains.
      for(ServiceEntry serviceEntry: services) {
        updateMBeanForService(mbeanValue, serviceEntry);
      }
      ServiceEntry sourceService = changes.getSourceServiceAfter();
      if (sourceService != null) {
        updateMBeanForService(mbeanValue, sourceService);
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("JMX is disabled - no service MBean will be updated");
      }
    }

  }

  private void updateMBeanForService(ServiceMBean.UseLocalStoreAndForwardQueue mbeanValue, ServiceEntry sourceService)
    throws PersistedConfigurationException, EventRoutingException {
    // A service without an MBean for this event type is skipped silently. The parameter receives
    // destination services as well as the source service.
    ServiceMBean serviceMBean = getServiceMBean(sourceService);
    if (serviceMBean != null) {
      serviceMBean.setUseLocalStoreAndForwardQueue(mbeanValue);
    }
  }

  @Override
  public void shutdown() {
    lock();
    try {
      // The listener is removed first. A change callback already waiting for the lock will then
      // find the field null and return without touching infrastructure that is being shut down.
      unregisterEventTypeChangeListener();

      // Order: stop all sending routes, shut the receiving side, shut the sending side, then
      // unregister the info MBean.
      sendingInfrastructure.stopAllSendingRoutes();
      receivingInfrastructure.shutDown();
      sendingInfrastructure.shutDown();

      if (eventTypeInfoMBean != null) {
        eventTypeInfoMBean.unregister();
      }
    } finally {
      unlock();
    }
  }

  @Override
  public boolean usesService(String serviceName) {
    // True if the service is a destination of the sending side or the source of the receiving
    // side.
    return usesDestinationService(serviceName) || usesSourceService(serviceName);
  }

  @Override
  public boolean usesSourceService(String serviceName) {
    return receivingInfrastructure.usesSourceService(serviceName);
  }

  @Override
  public boolean usesDestinationService(String serviceName) {
    return sendingInfrastructure.usesDestinationService(serviceName);
  }

  @Override
  public void setDeliveryModeInInfoMBean(boolean persistent) {
    // Does nothing when JMX is off or MBean registration failed in init.
    if (eventTypeInfoMBean != null) {
      eventTypeInfoMBean.setDeliveryMode(persistent ? EventTypeInfoMBean.EventTypeDelvieryMode.PERSISTENT
          : EventTypeInfoMBean.EventTypeDelvieryMode.NON_PERSISTENT);
    }
  }

  @Override
  public void updateMBeanSubscriberAttributes() throws PersistedConfigurationException, EventRoutingException {
    receivingInfrastructure.updateMBeanSubscriberAttributes();
  }

  @Override
  public void updateServiceMBeanUsage(ServiceEntry service) throws PersistedConfigurationException, EventRoutingException {
    if (log.isDebugEnabled()) {
      log.debug("updateServiceMBeanUsageAndReliability: {}, {}", eventTypeName, service);
    }
    // DESTINATION_ONLY sets the usage and returns at once, skipping the inactive-subscriber and
    // store-and-forward updates. SOURCE_ONLY and SOURCE_AND_DESTINATION go on to those steps, and
    // any other usage value leaves the usage unset but still goes on.
    if (EventRoutingInternal.isJmxEnabled()) {
      ServiceMBean serviceMBean = getServiceMBean(service);
      ServiceUsage serviceUsage = service.getUsage();

      if (serviceUsage == com.zallador.events.routing.configuration.ServiceUsage.DESTINATION_ONLY) {
        serviceMBean.setUsage(ServiceMBean.ServiceUsage.DESTINATION_ONLY);
        return;
      } else if (serviceUsage == com.zallador.events.routing.configuration.ServiceUsage.SOURCE_ONLY) {
        serviceMBean.setUsage(ServiceMBean.ServiceUsage.SOURCE_ONLY);
      } else if (serviceUsage == com.zallador.events.routing.configuration.ServiceUsage.SOURCE_AND_DESTINATION) {
        serviceMBean.setUsage(ServiceMBean.ServiceUsage.SOURCE_AND_DESTINATION);
      }
      // Update inactive subscriptions registry
      try {
        // The MBean's inactive subscriber list is replaced, not merged: cleared and refilled, but
        // only when the registry has an entry for this type and stream. An IOException is logged
        // and the remaining update still runs.
        InactiveSubscriptionsEventTypeEntry eventTypeEntry = eventRouting.getInactiveSubscriptionsManager().getEventTypeEntry(
            StreamIdHelper.concat(eventTypeName, streamId));
        if (eventTypeEntry != null) {
          serviceMBean.clearInactiveSubscribers();
          ServiceMBeanUtills.addInactiveSubscribersInServiceMBean(eventTypeEntry, serviceMBean);
        }
      } catch (IOException e) {
        log.error(Messages.getMessage("DEVDERE0122", this.eventTypeName));
      }

      // YES maps to YES. Any other result, including NO, maps to NO.
      UseLocalStoreAndForwardQueue use = getUseLocalStoreAndForwardQueue();
      if (use == UseLocalStoreAndForwardQueue.YES) {
        serviceMBean.setUseLocalStoreAndForwardQueue(ServiceMBean.UseLocalStoreAndForwardQueue.YES);
      } else {
        serviceMBean.setUseLocalStoreAndForwardQueue(ServiceMBean.UseLocalStoreAndForwardQueue.NO);
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("JMX is disabled - no service MBean will be updated");
      }
    }
  }

  @Override
  public IpStorage getIpStorage() {
    return sendingInfrastructure.getIpStorage();
  }

  @Override
  public boolean isInProcessService(ServiceEntry service) {
    // A service counts as in-process only if its name is exactly "In-Process". A null service
    // gives false.
    return (service != null && "In-Process".equals(service.getServiceName()));
  }

  @Override
  public IpChannel getIpChannel(String subscriberId, SubscriberInfo subscriberInfo) throws EventRoutingException {
    return receivingInfrastructure.getIpChannel(subscriberId, subscriberInfo);
  }

  @Override
  public ReceivingInfrastructure getReceivingInfrastructure() {
    return receivingInfrastructure;
  }

  @Override
  public UseLocalStoreAndForwardQueue getUseLocalStoreAndForwardQueue() throws EventRoutingException {
    try {
      // The first group, in listServiceGroups order, whose event type list contains this exact
      // name wins. A pattern name matches only if the pattern string itself is listed. Otherwise
      // the group named "Default" applies.
      ServiceGroups serviceGroups = configuration.getServiceGroups();
      for (ServiceGroup serviceGroup : serviceGroups.listServiceGroups()) {
        if (serviceGroup.listEventTypes().contains(this.eventTypeName)) {
          return serviceGroup.getUseLocalStoreAndForwardQueue();
        }
      }
      // Fallback to Default
      return serviceGroups.getServiceGroup("Default").getUseLocalStoreAndForwardQueue();
    } catch (PersistedConfigurationException e) {
      // The error is logged and also rethrown with the configuration exception as cause.
      log.error(Messages.getMessage("DEVDERE0130"));
      throw new EventRoutingException(Messages.getMessage("DEVDERE0130"), e);
    }
  }

  /**
   * Retrieve a service mbean specific for this class
   * 
   * @param serviceName
   *          The service entry.
   * @return The service mbean for this event type.
   */
  ServiceMBean getServiceMBean(ServiceEntry serviceName) throws PersistedConfigurationException, EventRoutingException {
    // Each service keeps one MBean per event type and stream, keyed by the same name-and-stream
    // string the info MBean uses.
    return eventRouting.getService(serviceName.getServiceName()).getMBean(StreamIdHelper.concat(this.eventTypeName, streamId));
  }

  /**
   * Factory method for the change listener.
   * 
   * @return The change listener.
   */
  protected EventTypeChangeListener createEventTypeChangeListener() {
    // onDelete does nothing. The other two callbacks forward to the private handlers, which take
    // the lock and check whether the listener is still registered.
    return new EventTypeChangeListener() {
      @Override
      public void onEventTypeChanged(ChangedEventTypeEntry changes) {
        if(log.isDebugEnabled()){
          log.debug("[start] onEventTypeChanged");
        }
        onEventTypeConfigurationChanged(changes);
        if(log.isDebugEnabled()){
          log.debug("[end] onEventTypeChanged");
        }
      }

      @Override
      public void onDelete() {
      }

      @Override
      public void onSettingsChanged(EventTypeSettings newSettings, EventTypeSettings oldSettings) {
        if(log.isDebugEnabled()){
          log.debug("[start] onSettingsChanged");
        }
        EventTypeUsage.this.onSettingsChanged(newSettings, oldSettings);
        if(log.isDebugEnabled()){
          log.debug("[end] onSettingsChanged");
        }
      }
    };
  }

  /**
   * Factory method for the sending infrastructure.
   * 
   * @param etu
   *          The event type infrastructure.
   * @param eventTypeName
   *          The event type name.
   * @param streamId
   *          The stream id.
   * @param configuration
   *          The configuration.
   * @param eventRouting
   *          The event routing.
   * 
   * @return The sending infrastructure.
   */
  protected SendingInfrastructure createSendingInfrastructure(EventTypeInfrastructure etu, String eventTypeName,
      StreamId streamId, PersistedConfiguration configuration, EventRoutingInternal eventRouting) {
    // Subclasses may override this to supply their own SendingInfrastructure. init calls it
    // exactly once.
    return new SendingInfrastructure(this, eventTypeName, streamId, configuration, eventRouting, this);
  }

  /**
   * Get the event type to which this subscriber (and probably others) subscribe.
   * 
   * @param eventTypeName
   *          The name of the event type.
   * @return The event type or null, if none could be found.
   * @throws EventRoutingException
   */
  private EventType getEventTypeFromName(final String eventTypeName) throws EventRoutingException {
    // Tries a unique lookup first. If the name has several variants, it returns the first one in
    // the list the repository gives back, for example the first of two variants. It returns null
    // when there are none. A RepositoryException from either lookup is rethrown as DEVDERE0014.
    TypeRepository typeRepository = eventRouting.getTypeRepository();
    try {
      try {
        return typeRepository.getUniqueEventType(eventTypeName);
      } catch (RepositoryNotUniqueException rnue) {
        List<EventType> eventTypes = null;
        eventTypes = typeRepository.getEventTypeVariants(eventTypeName);
        if (eventTypes != null && !eventTypes.isEmpty()) {
          return eventTypes.get(0);
        }
        return null;
      }
    } catch (RepositoryException re) {
      log.debug("Failed to look-up event type '" + eventTypeName + "'.");
      throw new EventRoutingException(Messages.getMessage("DEVDERE0014", eventTypeName), re);
    }
  }

  private void onEventTypeConfigurationChanged(ChangedEventTypeEntry changes) {
    lock();
    try {
      // The notification may have been queued before closeSubscriber or shutdown cleared the
      // listener. Checking under the lock makes such late calls harmless.
      if (this.eventTypeListener == null) {
        if (log.isDebugEnabled()) {
          log.debug("The event listener has been unregistered");
        }
        return;
      }
      
      // Order: MBean store-and-forward flags, then destination services, then source service. An
      // exception stops the remaining steps and is only logged, so the notifying configuration
      // never sees the failure.
      updateUseLocalStoreAndForwardQueueInServiceMbean(changes);
      
      sendingInfrastructure.updateDestinationServices(changes);
      receivingInfrastructure.updateSourceService(changes.getSourceServiceAfter());
    } catch (Exception e) {
      log.error(Messages.getMessage("DEVDERE0059", eventTypeName), e);
    } finally {
      unlock();
    }
  }

  private void onSettingsChanged(EventTypeSettings newSettings, EventTypeSettings oldSettings) {
    lock();
    try {
      if (this.eventTypeListener == null) {
        if (log.isDebugEnabled()) {
          log.debug("The event listener has been unregistered");
        }
        return;
      }

      // Both null carries no information and is ignored. Otherwise capacities are applied first,
      // so a failure there skips the delivery-mode step.
      if (newSettings == null && oldSettings == null) {
        if (log.isDebugEnabled()) {
          log.debug(
              "{} ignored settings change notification for event type {} as both oldSettings and newSettings parameters are null.",
              this, eventTypeName);
        }
        return;
      }

      updateEventTypeCapacities(newSettings, oldSettings);

      // Delivery mode change
      TypeRepository typeRepository = eventRouting.getTypeRepository();
      // The repository's entry for this name is cleared before the delivery mode is recomputed
      // from the new settings.
      typeRepository.clearEventType(eventTypeName);
      boolean newDeliveryMode = sendingInfrastructure.calculateDeliveryMode(newSettings);
      if (log.isDebugEnabled()) {
        log.debug("New effective delivery mode for event type {}: {}", eventTypeName, newDeliveryMode);
      }

      // The persistence flag is written only when it actually changes. Errors in any step are
      // logged as DEVDERE0021 and not rethrown.
      if (newDeliveryMode != sendingInfrastructure.getIsPersistent()) {
        sendingInfrastructure.setIsPersistent(newDeliveryMode);
      }
    } catch (Exception e) {
      log.error(Messages.getMessage("DEVDERE0021", eventTypeName), e);
    } finally {
      unlock();
    }
  }

  /**
   * Unregister a listener for configuration changes of the event type.
   */
  private void unregisterEventTypeChangeListener() {
    // Safe to call twice. Both callers hold the lock, and clearing the field is what makes the
    // change callbacks return early.
    if (eventTypeListener != null) {
      configuration.unregisterEventTypeChangeListener(eventTypeName, eventTypeListener);
      eventTypeListener = null;
    }
  }

  /**
   * The package-private lookups here delegate to the owning infrastructure without taking the
   * lock.
   */
  AbstractRoute getSendingRouteForDestinationService(String destinationServiceName) {
    return sendingInfrastructure.getSendingRouteForDestinationService(destinationServiceName);
  }

  Sender getSenderForDestinationService(String destinationServiceName) {
    return sendingInfrastructure.getSenderForDestinationService(destinationServiceName);
  }

  Receiver getReceiverForSubscriberId(String subscriberId) {
    return receivingInfrastructure.getReceiverForSubscriberId(subscriberId);
  }

  /**
   * Is this event type (pattern) currently handled as persistent events?
   * 
   * @return True if it is persistent.
   */
  public Boolean isPersistent() {
    // The answer reflects the current flag, which onSettingsChanged may change when settings are
    // updated.
    return sendingInfrastructure.getIsPersistent();
  }

  Receiver getReceiverForObserver(SubscriberObserver observer) {
    List<Subscriber> allSubscribers = receivingInfrastructure.getSubscribers();
    // A linear scan without the lock. Every subscriber must be a SubscriberImpl for the cast, and
    // observer must be non-null for equals. The first subscriber whose observer matches gives its
    // route's receiver, and null means none matched.
    for (Subscriber subscriber : allSubscribers) {
      SubscriberImpl subscriberImpl = SubscriberImpl.class.cast(subscriber);
      SubscriberObserver targetObserver = subscriberImpl.getSubscriberInfo().getSubscriberParams().getSubscriberObserver();
      if (observer.equals(targetObserver)) {
        return subscriberImpl.getRoute().getReceiver();
      }
    }
    return null;
  }

  /**
   * Get destination services.
   * 
   * @return The list of destination services.
   */
  List<ServiceEntry> getDestinationServices() {
    // The same list closeSubscriber checks for emptiness before unregistering the listener.
    return sendingInfrastructure.getDestinationServices();
  }

  /**
   * Reset to empty by closeSubscriber once no subscribers and no destination services remain.
   */
  ServiceEntry getSourceService() {
    return receivingInfrastructure.getSourceService();
  }

}
