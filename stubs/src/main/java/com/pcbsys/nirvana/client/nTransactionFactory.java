/*
 * Stand-in for the Universal Messaging client class nTransactionFactory, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public final class nTransactionFactory
{
  private nTransactionFactory()
  {
  }

  public static nTransaction create(nTransactionAttributes attributes)
  {
    return new nTransaction(attributes.getChannel());
  }
}
