/*
 * Stand-in for the Universal Messaging client class nDurable, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.client.nDurableAttributes.nDurableType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A durable of a channel. It collects every event published after its creation, also while no listener is
 * attached, until the event is acknowledged. Events handed to a listener and not acknowledged when the listener
 * goes away are handed out again, marked as redelivered. The methods other than the public ones and
 * acknowledge run while the channel's monitor is held.
 */
public class nDurable
{
  private final nDurableAttributes attributes;
  private final ChannelLog log;
  private final List<Subscription> subscriptions = new ArrayList<>();
  /** Collected events not handed to a listener. */
  private final TreeSet<Long> waiting = new TreeSet<>();
  /** Events handed to a listener and not acknowledged. */
  private final TreeMap<Long, Subscription> assigned = new TreeMap<>();
  /** Events handed out at least once and not acknowledged. */
  private final TreeSet<Long> delivered = new TreeSet<>();
  private int next;

  nDurable(nDurableAttributes attributes, ChannelLog log)
  {
    this.attributes = attributes;
    this.log = log;
  }

  public boolean isShared()
  {
    return attributes.getType() == nDurableType.Shared;
  }

  public boolean isSerial()
  {
    return attributes.getType() == nDurableType.Serial;
  }

  String getName()
  {
    return attributes.getName();
  }

  List<Subscription> getSubscriptions()
  {
    return subscriptions;
  }

  void collect(long eid)
  {
    waiting.add(eid);
  }

  void attach(Subscription subscription) throws nNameAlreadyBoundException
  {
    if (attributes.getType() == nDurableType.Named && !subscriptions.isEmpty())
    {
      throw new nNameAlreadyBoundException("The durable " + getName() + " already has a listener");
    }
    subscriptions.add(subscription);
    dispatch();
  }

  void release(Subscription subscription)
  {
    subscriptions.remove(subscription);
    Iterator<Map.Entry<Long, Subscription>> entries = assigned.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<Long, Subscription> entry = entries.next();
      if (entry.getValue() == subscription)
      {
        waiting.add(entry.getKey());
        entries.remove();
      }
    }
    dispatch();
  }

  /** Acknowledges one event, or with upTo every event up to it. */
  void acknowledge(long eid, boolean upTo)
  {
    synchronized (log)
    {
      if (upTo)
      {
        waiting.headSet(eid, true).clear();
        delivered.headSet(eid, true).clear();
        Map<Long, Subscription> acked = assigned.headMap(eid, true);
        for (Subscription subscription : acked.values())
        {
          subscription.addInFlight(-1);
        }
        acked.clear();
      }
      else
      {
        waiting.remove(eid);
        delivered.remove(eid);
        Subscription subscription = assigned.remove(eid);
        if (subscription != null)
        {
          subscription.addInFlight(-1);
        }
      }
      dispatch();
      log.notifyAll();
    }
  }

  /** Hands the waiting events, in order, to the listeners that have room in their window. */
  void dispatch()
  {
    while (!waiting.isEmpty())
    {
      Subscription subscription = pick();
      if (subscription == null)
      {
        return;
      }
      long eid = waiting.pollFirst();
      assigned.put(eid, subscription);
      subscription.addInFlight(1);
      subscription.getQueue().add(log.get(eid).delivery(eid, this, !delivered.add(eid)));
    }
  }

  /**
   * Round robin over the listeners with room. A serial durable keeps to the listener holding unacknowledged
   * events until they are all acknowledged, so that the events are processed in order.
   */
  private Subscription pick()
  {
    int count = subscriptions.size();
    for (int i = 0; i < count; i++)
    {
      Subscription subscription = subscriptions.get((next + i) % count);
      if (subscription.hasRoom() && !(isSerial() && !assigned.isEmpty() && subscription.getInFlight() == 0))
      {
        next = (next + i + 1) % count;
        return subscription;
      }
    }
    return null;
  }
}
