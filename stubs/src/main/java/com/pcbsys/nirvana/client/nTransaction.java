/*
 * Stand-in for the Universal Messaging client class nTransaction, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

import com.pcbsys.foundation.collections.Vector;

import java.util.ArrayList;
import java.util.List;

/** Collects events and appends them to the channel at once on commit, under consecutive event ids. */
public class nTransaction
{
  private final nChannel channel;
  private final List<nConsumeEvent> events = new ArrayList<>();
  private boolean committed;
  private long startEid = -1;
  private long endEid = -1;

  nTransaction(nChannel channel)
  {
    this.channel = channel;
  }

  public void publish(nConsumeEvent event) throws nBaseClientException
  {
    channel.getSession().checkConnected();
    events.add(event);
  }

  public void publish(Vector<nConsumeEvent> events) throws nBaseClientException
  {
    channel.getSession().checkConnected();
    this.events.addAll(events);
  }

  public void commit() throws nBaseClientException
  {
    channel.getSession().checkConnected();
    startEid = channel.getLog().append(events);
    endEid = startEid + events.size() - 1;
    committed = true;
  }

  public boolean isCommitted()
  {
    return committed;
  }

  public long getStartEID()
  {
    return startEid;
  }

  public long getEndEID()
  {
    return endEid;
  }
}
