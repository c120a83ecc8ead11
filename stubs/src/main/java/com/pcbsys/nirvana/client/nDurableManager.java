/*
 * Stand-in for the Universal Messaging client class nDurableManager, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

import com.pcbsys.nirvana.client.nDurableAttributes.nDurableType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The durables of one channel, by name. */
public class nDurableManager
{
  private final ChannelLog log;
  private final Map<String, nDurable> durables = new LinkedHashMap<>();

  nDurableManager(ChannelLog log)
  {
    this.log = log;
  }

  Collection<nDurable> getDurables()
  {
    return durables.values();
  }

  public nDurable get(String name) throws nBaseClientException
  {
    synchronized (log)
    {
      nDurable durable = durables.get(name);
      if (durable == null)
      {
        throw new nNameDoesNotExistException("No durable named " + name);
      }
      return durable;
    }
  }

  /** Adds a durable that collects the events published from now on. */
  public nDurable add(nDurableAttributes attributes) throws nBaseClientException
  {
    synchronized (log)
    {
      if (durables.containsKey(attributes.getName()))
      {
        throw new nNameAlreadyBoundException("A durable named " + attributes.getName() + " already exists");
      }
      nDurable durable = attributes.getType() == nDurableType.Shared ? new nSharedDurable(attributes, log)
          : new nDurable(attributes, log);
      durables.put(attributes.getName(), durable);
      return durable;
    }
  }

  /** Deletes the durable and stops the delivery to its listeners. */
  public void delete(nDurable durable) throws nBaseClientException
  {
    synchronized (log)
    {
      if (!durables.remove(durable.getName(), durable))
      {
        throw new nNameDoesNotExistException("No durable named " + durable.getName());
      }
      for (Subscription subscription : new ArrayList<>(durable.getSubscriptions()))
      {
        subscription.cancel();
      }
    }
  }
}
