/*
 * Stand-in for the Universal Messaging client class nSessionNotConnectedException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nSessionNotConnectedException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nSessionNotConnectedException(String message)
  {
    super(message);
  }
}
