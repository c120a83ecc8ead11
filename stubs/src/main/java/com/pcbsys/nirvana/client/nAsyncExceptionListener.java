/*
 * Stand-in for the Universal Messaging client interface nAsyncExceptionListener, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** Told about asynchronous failures; the in-JVM realm has none, so it is never called. */
public interface nAsyncExceptionListener
{
  void handleException(nBaseClientException exception);
}
