package com.zallador.events.routing.impl.ip;

/**
 * Stands in the {@link IpQueue} for a durable In-Process subscriber that is closed at the moment, so that destination events
 * keep being stored for it until it subscribes again. It reads and sends nothing.
 */
public class InactiveDurableSubscriberIpStorageReader implements IpQueueReader
{
  private String id;

  @Override
  public String getId()
  {
    return id;
  }

  @Override
  public void setId(String id)
  {
    this.id = id;
  }

  @Override
  public String toString()
  {
    return "InactiveDurableSubscriberIpStorageReader [id=" + id + "]";
  }
}
