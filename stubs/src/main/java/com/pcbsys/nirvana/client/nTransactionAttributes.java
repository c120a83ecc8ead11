/*
 * Stand-in for the Universal Messaging client class nTransactionAttributes, written for this project (in-JVM realm).
 */
package com.pcbsys.nirvana.client;

public class nTransactionAttributes
{
  private final nChannel channel;

  public nTransactionAttributes(nChannel channel)
  {
    this.channel = channel;
  }

  nChannel getChannel()
  {
    return channel;
  }
}
