/*
 * Stand-in for the Universal Messaging client class nRequestTimedOutException, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nRequestTimedOutException extends nBaseClientException
{
  private static final long serialVersionUID = 1L;

  public nRequestTimedOutException(String message)
  {
    super(message);
  }
}
