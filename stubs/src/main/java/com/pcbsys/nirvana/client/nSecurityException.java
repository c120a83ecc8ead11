/*
 * Stand-in for the Universal Messaging client class nSecurityException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nSecurityException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nSecurityException(String message)
  {
    super(message);
  }
}
