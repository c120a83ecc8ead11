/*
 * Stand-in for the Universal Messaging client class nRealmUnreachableException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nRealmUnreachableException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nRealmUnreachableException(String message)
  {
    super(message);
  }
}
