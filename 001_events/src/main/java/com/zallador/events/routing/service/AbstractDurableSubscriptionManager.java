package com.zallador.events.routing.service;

import com.zallador.events.routing.StreamId;
import com.zallador.events.routing.internal.impl.StreamIdHelper;
import com.zallador.events.type.repository.TypeRepository;

/**
 * Base class for classes that manage durable subscriptions.
 */
public abstract class AbstractDurableSubscriptionManager implements DurableSubscriptionsManager {
  /**
   * Service configuration.
   */
  private Object configuration;

  /**
   * Service instance that is related with the durables.
   */
  private Service service;

  /**
   * Type repository.
   */
  private TypeRepository typeRepository;

  /**
   * Event type name. This is the name of the event type that is related with the durables.
   */
  private String eventTypeName;

  /**
   * Stream-ID. This is the stream-ID that is related with the durables.
   */
  private StreamId streamId;

  /**
   * Concatenation of the event type name and stream-ID strings with a special separator.
   */
  protected String streamIdEventTypeName;

  /**
   * Constructs the durables manager.
   * @param configuration service configuration
   * @param service service instance
   * @param typeRepository type repository
   * @param eventTypeName event type name for which durables are managed
   * @param streamId stream-ID for which durables are managed
   */
  public AbstractDurableSubscriptionManager(Object configuration, Service service, TypeRepository typeRepository,
      String eventTypeName, StreamId streamId) {
    // The fields are set once here and have no setters, so the values below stay fixed for the
    // life of the manager.
    this.configuration = configuration;
    this.service = service;
    this.typeRepository = typeRepository;
    this.eventTypeName = eventTypeName;
    this.streamId = streamId;

    // The combined key is computed once from the constructor arguments. It stays consistent with
    // getEventTypeName and getStreamId because neither value can change afterwards. Subclasses
    // read it directly through the protected field.
    streamIdEventTypeName = StreamIdHelper.concat(eventTypeName, streamId);
  }

  /**
   * Returns the service configuration.
   */
  public Object getConfiguration() {
    return configuration;
  }

  /**
   * Returns the service instance that is related with the durables.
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
   * Returns the event type name for which durables are managed.
   */
  public String getEventTypeName() {
    return eventTypeName;
  }

  /**
   * Returns the stream-ID for which durables are managed.
   */
  public StreamId getStreamId() {
    return streamId;
  }
}
