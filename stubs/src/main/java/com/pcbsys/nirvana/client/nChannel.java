/*
 * Stand-in for the Universal Messaging client class nChannel, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** A session's handle on a channel of the in-JVM realm. */
public class nChannel
{
  private final nSession session;
  private final ChannelLog log;

  nChannel(nSession session, ChannelLog log)
  {
    this.session = session;
    this.log = log;
  }

  ChannelLog getLog()
  {
    return log;
  }

  public nSession getSession()
  {
    return session;
  }

  public nChannelAttributes getChannelAttributes()
  {
    return log.getAttributes();
  }

  public nDurableManager getDurableManager()
  {
    return log.getDurableManager();
  }

  /** Subscribes without a durable: the listener gets the events published from now on. */
  public void addSubscriber(nEventListener listener) throws nBaseClientException
  {
    session.subscribe(new Subscription(log, listener, null, Integer.MAX_VALUE));
  }

  /** Subscribes through a durable, with no window; the selector is not used. */
  public void addSubscriber(nEventListener listener, nDurable durable, String selector, boolean autoAck)
      throws nBaseClientException
  {
    // Universal Messaging would deliver only the events matching the selector; this stub delivers
    // every event.
    session.subscribe(new Subscription(log, listener, durable, Integer.MAX_VALUE));
  }

  /** Subscribes through a durable, with at most windowSize unacknowledged events; the selector is not used. */
  public void addSubscriber(nEventListener listener, nDurable durable, String selector, int windowSize)
      throws nBaseClientException
  {
    session.subscribe(new Subscription(log, listener, durable, windowSize));
  }

  public void removeSubscriber(nEventListener listener) throws nBaseClientException
  {
    session.unsubscribe(log, listener);
  }

  /** @return the number of events in the channel's log */
  public long getQueueSize()
  {
    return log.size();
  }
}
