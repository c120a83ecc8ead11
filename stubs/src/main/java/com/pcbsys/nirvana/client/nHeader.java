/*
 * Stand-in for the Universal Messaging client class nHeader, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** The header of a delivered event. */
public class nHeader
{
  private final boolean redelivered;

  nHeader(boolean redelivered)
  {
    this.redelivered = redelivered;
  }

  /** @return true if the event was handed to a listener before and not acknowledged */
  public boolean isRedelivered()
  {
    return redelivered;
  }
}
