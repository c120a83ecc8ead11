/*
 * Part of the stand-in for the Universal Messaging client, written for this project (in-JVM realm):
 * the state of one channel, shared by all sessions of the realm.
 */
package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of the in-JVM realm: an append-only log of events, whose index is the event id, the subscriptions
 * without durable, and the durables. Its monitor guards the channel, its durables and its subscriptions.
 */
final class ChannelLog
{
  private final nChannelAttributes attributes;
  private final nDurableManager durableManager = new nDurableManager(this);
  private final List<nConsumeEvent> events = new ArrayList<>();
  private final List<Subscription> subscriptions = new ArrayList<>();

  ChannelLog(nChannelAttributes attributes)
  {
    this.attributes = attributes;
  }

  nChannelAttributes getAttributes()
  {
    return attributes;
  }

  nDurableManager getDurableManager()
  {
    return durableManager;
  }

  synchronized long size()
  {
    return events.size();
  }

  nConsumeEvent get(long eid)
  {
    return events.get((int) eid);
  }

  /**
   * Appends the events under consecutive event ids, hands them to the subscriptions without durable and
   * collects them in every durable.
   *
   * @return the event id of the first event
   */
  synchronized long append(List<nConsumeEvent> published)
  {
    long first = events.size();
    for (nConsumeEvent event : published)
    {
      long eid = events.size();
      events.add(event);
      for (Subscription subscription : subscriptions)
      {
        subscription.getQueue().add(event.delivery(eid, null, false));
      }
      for (nDurable durable : durableManager.getDurables())
      {
        durable.collect(eid);
      }
    }
    for (nDurable durable : durableManager.getDurables())
    {
      durable.dispatch();
    }
    notifyAll();
    return first;
  }

  synchronized void attach(Subscription subscription) throws nNameAlreadyBoundException
  {
    if (subscription.getDurable() == null)
    {
      subscriptions.add(subscription);
    }
    else
    {
      subscription.getDurable().attach(subscription);
    }
    subscription.start();
    notifyAll();
  }

  synchronized void detach(Subscription subscription)
  {
    if (subscription.getDurable() == null)
    {
      subscriptions.remove(subscription);
    }
    else
    {
      subscription.getDurable().release(subscription);
    }
    notifyAll();
  }
}
