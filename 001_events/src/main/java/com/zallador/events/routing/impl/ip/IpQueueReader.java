/*
 * A reader of an IpQueue, identified by a mutable string id.
 */
package com.zallador.events.routing.impl.ip;

public interface IpQueueReader
{
  public String getId();

  public void setId(String id);
}
