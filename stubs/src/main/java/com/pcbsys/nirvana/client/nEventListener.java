/*
 * Stand-in for the Universal Messaging client interface nEventListener, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** Receives the events of a subscription, on the subscription's own delivery thread. */
public interface nEventListener
{
  void go(nConsumeEvent event);
}
