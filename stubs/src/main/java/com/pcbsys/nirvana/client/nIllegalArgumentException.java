/*
 * Stand-in for the Universal Messaging client class nIllegalArgumentException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nIllegalArgumentException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nIllegalArgumentException(String message)
  {
    super(message);
  }
}
