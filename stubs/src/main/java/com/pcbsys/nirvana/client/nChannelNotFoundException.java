/*
 * Stand-in for the Universal Messaging client class nChannelNotFoundException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nChannelNotFoundException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nChannelNotFoundException(String message)
  {
    super(message);
  }
}
