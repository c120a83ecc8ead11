/*
 * Stand-in for the Universal Messaging client interface nReconnectHandler, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

/** Told about lost connections; the in-JVM realm never loses one, so it is never called. */
public interface nReconnectHandler
{
  void disconnected(nSession session);

  void reconnected(nSession session);

  boolean tryAgain(nSession session);
}
