/*
 * Part of the stand-in for the Universal Messaging client, written for this project (in-JVM realm):
 * one subscription of a listener and its delivery thread.
 */
package com.pcbsys.nirvana.client;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Delivers the events queued for one listener, in order, on its own thread, so that no event is ever delivered
 * inside addSubscriber. The queue and the counters are guarded by the channel's monitor.
 */
final class Subscription extends Thread
{
  private final ChannelLog log;
  private final nEventListener listener;
  private final nDurable durable;
  private final int window;
  private final Deque<nConsumeEvent> queue = new ArrayDeque<>();
  private int inFlight;
  private boolean stopped;

  Subscription(ChannelLog log, nEventListener listener, nDurable durable, int window)
  {
    super("UM delivery " + log.getAttributes().getName() + (durable == null ? "" : " " + durable.getName()));
    setDaemon(true);
    this.log = log;
    this.listener = listener;
    this.durable = durable;
    this.window = window;
  }

  ChannelLog getChannelLog()
  {
    return log;
  }

  nEventListener getListener()
  {
    return listener;
  }

  nDurable getDurable()
  {
    return durable;
  }

  Deque<nConsumeEvent> getQueue()
  {
    return queue;
  }

  /** @return true if the durable may hand one more event to this subscription */
  boolean hasRoom()
  {
    return inFlight < window;
  }

  int getInFlight()
  {
    return inFlight;
  }

  void addInFlight(int delta)
  {
    inFlight += delta;
  }

  @Override
  public void run()
  {
    while (true)
    {
      nConsumeEvent event;
      synchronized (log)
      {
        while (!stopped && queue.isEmpty())
        {
          try
          {
            log.wait();
          }
          catch (InterruptedException e)
          {
            return;
          }
        }
        if (stopped)
        {
          return;
        }
        event = queue.poll();
      }
      listener.go(event);
    }
  }

  /** Stops the delivery; a durable gets back the events not yet acknowledged. */
  void cancel()
  {
    synchronized (log)
    {
      if (stopped)
      {
        return;
      }
      stopped = true;
      queue.clear();
      log.detach(this);
    }
  }
}
