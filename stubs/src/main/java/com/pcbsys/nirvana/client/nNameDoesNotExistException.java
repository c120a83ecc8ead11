/*
 * Stand-in for the Universal Messaging client class nNameDoesNotExistException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nNameDoesNotExistException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nNameDoesNotExistException(String message)
  {
    super(message);
  }
}
