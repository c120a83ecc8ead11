/*
 * Stand-in for the Universal Messaging client class nConsumeEvent, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** An event to publish, or an event delivered to a listener (with its event id and, for a durable, acks). */
public class nConsumeEvent
{
  private final byte[] data;
  private long eid = -1;
  private nDurable durable;
  private nHeader header = new nHeader(false);
  private boolean persistent;

  nConsumeEvent(byte[] data)
  {
    this.data = data;
  }

  public long getEventID()
  {
    return eid;
  }

  public byte[] getEventData()
  {
    return data;
  }

  public nHeader getHeader()
  {
    return header;
  }

  public void setPersistant(boolean persistent)
  {
    this.persistent = persistent;
  }

  /** Acknowledges this event alone. */
  public void ack()
  {
    ack(true, false);
  }

  /**
   * Acknowledges this event, or with upTo every event of the durable up to this one. Events delivered without
   * durable need no acknowledgement.
   */
  public void ack(boolean synchronous, boolean upTo)
  {
    // The synchronous flag is ignored; unlike the real client, false still acknowledges before
    // returning.
    if (durable != null)
    {
      durable.acknowledge(eid, upTo);
    }
  }

  /** @return a copy of the published event, as handed to a listener */
  nConsumeEvent delivery(long eid, nDurable durable, boolean redelivered)
  {
    nConsumeEvent copy = copy();
    copy.eid = eid;
    copy.durable = durable;
    copy.header = new nHeader(redelivered);
    copy.persistent = persistent;
    return copy;
  }

  nConsumeEvent copy()
  {
    return new nConsumeEvent(data);
  }
}
