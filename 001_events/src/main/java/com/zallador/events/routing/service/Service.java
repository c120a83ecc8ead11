package com.zallador.events.routing.service;

import com.zallador.events.routing.ServiceStatusObserver;
import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.monitoring.ServiceMBean;
import com.zallador.events.type.repository.TypeRepository;

/**
 * Interface that needs to be implemented by classes that act as explicit representation of server connections.
 */
public interface Service {
  /**
   * Returns the name of the service.
   */
  public String getName();

  /**
   * Sets the name of the service.
   */
  public void setName(String name);

  /**
   * Returns the type repository associated with the service.
   */
  public TypeRepository getTypeRepository();

  /**
   * Sets the type repository of the service.
   */
  public void setTypeRepository(TypeRepository typeRepository);

  /**
   * Creates a new sender to send events of a specified type, compliant with the passed service configuration.
   * @param eventTypeName type of event to send with the created sender
   */
  public Sender createSender(String eventTypeName) throws Exception;

  /**
   * Creates a new receiver to receive events of a specified type, compliant with the passed service configuration.
   * @param subscriberInfo various information used to create the receiver
   */
  public Receiver createReceiver(SubscriberInfo subscriberInfo) throws Exception;

  /**
   * Create a durable subscriptions manager for the specified event type / stream-ID pair.
   * @param eventTypeName the event type for which we manage the durables
   * @param streamId the stream-ID for which we manage the durables
   * @return a durable subscriber manager
   */
  public DurableSubscriptionsManager createDurableSubscriptionsManager(String eventTypeName,
      StreamId streamId) throws Exception;

  /**
   * Create and returns the mbean for this service.
   * @return mbean if supported or <em>null</em> if not
   */
  public ServiceMBean createMBean();

  /**
   * Gets the mbean for this service.
   * @param eventTypeName the event type the mbean belongs to
   * @return mbean if supported or <em>null</em> if not
   */
  public ServiceMBean getMBean(String eventTypeName);

  /**
   * Adds the specified service observer.
   * @param observer the new observer
   */
  public void addObserver(ServiceStatusObserver observer) throws Exception;

  /**
   * Removes the specified service observer.
   * @param observer the observer to be removed
   */
  public void removeObserver(ServiceStatusObserver observer);
}
