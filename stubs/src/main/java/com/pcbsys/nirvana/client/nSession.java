/*
 * Stand-in for the Universal Messaging client class nSession, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session with the in-JVM realm of its URL. All sessions of the JVM with the same URL share the realm's
 * channels. Closing the session stops the delivery of its subscriptions.
 */
public class nSession
{
  /** The channels of each in-JVM realm, by realm URL and channel name. */
  private static final Map<String, Map<String, ChannelLog>> REALMS = new HashMap<>();

  private final nSessionAttributes attributes;
  private final List<Subscription> subscriptions = new ArrayList<>();
  private final List<nReconnectHandler> reconnectHandlers = new ArrayList<>();
  private final List<nAsyncExceptionListener> asyncExceptionListeners = new ArrayList<>();
  private Map<String, ChannelLog> channels;
  private volatile boolean connected;

  nSession(nSessionAttributes attributes)
  {
    this.attributes = attributes;
  }

  /**
   * In this stub, init only binds the session to the shared channel map of its URL and cannot
   * fail. Universal Messaging's init instead connects to the realm server and throws when the
   * realm cannot be reached.
   */
  public synchronized void init() throws nBaseClientException
  {
    synchronized (REALMS)
    {
      channels = REALMS.computeIfAbsent(attributes.getUrl(), url -> new HashMap<>());
    }
    connected = true;
  }

  public void close()
  {
    List<Subscription> closing;
    synchronized (this)
    {
      connected = false;
      closing = new ArrayList<>(subscriptions);
      subscriptions.clear();
    }
    for (Subscription subscription : closing)
    {
      subscription.cancel();
    }
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isPaused()
  {
    return false;
  }

  public synchronized void addReconnectHandler(nReconnectHandler handler)
  {
    reconnectHandlers.add(handler);
  }

  public synchronized void addAsyncExceptionListener(nAsyncExceptionListener listener)
  {
    asyncExceptionListeners.add(listener);
  }

  public nChannel findChannel(nChannelAttributes attributes) throws nBaseClientException
  {
    checkConnected();
    synchronized (REALMS)
    {
      ChannelLog log = channels.get(attributes.getName());
      if (log == null)
      {
        throw new nChannelNotFoundException("Channel not found: " + attributes.getName());
      }
      return new nChannel(this, log);
    }
  }

  public nChannel createChannel(nChannelAttributes attributes) throws nBaseClientException
  {
    checkConnected();
    synchronized (REALMS)
    {
      if (channels.containsKey(attributes.getName()))
      {
        throw new nChannelAlreadyExistsException("Channel already exists: " + attributes.getName());
      }
      ChannelLog log = new ChannelLog(attributes);
      channels.put(attributes.getName(), log);
      return new nChannel(this, log);
    }
  }

  void checkConnected() throws nSessionNotConnectedException
  {
    if (!connected)
    {
      throw new nSessionNotConnectedException("Session is not connected to " + attributes.getUrl());
    }
  }

  synchronized void subscribe(Subscription subscription) throws nBaseClientException
  {
    checkConnected();
    subscription.getChannelLog().attach(subscription);
    subscriptions.add(subscription);
  }

  void unsubscribe(ChannelLog log, nEventListener listener)
  {
    Subscription found = null;
    synchronized (this)
    {
      for (Subscription subscription : subscriptions)
      {
        if (subscription.getChannelLog() == log && subscription.getListener() == listener)
        {
          found = subscription;
          break;
        }
      }
      subscriptions.remove(found);
    }
    if (found != null)
    {
      found.cancel();
    }
  }

  @Override
  public String toString()
  {
    return "nSession [" + attributes.getUrl() + ", connected=" + connected + "]";
  }
}
