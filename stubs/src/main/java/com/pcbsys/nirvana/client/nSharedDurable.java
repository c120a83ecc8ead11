/*
 * Stand-in for the Universal Messaging client class nSharedDurable, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nSharedDurable extends nDurable
{
  nSharedDurable(nDurableAttributes attributes, ChannelLog log)
  {
    super(attributes, log);
  }

  /** Acknowledges the events with these ids. */
  public void ack(long[] eids) throws nBaseClientException
  {
    for (long eid : eids)
    {
      acknowledge(eid, false);
    }
  }
}
