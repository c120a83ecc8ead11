/*
 * Stand-in for the Universal Messaging client class nDurableAttributes, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nDurableAttributes
{
  /** Named: one listener, in order. Shared: round robin over the listeners. Serial: in order across the listeners. */
  public enum nDurableType
  {
    Named, Shared, Serial
  }

  private final nDurableType type;
  private final String name;
  private boolean persistent;
  private boolean clustered;

  private nDurableAttributes(nDurableType type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public static nDurableAttributes create(nDurableType type, String name)
  {
    return new nDurableAttributes(type, name);
  }

  nDurableType getType()
  {
    return type;
  }

  String getName()
  {
    return name;
  }

  /**
   * Stored only: unlike real persistent durables, these never survive a restart.
   */
  public void setPersistent(boolean persistent)
  {
    this.persistent = persistent;
  }

  public void setClustered(boolean clustered)
  {
    this.clustered = clustered;
  }
}
