/*
 * Stand-in for the Universal Messaging client class nNameAlreadyBoundException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nNameAlreadyBoundException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nNameAlreadyBoundException(String message)
  {
    super(message);
  }
}
