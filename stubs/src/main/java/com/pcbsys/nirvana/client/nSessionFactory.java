/*
 * Stand-in for the Universal Messaging client class nSessionFactory, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public final class nSessionFactory
{
  private nSessionFactory()
  {
  }

  /** The in-JVM realm has no users: the credentials are not checked. */
  public static nSession create(nSessionAttributes attributes, String user, String password)
  {
    return new nSession(attributes);
  }
}
