/*
 * Stand-in for the Universal Messaging client class nUserNotSubscribedException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nUserNotSubscribedException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nUserNotSubscribedException(String message)
  {
    super(message);
  }
}
