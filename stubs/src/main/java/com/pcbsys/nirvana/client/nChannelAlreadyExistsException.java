/*
 * Stand-in for the Universal Messaging client class nChannelAlreadyExistsException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nChannelAlreadyExistsException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nChannelAlreadyExistsException(String message)
  {
    super(message);
  }
}
