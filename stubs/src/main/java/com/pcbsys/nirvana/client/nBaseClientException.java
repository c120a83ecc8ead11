/*
 * Stand-in for the Universal Messaging client class nBaseClientException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nBaseClientException extends Exception
{
  private static final long serialVersionUID = 1L;

  public nBaseClientException(String message)
  {
    super(message);
  }
}
