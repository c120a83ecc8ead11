package com.zallador.events.routing.service;

import com.zallador.events.routing.impl.subscriber.SubscriberObserverNotifier;
import com.zallador.events.routing.subscriber.NamedSubscriberParams;
import com.zallador.events.routing.subscriber.SubscriberParams;
import com.zallador.events.type.EventType;
import com.zallador.events.type.repository.TypeRepository;

/**
 * Base class for classes that receive events.
 */
public abstract class AbstractReceiver extends AbstractLifeCycleImpl implements Receiver {
  /**
   * Service configuration.
   */
  private Object configuration;

  /**
   * Service instance that has created the receiver.
   */
  private Service service;

  /**
   * Type repository.
   */
  private TypeRepository typeRepository;

  /**
   * The type of event that the receiver receives.
   */
  private EventType eventType;

  /**
   * Subscriber information that was used to create this receiver.
   */
  protected SubscriberInfo subscriberInfo;

  /**
   * Notifies observers about receiver state and problems.
   */
  private SubscriberObserverNotifier notifier;

  /**
   * Constructs the receiver.
   * @param configuration service configuration
   * @param service service instance
   * @param typeRepository type repository
   * @param subscriberInfo information about the subscriber
   */
  public AbstractReceiver(Object configuration, Service service, TypeRepository typeRepository,
      SubscriberInfo subscriberInfo) {
    this.configuration = configuration;
    this.service = service;
    this.typeRepository = typeRepository;
    // subscriberInfo and its parameters must not be null. The event type is read once and is not
    // refreshed if the parameters change later.
    this.eventType = subscriberInfo.getSubscriberParams().getEventType();

    this.subscriberInfo = subscriberInfo;

    SubscriberParams subscriberParams = subscriberInfo.getSubscriberParams();
    // The notifier exists only when an observer is configured. Without one, every sendNotification
    // variant below does nothing.
    if (subscriberParams.getSubscriberObserver() != null) {
      String subscriberId = null;
      // Only named subscribers have an ID. For all other parameter types the notifier receives
      // null as the subscriber ID.
      if (NamedSubscriberParams.class.isInstance(subscriberParams)) {
        subscriberId = NamedSubscriberParams.class.cast(subscriberParams).getSubscriberId();
      }

      // service must not be null on this path, because its name is read here.
      notifier = new SubscriberObserverNotifier(
          subscriberId, service.getName(), subscriberParams.getSubscriberObserver());
    }
  }

  /**
   * Returns the service configuration.
   */
  public Object getConfiguration() {
    return configuration;
  }

  /**
   * Returns the service instance that has created the receiver.
   */
  public Service getService() {
    return service;
  }

  /**
   * Returns the type repository.
   */
  public TypeRepository getTypeRepository() {
    return typeRepository;
  }

  /**
   * Returns the type of event that the receiver receives.
   */
  public EventType getEventType() {
    return eventType;
  }

  /**
   * Implementation of <em>Receiver.getSubscriberInfo</em>.
   * @see Receiver#getSubscriberInfo()
   */
  @Override
  public SubscriberInfo getSubscriberInfo() {
    return subscriberInfo;
  }

  /**
   * Notifies subscriber observers about the state of the connection.
   * @param isConnected indicates whether the subscriber is connected
   * @param exception the exception that is causing the problem
   */
  protected void sendNotification(boolean isConnected, Exception exception) {
    if (notifier != null) {
      notifier.sendNotification(isConnected, exception);
    }
  }

  /**
   * Notifies subscriber observers about some problem related to the subscriber.
   * @param exception the exception that is causing the problem
   */
  protected void sendNotification(Exception exception) {
    if (notifier != null) {
      notifier.sendNotification(exception);
    }
  }

  /**
   * Notifies subscriber observers about event processing failure.
   * @param exception the exception that indicates the cause of the failure
   */
  protected void sendEventProcessingExceptionNotification(Exception exception) {
    if (notifier != null) {
      notifier.sendEventProcessingExceptionNotification(exception);
    }
  }
}
